/*
 * Shows a grid of checkable display options, each seeded from its current Config value, and stores
 * them only when Confirm is pressed. The activity is its own click listener. The adapter forwards
 * each row tap to onItemClick, which flips that item's isChecked flag in the adapter's list and
 * redraws the grid. The confirm listener later reads the same item objects, saves each under its
 * key, and sends a UI notification. Back finishes the activity without saving, so any toggles are
 * dropped.
 */
package pt.alverix.etprice.Activities

import android.content.Context
import android.os.Bundle
import android.widget.GridView
import android.widget.LinearLayout

import pt.alverix.etprice.Adapters.AdapterGridViewChkOpt
import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.GridViewChkOpt
import pt.alverix.etprice.Objects.MyActivity
import pt.alverix.etprice.Objects.OptSubMenuSetting
import pt.alverix.etprice.OnItemClicked
import pt.alverix.etprice.R

class ActivityVisualRestrictions : MyActivity(), OnItemClicked {

    private var gridVisualRestrictions: GridView? = null

    private var layoutBack: LinearLayout? = null
    private var layoutConfirm: LinearLayout? = null

    private var adapterGridViewChkOpt: AdapterGridViewChkOpt? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the inflated layout picks up its attributes;
        // configTheme is inherited from MyActivity and the !! throws if it is null.
        setTheme(configTheme!!.currentTheme)
        setContentView(R.layout.activity_visual_restrictions)
        initializeObjects()
    }

    override fun attachBaseContext(newBase: Context?) {
        // attachBaseContext runs before onCreate, so the language is read through a Config built
        // on newBase. The context returned by changeLanguage becomes the base that later getString
        // calls resolve against.
        val config = Config(newBase!!)
        super.attachBaseContext(Functions.changeLanguage(newBase, config.language))
    }

    private fun initializeObjects() {

        gridVisualRestrictions = findViewById(R.id.gridVisualRestrictions)

        layoutBack = findViewById(R.id.layoutBack)
        layoutConfirm = findViewById(R.id.layoutConfirm)


        val config = Config(this)

        // Insertion order is grid order. Each entry pairs a Config key with its label and
        // currently stored value, so the checkboxes open showing saved state.
        val arr = object : ArrayList<GridViewChkOpt>() {
            init {
                add(GridViewChkOpt(Config.SHOW_BY_FAMILY_KEY, getString(R.string.showByFamily), config.showByFamily))
                add(GridViewChkOpt(Config.SHOW_UNIT_KEY, getString(R.string.showUnit), config.showUnit))
                add(GridViewChkOpt(Config.SHOW_IMAGE_KEY, getString(R.string.showImage), config.showImage))
                add(GridViewChkOpt(Config.SHOW_OLD_PRICE_KEY, getString(R.string.showPromoPrice), config.showOldPrice))
                add(GridViewChkOpt(Config.SHOW_UNAVAILABLE_KEY, getString(R.string.showUnavailable), config.showUnavailable))
                add(GridViewChkOpt(Config.SHOW_UNAVAILABLE_HIGHLIGHT_KEY, getString(R.string.highlightUnavailable), config.showUnavailableHighlight))
                add(GridViewChkOpt(Config.SHOW_HIGHLIGHT_FIRST_KEY, getString(R.string.showHighlightFirst), config.showHighlight))
            }
        }

        // The activity is passed twice: as the Activity for inflating and theming, and as the
        // OnItemClicked receiver.
        adapterGridViewChkOpt = AdapterGridViewChkOpt(this, arr, this)
        gridVisualRestrictions!!.adapter = adapterGridViewChkOpt
        adapterGridViewChkOpt!!.notifyDataSetChanged()

        layoutBack!!.setOnClickListener { finish() }
        layoutConfirm!!.setOnClickListener {
            // Every option is written, changed or not, with its checked flag stored under its key.
            for (c in adapterGridViewChkOpt!!.allData()) {
                Functions.saveConfig(applicationContext, c.isChecked, c.id)
            }
            Functions.sendNotificationUI(this, OptSubMenuSetting.OPT_VISUAL_RESTRICTIONS, true)
        }
    }

    /**
     * obj is ignored and the position indexes the same list passed to the adapter. Mutating the
     * item in place is what lets the confirm loop see the toggle.
     */
    override fun onItemClick(position: Int, obj: Any?) {
        val item = adapterGridViewChkOpt!!.getItem(position)
        item.isChecked = !item.isChecked
        adapterGridViewChkOpt!!.notifyDataSetChanged()
    }

}
