/*
 * Covers two views on the board. First, the keyboard dialog's title and buttons use the expected
 * app fonts. Second, MyHorizontalView reports a finished scroll only after real time has passed.
 */
package pt.alverix.etprice

import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pt.alverix.etprice.Host.family
import pt.alverix.etprice.Host.product
import pt.alverix.etprice.Interfaces.HorizontalViewScroll
import pt.alverix.etprice.Objects.MyDialog
import pt.alverix.etprice.Objects.MyHorizontalView
import pt.alverix.etqash.Adapters.MyButton

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge-land")
class ViewsTest {
    @After
    fun end() = Host.finish()

    @Test
    fun layoutViewsReadTheirAppFontAndMyTextViewDrawsInIt() {
        // Once this is saved, the board's Settings button opens the keyboard dialog that the test
        // reads instead of going straight to Settings.
        Functions.saveConfig(Host.app, "1234", "password")
        val board = Host.startBoard().get()
        board.findViewById<View>(R.id.settings).performClick()
        val keyboard = ShadowDialog.getLatestDialog() as MyDialog
        val title = keyboard.findViewById<TextView>(R.id.txtInsertTitle)
        val width = { paint: Paint -> paint.measureText(title.text.toString()) }
        val semiBold = Paint(title.paint).apply { typeface = Functions.getFontApp(board, "Montserrat-SemiBold") }
        val light = Paint(title.paint).apply { typeface = Functions.getFontApp(board, "Montserrat-Light") }
        // The typeface is checked by measured text width: the title's width must match SemiBold
        // within 0.01 and differ from Light.
        assertEquals(width(semiBold), width(title.paint), 0.01f)
        assertNotEquals(width(light), width(title.paint), 0.01f)
        val button = keyboard.findViewById<MyButton>(R.id.btn1)
        // MyButton keeps its font name in a private field, which is read here by reflection.
        assertEquals("Montserrat-SemiBold", MyButton::class.java.getDeclaredField("fontFamily").apply { isAccessible = true }.get(button))
    }

    @Test
    fun horizontalViewReportsWhenAScrollHasSettled() {
        // Six families with nine products each give 60 board texts: 6 headers and 54 products.
        Host.seed(*(1..6).map { f -> family("F$f", "Family $f", f, *(1..9).map { product("P$f$it", "Item $it", 1.0) }.toTypedArray()) }.toTypedArray())
        val board = Host.startBoard().get()
        Host.waitUntil { Host.boardTexts(board.findViewById(R.id.horizontalFlexLayout)).size == 60 }
        val view = board.findViewById<MyHorizontalView>(R.id.horizontalScroll)
        val reports = ArrayList<List<Int>>()
        view.setHorizontalViewScroll(object : HorizontalViewScroll {
            override fun onScrollChangedFinished(l: Int, t: Int, oldl: Int, oldt: Int) { reports.add(listOf(l, t, oldl, oldt)) }
        })
        val now = SystemClock.uptimeMillis()
        // The down, move and up events all carry the same time, and the finger moves 5 px to the
        // left.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 800f, MotionEvent.ACTION_MOVE to 795f, MotionEvent.ACTION_UP to 795f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 300f, 0))
        }
        // The scroll to 300 is what should be reported, with 0 as both the old left and old top.
        view.scrollTo(300, 0)
        // The view times the settling by the wall clock, and checks it on its handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Only looper time has passed, not wall-clock time, so no report can be made yet.
        assertEquals(0, reports.size)
        // Real time now passes, so the next idle lets the handler find the scroll settled.
        Thread.sleep(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Exactly one report is made, carrying the new left of 300 and old values of 0.
        assertEquals(listOf(listOf(300, 0, 0, 0)), reports)
    }
}
