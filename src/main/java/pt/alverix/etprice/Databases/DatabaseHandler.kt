/*
 * Keeps a catalogue of families and their products, plus display settings, in a local SQLite
 * database through Android's SQLiteOpenHelper. Families and products are linked by a foreign key
 * with cascading delete, and onCreate builds unique indexes on their codes. Writers copy model
 * objects into ContentValues and insert, or update by id. Readers run SELECT * queries and map
 * each row back through the fill*ByCursor helpers, and getFamilies also loads each family's
 * products. Most methods catch exceptions, print the message and return a default object, an empty
 * or partial list, -1, false or null; the delete, clear and reset methods let exceptions
 * propagate.
 */
package pt.alverix.etprice.Databases

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.util.ArrayList

import pt.alverix.etprice.Objects.Family
import pt.alverix.etprice.Objects.Product
import pt.alverix.etprice.Objects.Settings

/**
 * Every method goes through the helper's shared connection. The first writableDatabase or
 * readableDatabase call opens the file, and that is when onConfigure runs, followed by onCreate on
 * a new file.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    // SQLite keeps foreign keys off unless asked, and the products table's ON DELETE CASCADE
    // needs them.
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Tables are created before the indexes built on them. Any failure is only printed, so opening
     * still succeeds with whatever was created up to that point.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        try {
            db!!.execSQL(queryCreateFamilies)
            db.execSQL(queryCreateProducts)
            db.execSQL(queryCreateSettings)

            // Both indexes are UNIQUE on the code columns. The conflict handling in addFamily
            // (IGNORE) and addProduct (REPLACE) relies on them to catch duplicate codes, not only
            // duplicate ids.
            db.execSQL(queryCreateFamilyCodeIndex)
            db.execSQL(queryCreateProductCodeIndex)
        } catch (e: Exception) {
            println(e.message)
        }
    }

    // Single schema version, nothing to migrate
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * An id of zero or more is written as given; a negative id leaves the choice to AUTOINCREMENT.
     * With CONFLICT_IGNORE, a family whose id or code already exists leaves the stored row
     * untouched instead of overwriting it. The Long row id is narrowed to Int, and -1 comes back
     * when the insert throws.
     */
    fun addFamily(family: Family): Int {
        return try {
            val db = this.writableDatabase
            val values = ContentValues()

            if (family.id >= 0) values.put(FAMILY_ID, family.id)
            values.put(FAMILY_CODE, family.code)
            values.put(FAMILY_HIGHLIGHT, family.highlight)
            values.put(FAMILY_NAME, family.name)
            values.put(FAMILY_ORDER, family.order)
            values.put(FAMILY_UNAVAILABLE, family.unavailable)

            db.insertWithOnConflict(TABLE_FAMILIES, null, values, SQLiteDatabase.CONFLICT_IGNORE).toInt()
        } catch(e: Exception) {
            println("addFamily (" + e.message + ")")
            -1
        }
    }

    /**
     * The code is passed as a bound argument, so it needs no escaping. Codes are unique, so only
     * the first row is read. A missing code or an error returns a freshly built Family() rather
     * than null.
     */
    fun getFamilyByCode(code: String): Family {
        var family = Family()

        try {
            val db = this.writableDatabase
            val cursor = db.rawQuery("SELECT * FROM " + TABLE_FAMILIES + " WHERE " + FAMILY_CODE + " = ?", arrayOf(code))

            if (cursor.moveToFirst()) family = fillFamilyByCursor(cursor)
            cursor.close()
        } catch (e: Exception) {
            println("getFamilyByCode (" + e.message + ")")
        }

        return family
    }

    /**
     * Rewrites every column except id and code, matching on id. It returns true only when at least
     * one row changed, so an unknown id gives false.
     */
    fun updateFamily(family: Family): Boolean {
        return try {
            val db = this.writableDatabase
            val values = ContentValues()

            values.put(FAMILY_HIGHLIGHT, family.highlight)
            values.put(FAMILY_NAME, family.name)
            values.put(FAMILY_ORDER, family.order)
            values.put(FAMILY_UNAVAILABLE, family.unavailable)
            db.update(TABLE_FAMILIES, values, "$FAMILY_ID = ${family.id}", null) > 0
        } catch(e: Exception) {
            println("addFamily (" + e.message + ")")
            false
        }
    }

    /**
     * Picks one of four queries. When highlight is true, families stored with highlight 1 sort
     * before those with 0, then by order. When unavailable is false, families whose flag is 1 are
     * dropped. For example, (true, false) yields WHERE unavailable_family != 1 ORDER BY highlight
     * DESC, order_family ASC. Each family then gets its products from a separate
     * getProductsByFamily call with the same filter, so n families cost n + 1 queries. On error,
     * the families read so far are returned.
     */
    fun getFamilies(highlight: Boolean, unavailable: Boolean): ArrayList<Family> {
        val families: ArrayList<Family> = ArrayList()

        try {
            var query = "SELECT * FROM $TABLE_FAMILIES "

            query += if (highlight) {
                if (unavailable) {
                    "ORDER BY $FAMILY_HIGHLIGHT DESC, $FAMILY_ORDER ASC"
                } else {
                    "WHERE $FAMILY_UNAVAILABLE != 1 ORDER BY $FAMILY_HIGHLIGHT DESC, $FAMILY_ORDER ASC"
                }
            } else {
                if (unavailable) {
                    "ORDER BY $FAMILY_ORDER ASC"
                } else {
                    "WHERE $FAMILY_UNAVAILABLE != 1 ORDER BY $FAMILY_ORDER ASC"
                }
            }

            val db = this.readableDatabase
            val cursor = db.rawQuery(query, null)

            if (cursor.moveToFirst()) {
                do {
                    val family = fillFamilyByCursor(cursor)
                    family.products = getProductsByFamily(family.id, highlight, unavailable)
                    families.add(family)
                } while (cursor.moveToNext())
            }
            cursor.close()
        } catch (e: Exception) {
            println(e.message)
        }

        return families
    }

    /**
     * Runs the same four queries as getFamilies but returns the open cursor, without products. The
     * caller owns it, must close it, and can map rows with fillFamilyByCursor. Null means the
     * query threw.
     */
    fun getFamiliesWithCursor(highlight: Boolean, unavailable: Boolean): Cursor? {
        return try {
            var query = "SELECT * FROM $TABLE_FAMILIES "

            query += if (highlight) {
                if (unavailable) {
                    "ORDER BY $FAMILY_HIGHLIGHT DESC, $FAMILY_ORDER ASC"
                } else {
                    "WHERE $FAMILY_UNAVAILABLE != 1 ORDER BY $FAMILY_HIGHLIGHT DESC, $FAMILY_ORDER ASC"
                }
            } else {
                if (unavailable) {
                    "ORDER BY $FAMILY_ORDER ASC"
                } else {
                    "WHERE $FAMILY_UNAVAILABLE != 1 ORDER BY $FAMILY_ORDER ASC"
                }
            }

            val db = this.readableDatabase
            db.rawQuery(query, null)
        } catch (e: Exception) {
            println(e.message)
            null
        }
    }

    /**
     * Deletes by code, not by id. Because onConfigure enables foreign keys, the family's products
     * are removed with it through ON DELETE CASCADE.
     */
    fun deleteFamily(family: Family): Boolean {
        val db = this.writableDatabase
        return db.delete(TABLE_FAMILIES, "$FAMILY_CODE=?", arrayOf(family.code)) > 0
    }

    /**
     * Neither DROP uses IF EXISTS, so both tables must exist or the error propagates. The tables
     * are recreated empty, and closing the database means the next writableDatabase call reopens
     * it.
     */
    fun clearFamilies() {
        val db = this.writableDatabase
        db.execSQL(queryDropFamilies)
        db.execSQL(queryDropProducts)

        db.execSQL(queryCreateFamilies)
        db.execSQL(queryCreateProducts)
        db.close()
    }

    /**
     * familyId must name an existing family while foreign keys are on; otherwise the insert throws
     * and -1 is returned. An id above zero is kept, while 0 or less is left to AUTOINCREMENT.
     * CONFLICT_REPLACE deletes any row sharing the id or code before inserting. So adding code X
     * with id 0, when X already sits at id 7, removes row 7 and stores X under a new, higher id.
     */
    fun addProduct(product: Product, familyId: Int): Int {
        return try {
            val db = this.writableDatabase
            val values = ContentValues()

            if (product.id > 0) values.put(PRODUCT_ID, product.id)
            values.put(PRODUCT_CODE, product.code)
            values.put(PRODUCT_NAME, product.name)
            values.put(PRODUCT_UNIT, product.unit)
            values.put(PRODUCT_CURRENT_PRICE, product.currentPrice)
            values.put(PRODUCT_PROMO_PRICE, product.promoPrice)
            values.put(PRODUCT_STOCK, product.stock)
            values.put(PRODUCT_UNAVAILABLE, product.unavailable)
            values.put(PRODUCT_ORDER, product.order)
            values.put(PRODUCT_IMAGE, product.image)
            values.put(PRODUCT_FAMILY_ID, familyId)

            db.insertWithOnConflict(TABLE_PRODUCTS, null, values, SQLiteDatabase.CONFLICT_REPLACE).toInt()
        } catch(e: Exception) {
            println("addProduct (" + e.message + ")")
            -1
        }
    }

    /**
     * Matches on id and rewrites every column except id, code and family_id, so a product's family
     * never changes here. It returns true only if a row changed.
     */
    fun updateProduct(product: Product): Boolean {
        return try {
            val db = this.writableDatabase
            val values = ContentValues()

            values.put(PRODUCT_NAME, product.name)
            values.put(PRODUCT_UNIT, product.unit)
            values.put(PRODUCT_CURRENT_PRICE, product.currentPrice)
            values.put(PRODUCT_PROMO_PRICE, product.promoPrice)
            values.put(PRODUCT_STOCK, product.stock)
            values.put(PRODUCT_UNAVAILABLE, product.unavailable)
            values.put(PRODUCT_ORDER, product.order)
            values.put(PRODUCT_IMAGE, product.image)
            db.update(TABLE_PRODUCTS, values, "$PRODUCT_ID = ${product.id}", null) > 0
        } catch (e: Exception) {
            println("addProduct (" + e.message + ")")
            false
        }
    }

    /**
     * Same lookup pattern as getFamilyByCode: the first matching row, or an empty Product() when
     * nothing matches or the query fails.
     */
    fun getProductByCode(code: String): Product {
        var product = Product()

        try {
            val db = this.writableDatabase
            val cursor = db.rawQuery("SELECT * FROM " + TABLE_PRODUCTS + " WHERE " + PRODUCT_CODE + " = ?",
                arrayOf(code))

            if (cursor.moveToFirst()) product = fillProductByCursor(cursor)
            cursor.close()
        } catch (e: Exception) {
            println("getProductByCode (" + e.message + ")")
        }

        return product
    }

    /**
     * familyId is an Int, so placing it straight into the SQL text only ever adds digits. Products
     * come back sorted by order, and an error returns those read so far.
     */
    fun getProductsByFamily(familyId: Int, highlight: Boolean, unavailable: Boolean): ArrayList<Product> {
        val products: ArrayList<Product> = ArrayList()

        try {
            var query = "SELECT * FROM $TABLE_PRODUCTS "

            // Products have no highlight column, so highlight leaves them in their own order.
            query += if (unavailable) {
                "WHERE $PRODUCT_FAMILY_ID = $familyId ORDER BY $PRODUCT_ORDER ASC"
            } else {
                "WHERE $PRODUCT_FAMILY_ID = $familyId AND $PRODUCT_UNAVAILABLE != 1 ORDER BY $PRODUCT_ORDER ASC"
            }

            val db = this.readableDatabase
            val cursor = db.rawQuery(query, null)

            if (cursor.moveToFirst()) {
                do products.add(fillProductByCursor(cursor)) while (cursor.moveToNext())
            }
            cursor.close()
        } catch (e: Exception) {
            println(e.message)
        }

        return products
    }

    /**
     * Cursor counterpart of getProductsByFamily, without the highlight parameter. The caller owns
     * the cursor and must close it, and can map rows with fillProductByCursor.
     */
    fun getProductsByFamilyWithCursor(familyId: Int, unavailable: Boolean): Cursor? {
        return try {
            var query = "SELECT * FROM $TABLE_PRODUCTS "

            query += if (unavailable) {
                "WHERE $PRODUCT_FAMILY_ID = $familyId ORDER BY $PRODUCT_ORDER ASC"
            } else {
                "WHERE $PRODUCT_FAMILY_ID = $familyId AND $PRODUCT_UNAVAILABLE != 1 ORDER BY $PRODUCT_ORDER ASC"
            }

            val db = this.readableDatabase
            db.rawQuery(query, null)
        } catch (e: Exception) {
            println(e.message)
            null
        }
    }

    /**
     * No id is put, so REPLACE has no key to collide on and each call adds another row. It returns
     * true when the new row id is above zero.
     */
    fun addSettings(settings: Settings) : Boolean {
        return try {
            val db = this.writableDatabase
            val values = ContentValues()

            values.put(SETTINGS_CURRENCY, settings.currency)
            values.put(SETTINGS_CURRENCY_DEC_PLACES, settings.currencyDecPlaces)
            values.put(SETTINGS_CURRENCY_DEC_SEPARATOR, settings.currencyDecSeparator)
            db.insertWithOnConflict(TABLE_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0
        } catch(e: Exception) {
            println("addSettings (" + e.message + ")")
            false
        }
    }

    /**
     * Reads a single row without ORDER BY. An empty table yields the default Settings().
     */
    fun getSettings(): Settings {
        var settings = Settings()

        try {
            val cursor = this.readableDatabase.rawQuery("SELECT * FROM $TABLE_SETTINGS LIMIT 1", null)

            if (cursor.moveToFirst()) settings = fillSettingsByCursor(cursor)
            cursor.close()
        } catch(e: Exception) {
            println(e.message)
        }

        return settings
    }

    /**
     * Deletes by code and, like deleteFamily, lets exceptions propagate.
     */
    fun deleteProduct(product: Product) : Boolean {
        val db = this.writableDatabase
        return db.delete(TABLE_PRODUCTS, "$PRODUCT_CODE=?", arrayOf(product.code)) > 0
    }

    /**
     * clearFamilies closes the database, and clearSettings then reopens it through
     * writableDatabase. Afterwards all families, products and settings are gone.
     */
    fun resetDatabase() {
        clearFamilies()
        clearSettings()
    }

    /**
     * DROP TABLE throws if the table is missing. The table is recreated empty, so getSettings
     * returns defaults until addSettings runs.
     */
    fun clearSettings() {
        val db = this.writableDatabase
        db.execSQL(queryDropSettings)
        db.execSQL(queryCreateSettings)
    }

    /**
     * Expects the cursor to sit on a row from a SELECT * over families. getColumnIndexOrThrow
     * throws IllegalArgumentException if a column is absent. Flags are stored as 0 or 1 and read
     * back as value > 0.
     */
    fun fillFamilyByCursor(cursor: Cursor): Family {
        val family = Family()

        family.id =             cursor.getInt(cursor.getColumnIndexOrThrow(FAMILY_ID))
        family.code =           cursor.getString(cursor.getColumnIndexOrThrow(FAMILY_CODE))
        family.highlight =      cursor.getInt(cursor.getColumnIndexOrThrow(FAMILY_HIGHLIGHT)) > 0
        family.name =           cursor.getString(cursor.getColumnIndexOrThrow(FAMILY_NAME))
        family.order =          cursor.getInt(cursor.getColumnIndexOrThrow(FAMILY_ORDER))
        family.unavailable =    cursor.getInt(cursor.getColumnIndexOrThrow(FAMILY_UNAVAILABLE)) > 0

        return family
    }

    /**
     * Same contract for product rows. Stock is declared REAL but read with getInt, so a stored 2.5
     * comes back as 2.
     */
    fun fillProductByCursor(cursor: Cursor): Product {
        val product = Product()

        product.id =                cursor.getInt(cursor.getColumnIndexOrThrow(PRODUCT_ID))
        product.code =              cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_CODE))
        product.name =              cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_NAME))
        product.unit =              cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_UNIT))
        product.image =             cursor.getString(cursor.getColumnIndexOrThrow(PRODUCT_IMAGE))
        product.currentPrice =      cursor.getDouble(cursor.getColumnIndexOrThrow(PRODUCT_CURRENT_PRICE))
        product.promoPrice =        cursor.getDouble(cursor.getColumnIndexOrThrow(PRODUCT_PROMO_PRICE))
        product.stock =             cursor.getInt(cursor.getColumnIndexOrThrow(PRODUCT_STOCK))
        product.order =             cursor.getInt(cursor.getColumnIndexOrThrow(PRODUCT_ORDER))
        product.unavailable =       cursor.getInt(cursor.getColumnIndexOrThrow(PRODUCT_UNAVAILABLE)) > 0
        product.familyId =          cursor.getInt(cursor.getColumnIndexOrThrow(PRODUCT_FAMILY_ID))

        return product
    }

    /**
     * Private, because only getSettings maps settings rows; the same column rules as the other
     * fill helpers apply.
     */
    private fun fillSettingsByCursor(cursor: Cursor): Settings {
        val settings = Settings()
        settings.currency =             cursor.getString(cursor.getColumnIndexOrThrow(SETTINGS_CURRENCY))
        settings.currencyDecPlaces =    cursor.getInt(cursor.getColumnIndexOrThrow(SETTINGS_CURRENCY_DEC_PLACES))
        settings.currencyDecSeparator = cursor.getString(cursor.getColumnIndexOrThrow(SETTINGS_CURRENCY_DEC_SEPARATOR))
        return settings
    }

    companion object {
        private const val DATABASE_NAME = "etprice"
        /**
         * The helper compares this number with the one stored in the file. Raising it calls
         * onUpgrade, which is empty.
         */
        private const val DATABASE_VERSION = 1

        private const val TABLE_FAMILIES = "families"
        private const val TABLE_PRODUCTS = "products"
        private const val TABLE_SETTINGS = "settings"

        private const val FAMILY_ID = "id_family"
        private const val FAMILY_CODE = "code_family"
        private const val FAMILY_CODE_INDEX = "index_code_family"
        private const val FAMILY_HIGHLIGHT = "highlight"
        private const val FAMILY_NAME = "name_family"
        private const val FAMILY_ORDER = "order_family"
        private const val FAMILY_UNAVAILABLE = "unavailable_family"

        private const val PRODUCT_ID = "id_product"
        private const val PRODUCT_CODE = "code_product"
        private const val PRODUCT_CODE_INDEX = "index_code_product"
        private const val PRODUCT_NAME = "name_product"
        private const val PRODUCT_UNIT = "unit"
        private const val PRODUCT_STOCK = "stock"
        private const val PRODUCT_CURRENT_PRICE = "current_price"
        private const val PRODUCT_PROMO_PRICE = "promo_price"
        private const val PRODUCT_IMAGE = "image"
        private const val PRODUCT_UNAVAILABLE = "unavailable_product"
        private const val PRODUCT_FAMILY_ID = "family_id"
        private const val PRODUCT_ORDER = "order_product"

        private const val SETTINGS_ID = "id_settings"
        private const val SETTINGS_CURRENCY = "currency"
        private const val SETTINGS_CURRENCY_DEC_PLACES = "currency_dec_plates"
        private const val SETTINGS_CURRENCY_DEC_SEPARATOR = "currency_dec_separator"

        private const val queryCreateFamilies = "CREATE TABLE IF NOT EXISTS $TABLE_FAMILIES (" +
                    "$FAMILY_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$FAMILY_CODE VARCHAR(255), " +
                    "$FAMILY_NAME VARCHAR(255), " +
                    "$FAMILY_HIGHLIGHT INTEGER, " +
                    "$FAMILY_UNAVAILABLE INTEGER, " +
                    "$FAMILY_ORDER INTEGER" +
                ")"
        /**
         * family_id references families.id_family with ON DELETE CASCADE. Deleting or dropping a
         * family therefore removes its products, and a product can only point to an existing
         * family while foreign keys are on.
         */
        private const val queryCreateProducts = "CREATE TABLE IF NOT EXISTS " + TABLE_PRODUCTS + " (" +
                    "$PRODUCT_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$PRODUCT_CODE VARCHAR(255), " +
                    "$PRODUCT_NAME VARCHAR(255), " +
                    "$PRODUCT_UNIT VARCHAR(255), " +
                    "$PRODUCT_FAMILY_ID INTEGER, " +
                    "$PRODUCT_IMAGE TEXT, " +
                    "$PRODUCT_CURRENT_PRICE REAL, " +
                    "$PRODUCT_PROMO_PRICE REAL, " +
                    "$PRODUCT_STOCK REAL, " +
                    "$PRODUCT_UNAVAILABLE INTEGER, " +
                    "$PRODUCT_ORDER INTEGER, " +
                        " CONSTRAINT fk_product_family" +
                        " FOREIGN KEY (" + PRODUCT_FAMILY_ID + " ) " +
                        " REFERENCES " + TABLE_FAMILIES + " ( " + FAMILY_ID + " ) " +
                        " ON DELETE CASCADE) "
        /**
         * Has an autoincrement id but no unique column, so repeated addSettings calls pile up
         * rows.
         */
        private const val queryCreateSettings = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + " (" +
                    SETTINGS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    SETTINGS_CURRENCY + " VARCHAR(255), " +
                    SETTINGS_CURRENCY_DEC_PLACES + " INTEGER, " +
                    SETTINGS_CURRENCY_DEC_SEPARATOR + " VARCHAR(255))"

        /**
         * Plain DROP TABLE with no IF EXISTS, so running one on a missing table throws. Dropping a
         * table also drops its indexes.
         */
        private const val queryDropFamilies = "DROP TABLE " + TABLE_FAMILIES
        private const val queryDropProducts = "DROP TABLE " + TABLE_PRODUCTS
        private const val queryDropSettings = "DROP TABLE " + TABLE_SETTINGS

        /**
         * Built only in onCreate. A table rebuilt by clearFamilies has no such index, so duplicate
         * codes are no longer rejected there.
         */
        private const val queryCreateFamilyCodeIndex = "CREATE UNIQUE INDEX $FAMILY_CODE_INDEX" +
                " on $TABLE_FAMILIES ('$FAMILY_CODE')"
        private const val queryCreateProductCodeIndex = "CREATE UNIQUE INDEX $PRODUCT_CODE_INDEX" +
                " on $TABLE_PRODUCTS ('$PRODUCT_CODE')"
    }
}
