/*
 * Loads the app's display, content and login settings from the default shared preferences into
 * plain mutable fields, once, when the object is built. Each key falls back to the default written
 * beside it, so a fresh install still gets a full set of values. Nothing here writes a field back
 * to preferences, so changes to the fields stay in this object. Because each new instance re-reads
 * preferences, ConfigTheme.currentTheme builds one whenever it needs the latest theme. The
 * companion holds the key names that tie each field to its stored entry, plus the supported
 * language codes.
 */
package pt.alverix.etprice.Objects

import android.content.Context
import androidx.preference.PreferenceManager
import pt.alverix.etprice.Activities.ActivityLayoutConfiguration
import pt.alverix.etprice.R

class Config(context: Context) {

    /**
     * The init block reads preferences through the constructor parameter, not this field, so
     * clearing or replacing it afterwards changes no loaded value.
     */
    var context: Context? = context
    var language: String
    var familyFont: String
    var productFont: String
    var headerFont: String
    var footerFont: String
    var headerText: String
    var footerText: String
    var backgroundClr: String
    var frameBackClr: String
    var familyColor: String
    var productColor: String
    /**
     * This field, highlightedAreaText, passwordMaxInput, staffPassword and showHighlightedArea are
     * not loaded in init; they start at their literals on every construction and hold only values
     * assigned at run time.
     */
    var highlightColor: String = "#FFFFFF"
    var highlightedAreaText: String = ""
    var headerColor: String
    var footerColor: String
    var httpUser: String
    var httpPassword: String
    var password: String
    var tempPassword: String
    var passwordMaxInput: Int = 6
    var staffPassword: String = "0000"
    var theme: Int
    var percentageSize: Int
    var framePercentageSize: Int
    var numColumn: Int
    var autoScrollTimestamp: Int
    var backImg: Int
    var frameImg : Int
    var frameImgVert : Int
    var showByFamily : Boolean
    var showUnit : Boolean
    var showImage : Boolean
    var showOldPrice : Boolean
    var showUnavailable : Boolean
    var showUnavailableHighlight : Boolean
    var showHighlight : Boolean
    var showHighlightedArea : Boolean = false
    var showAds : Boolean
    var showHeader : Boolean
    var showFooter : Boolean
    var showFrame : Boolean

    init {
        // The typed getters return the given default when a key is absent, but throw
        // ClassCastException if the key was stored with another type, so each key must always be
        // written with the type read here. Since every default is non-null, a missing key does not
        // trip the !! on getString.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        //shared preferences
        language = sharedPref.getString(LANGUAGE_KEY, PORTUGUESE)!!
        familyFont = sharedPref.getString(FAMILY_FONT_KEY, "Chalk Board.ttf")!!
        productFont = sharedPref.getString(PRODUCT_FONT_KEY, "Chalk Board.ttf")!!
        headerFont = sharedPref.getString(HEADER_FONT_KEY, "Chalk Board.ttf")!!
        footerFont = sharedPref.getString(FOOTER_FONT_KEY, "Chalk Board.ttf")!!
        headerText = sharedPref.getString(HEADER_TEXT_KEY, "")!!
        footerText = sharedPref.getString(FOOTER_TEXT_KEY, "")!!
        backgroundClr = sharedPref.getString(BACKGROUND_KEY, "#FFFFFF")!!
        frameBackClr = sharedPref.getString(FRAME_BACKGROUND_KEY, "#FFFFFF")!!
        httpUser = sharedPref.getString(HTTP_USER_KEY, "etprice")!!
        httpPassword = sharedPref.getString(HTTP_PWD_KEY, "")!!
        password = sharedPref.getString(PASSWORD_KEY, "")!!
        tempPassword = sharedPref.getString(TEMP_PASSWORD_KEY, "")!!
        familyColor = sharedPref.getString(FAMILY_COLOR_KEY, "#FF6600")!!
        productColor = sharedPref.getString(PRODUCT_COLOR_KEY, "#FFFFFF")!!
        headerColor = sharedPref.getString(HEADER_COLOR_KEY, "#FFFFFF")!!
        footerColor = sharedPref.getString(FOOTER_COLOR_KEY, "#FFFFFF")!!
        // ConfigTheme treats any value other than DARK_THEME as light.
        theme = sharedPref.getInt(THEME_KEY, ConfigTheme.LIGHT_THEME)
        // Text size and frame text size are separate keys that share
        // ActivityLayoutConfiguration.DEFAULT_SIZE_FONT as their default, so changing one leaves
        // the other at its own stored or default value.
        percentageSize = sharedPref.getInt(PERCENTAGE_SIZE_KEY, ActivityLayoutConfiguration.DEFAULT_SIZE_FONT)
        framePercentageSize = sharedPref.getInt(FRAME_PERCENTAGE_SIZE_KEY, ActivityLayoutConfiguration.DEFAULT_SIZE_FONT)
        numColumn = sharedPref.getInt(NUM_COLUMN_KEY, 2)
        autoScrollTimestamp = sharedPref.getInt(AUTO_SCROLL_TIMESTAMP_KEY,10000)
        // Holds a drawable resource ID rather than a name, defaulting to R.drawable.chalkboard.
        backImg = sharedPref.getInt(BACKGROUND_IMG_KEY, R.drawable.chalkboard)
        // Both frame images default to 0, a value Android never assigns as a resource ID.
        frameImg = sharedPref.getInt(FRAME_IMG_KEY, 0)
        frameImgVert = sharedPref.getInt(FRAME_IMG_VERT_KEY, 0)
        showByFamily = sharedPref.getBoolean(SHOW_BY_FAMILY_KEY, true)
        showUnit = sharedPref.getBoolean(SHOW_UNIT_KEY, false)
        showImage = sharedPref.getBoolean(SHOW_IMAGE_KEY, true)
        showOldPrice = sharedPref.getBoolean(SHOW_OLD_PRICE_KEY, false)
        showUnavailable = sharedPref.getBoolean(SHOW_UNAVAILABLE_KEY, false)
        showUnavailableHighlight = sharedPref.getBoolean(SHOW_UNAVAILABLE_HIGHLIGHT_KEY, false)
        // Read from SHOW_HIGHLIGHT_FIRST_KEY, whose stored name is "showHighlightKey", so code
        // that writes this setting must use that constant rather than a name built from the field.
        showHighlight = sharedPref.getBoolean(SHOW_HIGHLIGHT_FIRST_KEY, false)
        showAds = sharedPref.getBoolean(SHOW_ADS_KEY, false)
        showHeader = sharedPref.getBoolean(SHOW_HEADER_KEY, false)
        showFooter = sharedPref.getBoolean(SHOW_FOOTER_KEY, false)
        showFrame = sharedPref.getBoolean(SHOW_FRAME_KEY, false)
    }

    /**
     * The string values are the names under which settings persist; changing one strands the old
     * entry and makes the matching field fall back to its default, while renaming a constant
     * leaves stored data intact.
     */
    companion object {

        const val LANGUAGE_KEY = "lang"
        /**
         * Not a preference key and not read in init.
         */
        const val LOGO_FILENAME = "clientLogo"

        const val HTTP_USER_KEY = "httpUser"
        const val HTTP_PWD_KEY = "httpPwd"

        //presentation preferences keys
        const val FAMILY_COLOR_KEY = "familyColor"
        const val PRODUCT_COLOR_KEY = "productColor"
        const val HEADER_COLOR_KEY = "headerColor"
        const val FOOTER_COLOR_KEY = "footerColor"
        /**
         * Stored under "viewMode"; holds ConfigTheme.LIGHT_THEME or DARK_THEME.
         */
        const val THEME_KEY = "viewMode"
        const val PERCENTAGE_SIZE_KEY = "percSize"
        const val FRAME_PERCENTAGE_SIZE_KEY = "framePercSize"
        const val NUM_COLUMN_KEY = "numColumn"
        const val BACKGROUND_KEY: String = "background"
        const val FRAME_BACKGROUND_KEY = "frameBackground"
        const val BACKGROUND_IMG_KEY : String = "bckImg"
        const val FRAME_IMG_KEY: String = "frameImg"
        const val FRAME_IMG_VERT_KEY : String = "frameImgVert"
        const val FAMILY_FONT_KEY: String = "familyFont"
        const val PRODUCT_FONT_KEY: String = "productFont"
        const val HEADER_FONT_KEY: String = "headerFont"
        const val FOOTER_FONT_KEY: String = "footerFont"
        const val HEADER_TEXT_KEY: String = "headerText"
        const val FOOTER_TEXT_KEY: String = "footerText"
        const val AUTO_SCROLL_TIMESTAMP_KEY: String = "autoScrollTimestamp"

        const val PASSWORD_KEY: String = "password"
        const val TEMP_PASSWORD_KEY: String = "tempPassword"

        //content preferences keys
        const val SHOW_ADS_KEY = "showAds"
        //show content
        const val SHOW_BY_FAMILY_KEY = "showByFamily"
        const val SHOW_UNIT_KEY : String = "showUnit"
        const val SHOW_IMAGE_KEY : String = "showImage"
        const val SHOW_OLD_PRICE_KEY : String = "showOldPrice"
        const val SHOW_UNAVAILABLE_KEY : String = "showUnavailable"
        const val SHOW_UNAVAILABLE_HIGHLIGHT_KEY : String = "showUnavailableHighlight"
        const val SHOW_HIGHLIGHT_FIRST_KEY: String = "showHighlightKey"
        const val SHOW_HEADER_KEY : String = "showHeader"
        const val SHOW_FOOTER_KEY : String = "showFooter"
        const val SHOW_FRAME_KEY : String = "showFrame"

        /**
         * Two-letter language codes; PORTUGUESE is what language holds when nothing is stored.
         */
        const val PORTUGUESE: String = "pt"
        const val ENGLISH: String = "en"
        const val FRENCH: String = "fr"
        const val SPANISH: String = "es"
    }
}
