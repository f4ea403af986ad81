/*
 * Shows the four supported languages as a radio-style grid, with the saved language pre-selected,
 * and applies the chosen one on confirm. Grid taps arrive through onItemClick, which moves the
 * adapter's selection. Confirm then saves that selection, applies it, notifies the UI and closes
 * the screen. The base context is localised in attachBaseContext before creation, so the labels
 * appear in the current language.
 */
package pt.alverix.etprice.Activities

import android.content.Context
import android.os.Bundle
import android.widget.GridView
import android.widget.LinearLayout
import pt.alverix.etprice.Adapters.AdapterGridViewRbOpt
import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.GridViewRbOpt
import pt.alverix.etprice.Objects.MyActivity
import pt.alverix.etprice.Objects.OptSubMenuSetting
import pt.alverix.etprice.OnItemClicked
import pt.alverix.etprice.R

class ActivityLanguage : MyActivity(), OnItemClicked {

    private var layoutBack: LinearLayout? = null
    private var layoutConfirm: LinearLayout? = null
    private var gridIdioma: GridView? = null
    private var adapterGridViewRbOpt: AdapterGridViewRbOpt? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(configTheme!!.currentTheme)
        setContentView(R.layout.activity_language)
        initializeObjects()
    }

    override fun attachBaseContext(newBase: Context?) {
        val config = Config(newBase!!)
        // Uses the stored language, not the device locale, for every resource this screen loads.
        super.attachBaseContext(Functions.changeLanguage(newBase, config.language))
    }

    private fun initializeObjects() {
        gridIdioma = findViewById(R.id.gridIdioma)
        layoutBack = findViewById(R.id.layoutBack)
        layoutConfirm = findViewById(R.id.layoutConfirm)
        val config = Config(this)

        val gridViewRbOptList: MutableList<GridViewRbOpt> = object :
            ArrayList<GridViewRbOpt>() {
            init {
                add(GridViewRbOpt(Config.PORTUGUESE, getString(R.string.portuguese)))
                add(GridViewRbOpt(Config.SPANISH, getString(R.string.spanish)))
                add(GridViewRbOpt(Config.FRENCH, getString(R.string.french)))
                add(GridViewRbOpt(Config.ENGLISH, getString(R.string.english)))
            }
        }
        // The activity passes itself as the click listener and the stored language id as the
        // initial selection.
        adapterGridViewRbOpt =
            AdapterGridViewRbOpt(this, gridViewRbOptList, this, config.language)
        gridIdioma!!.adapter = adapterGridViewRbOpt
        adapterGridViewRbOpt!!.notifyDataSetChanged()
        layoutBack!!.setOnClickListener {
            finish()
        }
        layoutConfirm!!.setOnClickListener {
            // Confirm requires a selected item; the !! throws otherwise.
            val selected: GridViewRbOpt = adapterGridViewRbOpt!!.getItemSelected()!!

            //Save config
            Functions.saveConfig(this, selected.id, Config.LANGUAGE_KEY)
            //Apply language
            Functions.changeLanguage(this, selected.id)
            //Send to bus event UI
            Functions.sendNotificationUI(this, OptSubMenuSetting.OPT_LANGUAGE, true)
            finish()
        }
    }

    override fun onItemClick(position: Int, obj: Any?) {
        val item = obj as GridViewRbOpt
        // Selection is stored by option id, so tapping the already-selected language leaves it
        // unchanged; the refresh redraws the radio states.
        adapterGridViewRbOpt!!.setItemSelected(item.id)
        adapterGridViewRbOpt!!.notifyDataSetChanged()
    }
}
