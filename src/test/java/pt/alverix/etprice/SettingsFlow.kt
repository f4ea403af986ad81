package pt.alverix.etprice

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import org.junit.After
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.alverix.etprice.Activities.ActivityMain
import pt.alverix.etprice.Activities.ActivitySettings
import pt.alverix.etprice.Host.family
import pt.alverix.etprice.Host.product
import pt.alverix.etprice.Objects.MyDialog

/** A user's way through the board and Settings, as the settings tests take it. */
abstract class SettingsFlow {
    lateinit var board: ActivityMain
    lateinit var settings: ActivitySettings

    @After
    fun end() = Host.finish()

    fun openSettings() {
        Host.seed(family("F1", "Fruit", 1, product("P1", "Apple", 1.5)))
        board = Host.startBoard().get()
        Host.waitUntil { Host.boardTexts(board.findViewById(R.id.horizontalFlexLayout)).size == 2 }
        board.findViewById<View>(R.id.settings).performClick()
        settings = Host.launchNext(board) as ActivitySettings
    }

    fun titles(list: ListView) = (0 until list.adapter.count).map { i ->
        list.adapter.getView(i, null, list).findViewById<TextView>(R.id.txtTitle).text.toString()
    }

    /** Taps a section, then one of its sub-options. */
    fun tap(section: Int, option: Int) {
        shadowOf(settings.findViewById<ListView>(R.id.lstMenu)).performItemClick(section)
        Host.waitUntil { true }
        shadowOf(settings.findViewById<ListView>(R.id.lstSubMenu)).performItemClick(option)
    }

    fun open(section: Int, option: Int): Activity {
        tap(section, option)
        return Host.launchNext(settings)
    }

    fun confirm(screen: Activity) = screen.findViewById<View>(R.id.layoutConfirm).performClick()

    /** Confirms a screen and goes back through Settings to the board, as a user would. */
    fun confirmAndReturn(screen: Activity): ActivityMain {
        confirm(screen)
        settings = Host.back(screen) as ActivitySettings
        settings.findViewById<View>(R.id.layoutMain).let { settings.clickBack(it) }
        board = Host.back(settings) as ActivityMain
        return board
    }

    fun loadedBoard(): FlexboxLayout {
        val flex = board.findViewById<FlexboxLayout>(R.id.horizontalFlexLayout)
        Host.waitUntil { Host.boardTexts(flex).isNotEmpty() }
        return flex
    }

    fun row(grid: ViewGroup, text: String): View {
        Host.waitUntil { true }
        return (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtInfo).text.toString() == text }
    }

    /** Picks a colour by its hex code in the colour dialog that a swatch opens. */
    fun pickColor(swatch: View, hex: String) {
        swatch.performClick()
        val dialog = ShadowDialog.getLatestDialog() as MyDialog
        val field = dialog.findViewById<EditText>(R.id.edtHexColor)
        // Typed over the dialog's own code, which it opens with all selected.
        field.text.replace(field.selectionStart, field.selectionEnd, hex)
        dialog.findViewById<View>(R.id.layoutOk).performClick()
    }

    fun swatchColor(swatch: View) =
        Host.shapeColor(swatch, 1)

    fun dragTo(seekBar: SeekBar, progress: Int) =
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, progress, true)
}
