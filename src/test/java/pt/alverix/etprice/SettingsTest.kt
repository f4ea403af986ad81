/*
 * Runs the settings tests on the helpers of SettingsFlow, which seed one family, "Fruit", holding
 * one product, "Apple", then open Settings from the board. Each test taps a section and option to
 * open a screen, changes its controls, and confirms. It then reads what was saved through
 * AppConfig, and most tests also go back to check the rebuilt board. Host.finish runs after every
 * test through the inherited @After.
 */
package pt.alverix.etprice

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pt.alverix.etprice.Activities.ActivityImageBackground
import pt.alverix.etprice.Activities.ActivityLanguage
import pt.alverix.etprice.Activities.ActivityLayoutConfiguration
import pt.alverix.etprice.Activities.ActivityMain
import pt.alverix.etprice.Activities.ActivitySettings
import pt.alverix.etprice.Activities.ActivityTextConfiguration
import pt.alverix.etprice.Activities.ActivityVisualRestrictions
import pt.alverix.etprice.Fragments.FragmentFrame
import pt.alverix.etprice.Objects.Config as AppConfig

/**
 * Every test here uses the resources for a large landscape screen, so the layouts found by id are
 * the ones for that qualifier.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge-land")
class SettingsTest : SettingsFlow() {
    @Test
    fun menuShowsItsSectionsAndEachOptionOpensItsScreenOrDialog() {
        openSettings()
        val menu = settings.findViewById<ListView>(R.id.lstMenu)
        val options = settings.findViewById<ListView>(R.id.lstSubMenu)
        // Titles are the Portuguese strings. The options list starts on the first section, so it
        // shows the two options of "Geral".
        assertEquals(listOf("Geral", "Tabela de preços", "Sistema"), titles(menu))
        assertEquals(listOf("Idioma", "Fundo"), titles(options))
        // Infix "to" binds to the left, so "0 to 0 to X" is ((0 to 0) to X): a section and option
        // pair, then the screen class it should start.
        val screens = listOf(0 to 0 to ActivityLanguage::class.java, 0 to 1 to ActivityImageBackground::class.java,
            1 to 0 to ActivityVisualRestrictions::class.java, 1 to 1 to ActivityLayoutConfiguration::class.java,
            1 to 2 to ActivityTextConfiguration::class.java, 1 to 3 to pt.alverix.etprice.Activities.ActivityPublicity::class.java)
        for ((place, screen) in screens) {
            tap(place.first, place.second)
            // Robolectric's nextStartedActivity takes the intent off its queue, so each pass
            // checks only the one its own tap started; no screen is actually launched.
            assertEquals(screen.name, shadowOf(settings).nextStartedActivity.component!!.className)
        }
        // The loop's last tap was on section 1, so its subtitle is the one shown.
        assertEquals("O que a tabela mostra", settings.findViewById<TextView>(R.id.txtSubtitle).text.toString())
        // The four System options open dialogs rather than screens. Each is dismissed so that the
        // next pass sees its own dialog.
        for (option in 0..3) {
            tap(2, option)
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            ShadowDialog.getLatestDialog().dismiss()
        }
        assertEquals(listOf("Rede", "Repor", "Sobre", "Palavra-passe"), titles(options))
        // Backing out of the menu itself finishes Settings rather than going to a section.
        settings.clickBack(menu)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun languageConfirmedShowsSettingsAndTheBoardInIt() {
        openSettings()
        val language = open(0, 0)
        row(language.findViewById<GridView>(R.id.gridIdioma), "Espanhol").findViewById<View>(R.id.rbutton).performClick()
        confirm(language)
        settings = Host.back(language) as ActivitySettings
        // The language is stored as its code: "Espanhol" is saved as "es".
        assertEquals("es", AppConfig(Host.app).language)
        // Settings, reached again after the language screen, already shows its titles in Spanish.
        assertEquals(listOf("General", "Tabla de precios", "Sistema"), titles(settings.findViewById(R.id.lstMenu)))
        settings.clickBack(null)
        board = Host.back(settings) as ActivityMain
        // The board behind Settings also shows Spanish text once it is returned to.
        assertEquals("Ajustes", board.findViewById<Button>(R.id.settings).text.toString())
    }

    @Test
    fun backgroundAndFrameConfirmedAreSavedAndShown() {
        openSettings()
        val screen = open(0, 1)
        val background = screen.findViewById<View>(R.id.btnBackgroundColor)
        // Choosing "Sem imagem" is what makes backImg 0 and leaves imgBackground without a
        // drawable below.
        row(screen.findViewById<GridView>(R.id.gridImgBackground), "Sem imagem").findViewById<View>(R.id.rbutton).performClick()
        pickColor(background, "#336699")
        assertEquals(Color.parseColor("#336699"), swatchColor(background))
        // The frame page's fragment exists only once the pager has created its view, so the test
        // waits for the static instance and its view before using them.
        screen.findViewById<ViewPager2>(R.id.pager).currentItem = 1
        Host.waitUntil { !FragmentFrame.isInstanceNull() && FragmentFrame.getInstance().view != null }
        val frame = FragmentFrame.getInstance().requireView()
        frame.findViewById<CheckBox>(R.id.chkFrame).isChecked = true
        pickColor(frame.findViewById(R.id.btnBackgroundColor), "#AA0000")
        // Picking the frame colour leaves the background swatch as it was: the dialog colours only
        // the swatch that opened it.
        assertEquals(Color.parseColor("#336699"), swatchColor(background))
        // Progress 20 is expected to be saved as 70. In the layout test, 30 shows and saves as 80,
        // so both are 50 above the seekbar progress.
        dragTo(frame.findViewById(R.id.seekbar), 20)

        confirmAndReturn(screen)
        val config = AppConfig(Host.app)
        // The five values are compared as one list, so a failure shows all of them at once.
        assertEquals(listOf("#336699", 0, true, "#AA0000", 70),
            listOf(config.backgroundClr, config.backImg, config.showFrame, config.frameBackClr, config.framePercentageSize))
        loadedBoard()
        // The frame colour becomes layoutMain's plain background, while the background colour goes
        // to layer 0 of layoutContent's shape.
        assertEquals(Color.parseColor("#AA0000"), (board.findViewById<View>(R.id.layoutMain).background as ColorDrawable).color)
        val content = board.findViewById<View>(R.id.layoutContent)
        // The top margin is frameMargin scaled by the saved percentage with integer division; a 40
        // px margin at 70 gives 28.
        assertEquals(board.resources.getDimensionPixelSize(R.dimen.frameMargin) * 70 / 100,
            (content.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        assertEquals(Color.parseColor("#336699"),
            Host.shapeColor(content, 0))
        assertNull(board.findViewById<ImageView>(R.id.imgBackground).drawable)
    }

    @Test
    fun visualRestrictionsConfirmedSaveTheSevenToggles() {
        openSettings()
        val screen = open(1, 0)
        val grid = screen.findViewById<GridView>(R.id.gridVisualRestrictions)
        // The grid holds the seven toggles that are saved below.
        assertEquals(7, grid.adapter.count)
        for (label in listOf("Mostrar por família", "Mostrar unidade", "Riscar indisponíveis")) {
            // A click on a row flips its checkbox, so these three rows change from their starting
            // values.
            row(grid, label).performClick()
        }
        assertTrue(row(grid, "Mostrar unidade").findViewById<CheckBox>(R.id.chkbutton).isChecked)
        confirm(screen)
        // This test does not go back to the board; it only waits for the confirmed screen to
        // finish before reading the saved values.
        Host.waitUntil { screen.isFinishing }
        val c = AppConfig(Host.app)
        // The three tapped rows account for the changed values; the other four keep their starting
        // values.
        assertEquals(listOf(false, true, true, false, false, true, false),
            listOf(c.showByFamily, c.showUnit, c.showImage, c.showOldPrice, c.showUnavailable, c.showUnavailableHighlight, c.showHighlight))
    }

    @Test
    fun aConfirmedChangeReachesTheBoard() {
        openSettings()
        val screen = open(1, 0)
        row(screen.findViewById<GridView>(R.id.gridVisualRestrictions), "Mostrar por família").performClick()
        val old = board
        confirmAndReturn(screen)
        // Returning gives a new ActivityMain instance, so the board is rebuilt rather than reused.
        assertTrue(board !== old)
        // Before the change, openSettings waited for two texts. With showing by family turned off,
        // the "Fruit" header is gone and only the product is left.
        assertEquals(listOf("Apple"), Host.boardTexts(loadedBoard()))
    }

    @Test
    fun layoutConfirmedSavesColumnsSecondsAndSizeWithinTheColumnFilter() {
        openSettings()
        val screen = open(1, 1)
        val columns = screen.findViewById<EditText>(R.id.edtColumnNum)
        // The column field opens showing the saved column count, here 2.
        assertEquals("2", columns.text.toString())
        columns.setText("")
        // Typed one digit at a time, "0" is refused as a start and "1" and "12" are kept, then
        // "123" is refused, leaving "12".
        for (digit in listOf("0", "1", "2", "3")) columns.text.append(digit)
        assertEquals("12", columns.text.toString())
        columns.setText("4")
        // Seconds are typed in the field but saved in milliseconds: 5 is saved as 5000.
        screen.findViewById<EditText>(R.id.edtAutoScrollTimestamp).setText("5")
        dragTo(screen.findViewById(R.id.seekbar), 30)
        // The label shows the value that is saved: progress 30 is "80%", and 80 is stored.
        assertEquals("80%", screen.findViewById<TextView>(R.id.txtValue).text.toString())

        confirmAndReturn(screen)
        val config = AppConfig(Host.app)
        assertEquals(listOf(4, 5000, 80), listOf(config.numColumn, config.autoScrollTimestamp, config.percentageSize))
        val flex = loadedBoard()
        // Each board cell takes the scroll view's width divided by the four saved columns.
        assertEquals(board.findViewById<View>(R.id.horizontalScroll).width / 4, flex.getChildAt(0).width)
    }

    @Test
    fun textConfirmedSavesFontsAndColoursThatTheBoardDrawsIn() {
        // This makes system fonts available, so the spinner lists /system/fonts/DejaVuSans.ttf
        // alongside the app's own fonts.
        Host.systemFonts()
        openSettings()
        val screen = open(1, 2)
        val grid = screen.findViewById<GridView>(R.id.gridTextConfiguration)
        val familyRow = row(grid, "Família")
        val fonts = familyRow.findViewById<Spinner>(R.id.spnFont)
        val names = (0 until fonts.adapter.count).map { (fonts.adapter.getItem(it) as pt.alverix.etprice.Objects.Font).path }
        // The found paths are given as the failure message, so a missing font shows what was
        // listed instead.
        assertTrue(names.toString(), names.containsAll(listOf("Montserrat-Bold.ttf", "/system/fonts/DejaVuSans.ttf")))
        fonts.setSelection(names.indexOf("Montserrat-Bold.ttf"))
        val productFonts = row(grid, "Produto").findViewById<Spinner>(R.id.spnFont)
        productFonts.setSelection(names.indexOf("/system/fonts/DejaVuSans.ttf"))
        Host.waitUntil { true }
        // The rows are bound again, as on a scroll, and keep what was picked.
        (grid.adapter as BaseAdapter).notifyDataSetChanged()
        // Looper time is advanced so that the rebinding started by notifyDataSetChanged runs
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The row is looked up again after the rebind; it must still hold Montserrat-Bold.
        assertEquals(names.indexOf("Montserrat-Bold.ttf"), row(grid, "Família").findViewById<Spinner>(R.id.spnFont).selectedItemPosition)
        // familyRow was found before the rebind, while the "Produto" row is looked up afresh.
        pickColor(familyRow.findViewById(R.id.llColor), "#00AA00")
        pickColor(row(grid, "Produto").findViewById(R.id.llColor), "#0000AA")
        assertEquals(Color.parseColor("#00AA00"), swatchColor(familyRow.findViewById(R.id.llColor)))

        confirmAndReturn(screen)
        val config = AppConfig(Host.app)
        // The header font was not touched, so it keeps "Chalk Board.ttf".
        assertEquals(listOf("Montserrat-Bold.ttf", "#00AA00", "/system/fonts/DejaVuSans.ttf", "#0000AA", "Chalk Board.ttf"),
            listOf(config.familyFont, config.familyColor, config.productFont, config.productColor, config.headerFont))
        val flex = loadedBoard()
        // On the board, child 0 is the family header and child 1 is the product, each drawn in its
        // saved colour.
        assertEquals(Color.parseColor("#00AA00"), flex.getChildAt(0).findViewById<TextView>(R.id.familyName).currentTextColor)
        assertEquals(Color.parseColor("#0000AA"), flex.getChildAt(1).findViewById<TextView>(R.id.productName).currentTextColor)
    }
}
