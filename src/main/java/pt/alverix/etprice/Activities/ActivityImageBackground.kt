/*
 * Hosts a two-tab settings screen (image background and frame) built from a ViewPager2 linked to a
 * TabLayout, and saves both tabs' choices when the confirm area is tapped. The base context is
 * localised before creation, and the theme is applied before the layout is inflated.
 * initializeObjects then wires the click handlers and the pager. On confirm, each fragment's
 * values are read through its static instance, stored with Functions.saveConfig, and a UI
 * notification is sent; the screen stays open afterwards.
 */
package pt.alverix.etprice.Activities

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import pt.alverix.etprice.Adapters.AdapterViewPager
import pt.alverix.etprice.Fragments.FragmentFrame
import pt.alverix.etprice.Fragments.FragmentImageBackground
import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.MyActivity
import pt.alverix.etprice.Objects.OptSubMenuSetting
import pt.alverix.etprice.R

class ActivityImageBackground : MyActivity() {

    private var layoutBack: LinearLayout? = null
    private var layoutConfirm: LinearLayout? = null
    private var viewPager: ViewPager2? = null
    private var tabLayout: TabLayout? = null
    private var adapterViewPager: AdapterViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before setContentView so that the inflated views pick it up.
        setTheme(configTheme!!.currentTheme)
        setContentView(R.layout.activity_image_background)
        initializeObjects()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Runs before onCreate, so later getString calls resolve in the saved language rather than
        // the system one.
        val config = Config(newBase!!)
        super.attachBaseContext(Functions.changeLanguage(newBase, config.language))
    }

    private fun initializeObjects() {
        layoutBack = findViewById(R.id.layoutBack)
        layoutConfirm = findViewById(R.id.layoutConfirm)
        viewPager = findViewById(R.id.pager)
        tabLayout = findViewById(R.id.tab_layout)

        layoutBack!!.setOnClickListener {
            finish()
        }

        layoutConfirm!!.setOnClickListener {

            //BACKGROUND CONFIG
            if (!FragmentImageBackground.isInstanceNull()) {
                val fragmentImageBackground = FragmentImageBackground.getInstance()
                Functions.saveConfig(
                    this,
                    fragmentImageBackground.colorToSave,
                    Config.BACKGROUND_KEY
                )
                // Requires a selected grid item; the !! throws if none is selected.
                val imgOpt = fragmentImageBackground.adapterGridViewImgOpt!!.getItemSelected()!!
                Functions.saveConfig(this, imgOpt.id, Config.BACKGROUND_IMG_KEY)
            }

            //FRAME CONFIG
            if (!FragmentFrame.isInstanceNull()) {
                val fragmentFrame = FragmentFrame.getInstance()
                Functions.saveConfig(this, fragmentFrame.chkFrame!!.isChecked, Config.SHOW_FRAME_KEY)
                Functions.saveConfig(
                    this,
                    fragmentFrame.colorToSave,
                    Config.FRAME_BACKGROUND_KEY
                )
                // Strips the percent sign from the displayed value, so "40%" is saved as 40; any
                // other non-digit text makes toInt throw.
                val sizePerc = fragmentFrame.txtValue!!.text.toString().replace("%", "").toInt()
                Functions.saveConfig(this, sizePerc, Config.FRAME_PERCENTAGE_SIZE_KEY)
            }
            Functions.sendNotificationUI(this, OptSubMenuSetting.OPT_BACKGROUND_IMG, true)
        }

        adapterViewPager =
            AdapterViewPager(supportFragmentManager, lifecycle, 2)
        viewPager!!.adapter = adapterViewPager
        // Only positions 0 and 1 get a label; any further page would show an empty tab.
        TabLayoutMediator(tabLayout!!, viewPager!!) { tab: TabLayout.Tab, position: Int ->
            when (position) {
                0 -> tab.text = getString(R.string.imageBackground)
                1 -> tab.text = getString(R.string.frame)
            }
        }.attach()
    }

}
