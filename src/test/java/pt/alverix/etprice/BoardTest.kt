/*
 * Robolectric tests of the price board that ActivityMain shows on an xlarge landscape screen,
 * unless a test sets other qualifiers. Each test seeds families and products through Host, stores
 * settings with saveConfig, starts the board, and waits for its load threads and layout. It then
 * reads the views back: the order of family and product rows, formatted prices, strike-through
 * flags, header, footer, frame and colours. Other tests cover column flow and auto-scroll timing,
 * the settings button with and without a password, and the emulator seed.
 */
package pt.alverix.etprice

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pt.alverix.etprice.Activities.ActivityMain
import pt.alverix.etprice.Activities.ActivitySettings
import pt.alverix.etprice.Objects.MyDialog
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertNull
import pt.alverix.etprice.Databases.DatabaseHandler
import pt.alverix.etprice.Host.family
import pt.alverix.etprice.Host.product
import pt.alverix.etprice.Objects.Settings

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge-land")
class BoardTest {
    /**
     * Runs after every test, failing ones included, so that the activities and the server on port
     * 9001 from one test never reach the next.
     */
    @After
    fun end() = Host.finish()

    /**
     * Each pair is key to value, but saveConfig takes the value before the key, hence it.second
     * then it.first; the tests pass strings, booleans and ints as values.
     */
    private fun save(vararg pairs: Pair<String, Any>) = pairs.forEach { Functions.saveConfig(Host.app, it.second, it.first) }

    /**
     * Starts the board and returns it with the flex layout that holds its rows:
     * horizontalFlexLayout on tablets, flexLayout otherwise. count is the number of tagged rows
     * (family headers plus products) expected once loading ends; a wrong count makes waitUntil
     * fail after its ten-second timeout.
     */
    private fun board(count: Int): Pair<ActivityMain, FlexboxLayout> {
        val activity = Host.startBoard().get()
        val flex = activity.findViewById<FlexboxLayout>(
            if (Functions.isTablet(activity)) R.id.horizontalFlexLayout else R.id.flexLayout)
        Host.waitUntil { Host.boardTexts(flex).size == count }
        // Waiting for the layout pass as well means widths and flexLines are measured before the
        // tests read them.
        Host.waitUntil { !flex.isLayoutRequested }
        return activity to flex
    }

    private fun row(flex: ViewGroup, name: String) = Host.productRow(flex, name)

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)

    /**
     * A solid square of the given side. Tests pick distinct sizes (7 for a product image, 5 for
     * the logo), so the width of a view's bitmap tells which image reached it.
     */
    private fun png(color: Int, size: Int): Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun boardShowsTheDatabaseFormattedWithTheStoredSettings() {
        // Stored settings of GBP with three decimals and a dot, so 1.5 shows as 1.500 £.
        val db = DatabaseHandler(Host.app)
        db.addSettings(Settings().apply { currency = "GBP"; currencyDecPlaces = 3; currencyDecSeparator = "." })
        // The product image is stored as Base64 of PNG bytes, the form set on Product.image below.
        val image = ByteArrayOutputStream().also { png(Color.RED, 7).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Host.seed(
            family("F1", "Fruit", 1, product("P1", "Apple", 1.5, order = 1, promo = 0.99),
                product("P2", "Melon", 2.0, order = 2, unavailable = true)),
            family("F2", "Bread", 2, product("P3", "Loaf", 0.8, unit = "un").apply {
                this.image = Base64.encodeToString(image.toByteArray(), Base64.DEFAULT) }, highlight = true))
        // Turns on old prices, unavailable items, highlighting, header, footer and frame, so every
        // optional part of the board is present for the checks below.
        save("showOldPrice" to true, "showUnavailable" to true, "showUnavailableHighlight" to true,
            "showHighlightKey" to true, "showHeader" to true, "headerText" to "Welcome", "headerColor" to "#FF0000",
            "headerFont" to "Montserrat-Bold.ttf", "showFooter" to true, "footerText" to "Open daily",
            "footerColor" to "#00FF00", "showFrame" to true, "frameBackground" to "#0000FF", "framePercSize" to 50,
            "background" to "#123456")
        // The client logo is read from the app's private file clientLogo; mode 0 is the private
        // mode.
        Host.app.openFileOutput("clientLogo", 0).use { png(Color.BLUE, 5).compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Five rows: two family headers, Apple, Melon (shown because showUnavailable is on) and
        // Loaf.
        val (activity, flex) = board(5)

        // Bread comes before Fruit although its family order is 2; it is the only family seeded
        // with highlight = true.
        assertEquals(listOf("Bread", "Loaf", "Fruit", "Apple", "Melon"), Host.boardTexts(flex))
        val apple = row(flex, "Apple")
        // Apple has a promo price, so with showOldPrice on, both prices show and the regular one
        // is struck through.
        assertEquals("1.500 £/kg", text(apple, R.id.productPrice).text.toString())
        assertEquals("0.990 £/kg", text(apple, R.id.productPromoPrice).text.toString())
        assertEquals(View.VISIBLE, text(apple, R.id.productPromoPrice).visibility)
        assertTrue(text(apple, R.id.productPrice).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // Melon is unavailable, and its price is struck through as well.
        assertTrue(text(row(flex, "Melon"), R.id.productPrice).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        val loaf = row(flex, "Loaf")
        // Loaf's unit un is left out of its price, while kg is shown for Apple.
        assertEquals("0.800 £", text(loaf, R.id.productPrice).text.toString())
        assertEquals(0, text(loaf, R.id.productPrice).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
        // Width 7 identifies the Base64 image decoded into Loaf's row.
        assertEquals(7, (loaf.findViewById<ImageView>(R.id.productImage).drawable as BitmapDrawable).bitmap.width)

        val header = activity.findViewById<TextView>(R.id.txtHeader)
        assertEquals("Welcome", header.text.toString())
        // Header and footer colours follow #FF0000 and #00FF00.
        assertEquals(Color.RED, header.currentTextColor)
        val footer = activity.findViewById<TextView>(R.id.txtHighlighedArea)
        assertEquals("Open daily", footer.text.toString())
        assertEquals(Color.GREEN, footer.currentTextColor)
        val logo = activity.findViewById<ImageView>(R.id.imgHighlightedArea)
        // Width 5 identifies clientLogo as the picture in the highlighted area.
        assertEquals(5, (logo.drawable as BitmapDrawable).bitmap.width)

        // With showFrame on, the main layout is painted with frameBackground, #0000FF.
        assertEquals(Color.BLUE, (activity.findViewById<View>(R.id.layoutMain).background as ColorDrawable).color)
        val content = activity.findViewById<View>(R.id.layoutContent)
        // With framePercSize 50, the content's left margin is expected to be half of frameMargin,
        // by integer division.
        val margin = activity.resources.getDimensionPixelSize(R.dimen.frameMargin) / 2
        assertEquals(margin, (content.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
        // The content's selector background takes the background colour #123456 in its first
        // state.
        assertEquals(Color.parseColor("#123456"), Host.shapeColor(content, 0))
        // The framed board shows imgBackground, while the defaults test expects
        // imgBackgroundNoCorner instead.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgBackground).visibility)
        assertNotNull(activity.findViewById<ImageView>(R.id.imgBackground).drawable)
    }

    @Test
    fun defaultsHideUnavailableProductsAndTheUnitUnAndShowFamilyHeaders() {
        // Apple has a promo and the unit un, and Melon is unavailable; no settings are saved, so
        // the defaults apply.
        Host.seed(family("F1", "Fruit", 1, product("P1", "Apple", 1.5, unit = "un", order = 1, promo = 1.0),
            product("P2", "Melon", 2.0, order = 2, unavailable = true)))
        val (activity, flex) = board(2)
        // Melon's row is absent entirely, so only the header and Apple remain.
        assertEquals(listOf("Fruit", "Apple"), Host.boardTexts(flex))
        // The default format uses a comma, euro and two decimals, drops un, and shows no promo
        // price even though a promo is set.
        assertEquals("1,50 €", text(row(flex, "Apple"), R.id.productPrice).text.toString())
        assertEquals(View.GONE, text(row(flex, "Apple"), R.id.productPromoPrice).visibility)
        // Header and highlighted area stay hidden by default.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llHeader).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llHighlightedArea).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgBackgroundNoCorner).visibility)
    }

    @Test
    fun switchedOffOptionsDropHeadersAndImagesAndShowUnitUn() {
        // Hidden is an unavailable family, so neither it nor Pear is shown, and with showByFamily
        // off Fruit gets no header: one row in all.
        Host.seed(family("F1", "Fruit", 1, product("P1", "Apple", 1.5, unit = "un")),
            family("F2", "Hidden", 2, product("P2", "Pear", 1.0)).apply { unavailable = true })
        save("showByFamily" to false, "showImage" to false, "showUnit" to true)
        val (_, flex) = board(1)
        assertEquals(listOf("Apple"), Host.boardTexts(flex))
        // With showUnit on, even un is appended.
        assertEquals("1,50 €/un", text(row(flex, "Apple"), R.id.productPrice).text.toString())
        assertEquals(View.GONE, row(flex, "Apple").findViewById<View>(R.id.productImage).visibility)
    }

    @Test
    fun tabletFlowsColumnsWithoutAFamilyEndingOneAndAutoScrollsAColumn() {
        // Three columns and an auto-scroll interval of 3000, which the timing below treats as
        // milliseconds.
        save("numColumn" to 3, "autoScrollTimestamp" to 3000)
        // Eight families of five products give 8 + 40 = 48 rows.
        Host.seed(*(1..8).map { f ->
            family("F$f", "Family $f", f, *(1..5).map { product("P$f$it", "Item $f$it", 1.0, order = it) }.toTypedArray())
        }.toTypedArray())
        // The load thread schedules the first step while the host is still starting the board, so
        // the wait is counted from before the start.
        val start = SystemClock.uptimeMillis()
        val (activity, flex) = board(48)
        val scroll = activity.findViewById<HorizontalScrollView>(R.id.horizontalScroll)
        // Each column is a third of the visible scroll width.
        val column = scroll.width / 3
        assertEquals(column, flex.getChildAt(0).width)
        // There are more lines than visible columns, so there is something to scroll to.
        assertTrue(flex.flexLines.size > 3)
        // No flex line ends with a family header, so a header is never left at the foot of a
        // column apart from its products.
        for (line in flex.flexLines) {
            assertFalse(flex.getChildAt(line.firstIndex + line.itemCount - 1).tag is pt.alverix.etprice.Objects.Family)
        }

        // Runs the looper to 2900 ms after start, just before the 3000 interval. computeScroll
        // applies any running scroll, and none has moved the view yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 2900 - SystemClock.uptimeMillis()))
        scroll.computeScroll()
        assertEquals(0, scroll.scrollX)
        // The next 200 ms pass the 3000 mark and start the step; the following second lets the
        // smooth scroll finish before its end is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        scroll.computeScroll()
        // One step moves exactly one column width.
        assertEquals(column, scroll.scrollX)
    }

    /**
     * A normal portrait screen counts as a phone, so the board uses the vertical scroll with one
     * column.
     */
    @Test
    @Config(qualifiers = "normal-port")
    fun phoneShowsOneItemPerRowInTheVerticalScroll() {
        Host.seed(family("F1", "Fruit", 1, product("P1", "Apple", 1.5), product("P2", "Pear", 1.0)))
        val (activity, flex) = board(3)
        val scroll = activity.findViewById<View>(R.id.scroll)
        assertEquals(View.VISIBLE, scroll.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.horizontalScroll).visibility)
        // numColumn reads 1 on this screen without ever being saved.
        assertEquals(1, pt.alverix.etprice.Objects.Config(Host.app).numColumn)
        // With one column, each row takes its own flex line: one header and two products give 3.
        assertEquals(3, flex.flexLines.size)
        assertEquals(scroll.width, flex.getChildAt(1).width)
    }

    /**
     * With no password saved, the click starts settings directly, without a dialog.
     */
    @Test
    fun settingsButtonOpensSettingsAtOnceWithoutAPassword() {
        val activity = Host.startBoard().get()
        activity.findViewById<View>(R.id.settings).performClick()
        assertEquals(ActivitySettings::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * With a password saved, the click starts nothing and shows the keyboard dialog, which this
     * returns.
     */
    private fun keyboard(activity: ActivityMain): MyDialog {
        activity.findViewById<View>(R.id.settings).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        return ShadowDialog.getLatestDialog() as MyDialog
    }

    @Test
    fun keyboardOpensSettingsForThePasswordOrTheStaffOneAndClearsAWrongEntry() {
        save("password" to "4321")
        val activity = Host.startBoard().get()
        var dialog = keyboard(activity)
        Host.press(dialog, "43")
        // The indicators follow the digits typed: after two digits, input2 is selected and input3
        // is not.
        assertTrue(dialog.findViewById<View>(R.id.input2).isSelected)
        assertFalse(dialog.findViewById<View>(R.id.input3).isSelected)
        // A wrong code leaves the field empty and the first indicator off, and starts nothing.
        Host.press(dialog, "9999")
        assertEquals("", dialog.findViewById<TextView>(R.id.edtValue).text.toString())
        assertFalse(dialog.findViewById<View>(R.id.input1).isSelected)
        assertNull(shadowOf(activity).nextStartedActivity)
        // The saved password starts settings and dismisses the keyboard.
        Host.press(dialog, "4321")
        assertEquals(ActivitySettings::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(dialog.isShowing)

        dialog = keyboard(activity)
        // 0000 also opens settings, although it is not the saved password.
        Host.press(dialog, "0000")
        assertEquals(ActivitySettings::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun loadToEmulatorSeedsOnceAndTheApiStillWorks() {
        val activity = Host.startBoard().get()
        // waitUntil with a constant true still waits for the board's load threads to end.
        Host.waitUntil { true }
        // Called twice, yet each family below appears once, so the second call adds no copies.
        activity.loadToEmulator()
        activity.loadToEmulator()
        assertEquals(listOf("F01[P001, P002, P003]", "F02[P010, P011]", "F03[P020, P021]"), Host.codes())
        // The seeded data also works through the API: a PATCH on P020 answers 200, and its new
        // price is stored.
        assertEquals(200, Host.request("PATCH", "/api/product", """{"products":[{"code":"P020","name":"Água","unit":"un","current_price":0.45}]}""").statusCode())
        assertEquals(0.45, DatabaseHandler(Host.app).getProductByCode("P020").currentPrice, 0.0)
    }
}
