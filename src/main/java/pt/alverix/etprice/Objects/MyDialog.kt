/*
 * Shows a given layout at a fixed size and window position, with no title and the soft keyboard
 * hidden. Every instance is tracked in the shared companion list from show until dismiss, and
 * getArrDialog exposes that list read-only. Each time the window gains focus it switches to
 * fullscreen immersive mode, hiding the system bars.
 */
package pt.alverix.etprice.Objects

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager

import java.util.ArrayList

class MyDialog(
    private var activity: Activity,
    private var width: Int,
    private var height: Int,
    private var layout: Int,
    private var gravity: Int,
    private var marginRight: Int,
    private var marginTop: Int)
    :Dialog(activity)
{
    constructor(
        activity: Activity,
        width: Int,
        height: Int,
        layout: Int,
        gravity: Int,
        marginRight: Int
    ):this(activity, width, height, layout, gravity, marginRight, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(layout)
        window!!.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN )
    }

    override fun show() {
        super.show()

        arrDialog.add(this)

        // Runs after super.show, once onCreate has set the content view, so size and position
        // apply to the created window.
        resizeDialog()
    }

    override fun dismiss() {
        val l = arrDialog.size
        // Removes at most one entry, this dialog itself. Breaking right after removeAt keeps the
        // fixed size l valid.
        for (i in 0 until l) {
            val dialog = arrDialog[i]
            if (dialog === this) {
                arrDialog.removeAt(i)
                break
            }
        }

        super.dismiss()
    }

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        // Builds a fresh ConfigTheme for the host activity and reapplies its bar-button handling
        // each time a dismiss listener is set.
        ConfigTheme(activity).preventBarButtons()
        super.setOnDismissListener(listener)

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(hasFocus){
            val window = window
            if (activity != null && window != null) {
                val decorView = window.decorView
                // Applied on every focus gain, so the bars are hidden again whenever the dialog
                // regains focus.
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
            }
        }
    }

    private fun resizeDialog() {
        // Any exception here is swallowed, leaving the window at its default size and position.
        try {
            val window = window
            if (activity != null && window != null) {


                // x and y are offsets from the edge given by gravity: with Gravity.END and a
                // marginRight of 20, the dialog sits 20 px in from the right.
                window.setLayout(this.width, this.height)
                val wl = window.attributes
                wl.gravity = gravity
                wl.x = marginRight
                wl.y = marginTop

                // A transparent background lets the layout's own shape show instead of the default
                // dialog frame.
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        } catch (ignored: Exception) {
        }
    }

    companion object {
        /**
         * One list shared by all dialogs across activities, holding each until it is dismissed.
         */
        private val arrDialog = ArrayList<MyDialog>()

        fun getArrDialog(): List<MyDialog> {
            return arrDialog
        }
    }
}
