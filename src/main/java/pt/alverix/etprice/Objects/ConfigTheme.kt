/*
 * Keeps an activity's status and navigation bars hidden and picks its theme style. hideSystemUI
 * sets full-screen window flags and immersive flags on the decor view, plus a listener that
 * reapplies them whenever the status bar reappears. preventBarButtons runs it once and again on
 * each tap of layoutMain. setHideBarToView does the same for a single view, and currentTheme reads
 * a fresh Config each time.
 */
package pt.alverix.etprice.Objects

import android.app.Activity
import android.view.View
import android.view.WindowManager
import pt.alverix.etprice.R

class ConfigTheme(private var activity: Activity) {

    companion object {
        const val LIGHT_THEME = 1
        const val DARK_THEME = 2
        /**
         * Lays content out behind both bars and hides them; with immersive sticky, a swipe shows
         * the bars only briefly.
         */
        private const val uiFlags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)

        fun setHideBarToView(view: View) {
            view.systemUiVisibility = uiFlags
            view.setOnSystemUiVisibilityChangeListener { visibility ->
                //if the system bar is getting visible
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    view.systemUiVisibility = uiFlags
                }
            }
        }
    }

    fun preventBarButtons() {
        if (activity != null) {
            hideSystemUI()

            // If the layout has no view with this ID, there is no tap handler and only the
            // listener set in hideSystemUI keeps the bars hidden.
            val mainLayout = activity.findViewById<View>(R.id.layoutMain)
            if (mainLayout != null) {
                mainLayout.setOnClickListener {
                    hideSystemUI()
                }
            }

        }
    }

    private fun hideSystemUI() {
        val window = activity.window
        val decorView = window.decorView
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        decorView.systemUiVisibility = uiFlags
        // Setting the listener replaces any previous one on the decor view, so repeated calls do
        // not stack listeners.
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            //if the system bar is getting visible
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.systemUiVisibility = uiFlags
            }
        }
    }

    val currentTheme: Int get() {
        val config = Config(activity)
        // Any stored theme other than DARK_THEME, including unknown numbers, gives LightTheme.
        return if(config.theme == DARK_THEME) R.style.DarkTheme else R.style.LightTheme
    }

    val uiFlags: Int get() {
        // Qualified with Companion because this property's own name shadows the constant inside
        // the getter.
        return Companion.uiFlags
    }
}
