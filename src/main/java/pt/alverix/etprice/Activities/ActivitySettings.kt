/*
 * Shows a two-pane settings screen: a list of three categories on one side and the options of the
 * chosen category on the other. The menu getter builds the categories with their option lists, and
 * selectOptionMenu marks one category and rebuilds the option list's adapter from it. Tapping an
 * option dispatches on its opt code to another activity, the password keypad, or one of three
 * dialogs built with MyDialog. Language and theme are applied before any view exists:
 * attachBaseContext wraps the context in the configured language, and onCreate sets the theme
 * before inflating the layout. onUpdateUI recreates the activity after a language change so every
 * string is reloaded.
 */
package pt.alverix.etprice.Activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import pt.alverix.etprice.Adapters.AdapterMenuSetting
import pt.alverix.etprice.Adapters.AdapterSubMenuSetting
import pt.alverix.etprice.Databases.DatabaseHandler
import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.MyActivity
import pt.alverix.etprice.Objects.MyDialog
import pt.alverix.etprice.Objects.OptMenuSetting
import pt.alverix.etprice.Objects.OptSubMenuSetting
import pt.alverix.etprice.R

/**
 * Depends on configTheme from MyActivity being non-null from onCreate onward, since the theme step
 * and every dialog dereference it with !!.
 */
class ActivitySettings : MyActivity() {

    //UI-Controls
    private var lstMenu: ListView? = null
    /**
     * Option list whose adapter is replaced on every category selection; see selectOptionMenu.
     */
    private var lstSubMenu: ListView? = null
    private var txtVersion: TextView? = null
    private var txtBuild: TextView? = null
    private var txtSubtitle: TextView? = null
    /**
     * Set to GONE by selectOptionMenu each time a category is chosen, including the initial
     * selection at startup.
     */
    private var layoutBottom: RelativeLayout? = null

    //Adapter
    private var adapterMenuSetting: AdapterMenuSetting? = null
    /**
     * Reassigned by selectOptionMenu, and the option click listener reads this field at tap time,
     * so a tap always resolves against the category selected most recently.
     */
    private var adapterSubMenuSetting: AdapterSubMenuSetting? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the inflated layout and the attribute-based
        // image lookups in the menu getter use it.
        setTheme(configTheme!!.currentTheme)

        setContentView(R.layout.activity_settings)

        // Must follow setContentView, because initializeObjects looks up views in that layout and
        // dereferences them with !!.
        initializeObjects()
    }

    /**
     * attachBaseContext runs before onCreate, so Config is built from newBase rather than from the
     * activity. The context returned by changeLanguage becomes the base context that getString and
     * baseContext use throughout this class.
     */
    override fun attachBaseContext(newBase: Context?) {
        val config = Config(newBase!!)
        super.attachBaseContext(Functions.changeLanguage(newBase, config.language))
    }

    override fun onUpdateUI(opt: Int) {
        // Posted to the UI thread so that recreate() runs on the main thread, whichever thread
        // delivers the update.
        runOnUiThread {
            // recreate() runs attachBaseContext again, which applies the newly saved language.
            // Every other opt code is ignored here.
            if (opt == OptSubMenuSetting.OPT_LANGUAGE) this.recreate()
        }
    }

    /**
     * Methods
     */
    private fun initializeObjects() {
        //UI
        lstMenu = findViewById(R.id.lstMenu)
        lstSubMenu = findViewById(R.id.lstSubMenu)
        txtSubtitle = findViewById(R.id.txtSubtitle)
        layoutBottom = findViewById(R.id.layoutBottom)
        txtVersion = findViewById(R.id.txtVersion)
        txtBuild = findViewById(R.id.txtBuild)


        /**
         * Listeners
         */
        lstMenu!!.setOnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
            selectOptionMenu(position)
        }

        // The tapped item's opt code selects the action. A code that matches no branch falls
        // through the when and nothing happens.
        lstSubMenu!!.setOnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
            val selectedItem = adapterSubMenuSetting!!.getItem(position)!!

            when {
                selectedItem.opt == OptSubMenuSetting.OPT_VISUAL_RESTRICTIONS -> {
                    startActivity(Intent(this, ActivityVisualRestrictions::class.java))
                }
                selectedItem.opt == OptSubMenuSetting.OPT_LAYOUT_CONFIGURATION -> {
                    startActivity(Intent(this, ActivityLayoutConfiguration::class.java))
                }
                selectedItem.opt == OptSubMenuSetting.OPT_LANGUAGE -> {
                    startActivity(Intent(this, ActivityLanguage::class.java))
                }
                selectedItem.opt == OptSubMenuSetting.OPT_BACKGROUND_IMG -> {
                    startActivity(Intent(this, ActivityImageBackground::class.java))
                }
                selectedItem.opt == OptSubMenuSetting.OPT_FONT_CONFIGURATION -> {
                    startActivity(Intent(this, ActivityTextConfiguration::class.java))
                }
                selectedItem.opt == OptSubMenuSetting.OPT_PUBLICITY -> {
                    startActivity(Intent(this, ActivityPublicity::class.java))

                }
                selectedItem.opt == OptSubMenuSetting.OPT_NETWORK -> {
                    showInfoNetworkDialog()
                }
                selectedItem.opt == OptSubMenuSetting.OPT_RESET -> {
                    showAttentionDialog()
                }
                selectedItem.opt == OptSubMenuSetting.OPT_ABOUT -> {
                    showInfoAboutDialog()
                }
                // Config is read fresh on each tap, so a password saved since the last tap decides
                // the keypad mode.
                selectedItem.opt == OptSubMenuSetting.OPT_PASSWORD -> {
                    val config = Config(this)
                    // An empty stored password opens the keypad in NEW_PASSWORD mode. Any other
                    // value opens it in OLD_PASSWORD mode, so the current password is entered
                    // first.
                    if (config.password.isEmpty())
                        Functions.showKeyboardDialog(
                            Functions.NEW_PASSWORD,
                            configTheme!!,
                            this
                        )
                    else
                        Functions.showKeyboardDialog(
                            Functions.OLD_PASSWORD,
                            configTheme!!,
                            this
                        )
                }
            }
        }

        //Set Menu
        adapterMenuSetting = AdapterMenuSetting(menu, this)
        // The adapter must be in place before selectOptionMenu, which reads adapterMenuSetting
        // with !!.
        lstMenu!!.adapter = adapterMenuSetting
        adapterMenuSetting!!.notifyDataSetChanged()

        // Position 0 is the General category, because the menu getter adds it first. The option
        // list is therefore filled before the user touches anything.
        selectOptionMenu(0)
    }

    /**
     * Builds a new list on every access; initializeObjects reads it once. The order of menu.add
     * calls (General, Pricer, System) sets the list positions that selectOptionMenu receives.
     */
    private val menu: ArrayList<OptMenuSetting>
        get() {
            val menu = ArrayList<OptMenuSetting>()

            //General
            var imgNormal: Int = Functions.getImgByAttr(this, R.attr.ImgSettingsGeneral)
            // imgNormal, imgSelected, title and subTitle are vars reused for each of the three
            // categories in turn.
            var imgSelected: Int = Functions.getImgByAttr(this, R.attr.ImgSettingsGeneralSelected)
            var title: String = baseContext.getString(R.string.generals)
            var subTitle: String = baseContext.getString(R.string.generalsSummary)
            // An anonymous ArrayList subclass fills itself in its init block. Inside that block
            // this is the list, so the activity has to be named as this@ActivitySettings.
            val subMenuGeneral = object :
                ArrayList<OptSubMenuSetting>() {
                init {
                    add(
                        OptSubMenuSetting(
                            OptSubMenuSetting.OPT_LANGUAGE,
                            Functions.getImgByAttr(this@ActivitySettings,
                                R.attr.ImgLanguage
                            ), this@ActivitySettings.getString(R.string.language)
                        )
                    )
                    add(
                        OptSubMenuSetting(
                            OptSubMenuSetting.OPT_BACKGROUND_IMG,
                            Functions.getImgByAttr(this@ActivitySettings,
                                R.attr.ImgLanguage
                            ),
                            this@ActivitySettings.getString(R.string.imageBackground)
                        )
                    )
                }
            }

            // Each OptMenuSetting carries its own option list. selectOptionMenu later hands that
            // list to AdapterSubMenuSetting.
            menu.add(
                OptMenuSetting(
                    OptMenuSetting.SETTINGS_GENERAL, imgNormal, imgSelected, title, subTitle,
                    true, subMenuGeneral
                )
            )

            //Pricer
            imgNormal = Functions.getImgByAttr(this, R.attr.ImgSettingsGeneral)
            imgSelected = Functions.getImgByAttr(this, R.attr.ImgSettingsGeneralSelected)
            title = getString(R.string.pricer)
            subTitle = getString(R.string.pricerConfiguration)
            // Holds four options, in the order they appear on screen.
            val subMenuPricer = object :
                ArrayList<OptSubMenuSetting>() {
                init {
                    add(
                        OptSubMenuSetting(
                            OptSubMenuSetting.OPT_VISUAL_RESTRICTIONS,
                            Functions.getImgByAttr(this@ActivitySettings,
                                R.attr.ImgLanguage
                            ),
                            this@ActivitySettings.getString(R.string.visualRestrictions)
                        )
                    )
                    add(
                        OptSubMenuSetting(
                            OptSubMenuSetting.OPT_LAYOUT_CONFIGURATION,
                            Functions.getImgByAttr(this@ActivitySettings,
                                R.attr.ImgLanguage
                            ), this@ActivitySettings.getString(R.string.layout)
                        )
                    )
                    add(
                        OptSubMenuSetting(
                            OptSubMenuSetting.OPT_FONT_CONFIGURATION,
                            Functions.getImgByAttr(this@ActivitySettings,
                                R.attr.ImgLanguage
                            ), this@ActivitySettings.getString(R.string.text)
                        )
                    )
                    add(
                        OptSubMenuSetting(
                            OptSubMenuSetting.OPT_PUBLICITY,
                            Functions.getImgByAttr(this@ActivitySettings,
                                R.attr.ImgLanguage
                            ),
                            this@ActivitySettings.getString(R.string.highlightedArea)
                        )
                    )
                }
            }

            menu.add(
                OptMenuSetting(
                    OptMenuSetting.SETTINGS_PRICE, imgNormal, imgSelected, title, subTitle,
                    true, subMenuPricer
                )
            )

            //System
            imgNormal = Functions.getImgByAttr(this, R.attr.ImgSettingsGeneral)
            imgSelected = Functions.getImgByAttr(this, R.attr.ImgSettingsGeneralSelected)
            title = getString(R.string.system)
            subTitle = baseContext.getString(R.string.systemSummary)
            // Holds the network, reset, about and password options, each handled by the option
            // click listener.
            val subMenuSystem = object :
                ArrayList<OptSubMenuSetting>() {
                init {
                    add(
                        OptSubMenuSetting(
                            OptSubMenuSetting.OPT_NETWORK,
                            Functions.getImgByAttr(this@ActivitySettings,
                                R.attr.ImgLanguage
                            ), this@ActivitySettings.getString(R.string.network)
                        )
                    )
                    add(
                        OptSubMenuSetting(
                            OptSubMenuSetting.OPT_RESET,
                            Functions.getImgByAttr(this@ActivitySettings,
                                R.attr.ImgLanguage
                            ), this@ActivitySettings.getString(R.string.reset)
                        )
                    )
                    add(
                        OptSubMenuSetting(
                            OptSubMenuSetting.OPT_ABOUT,
                            Functions.getImgByAttr(this@ActivitySettings,
                                R.attr.ImgLanguage
                            ), this@ActivitySettings.getString(R.string.about)
                        )
                    )
                    add(
                        OptSubMenuSetting(
                            OptSubMenuSetting.OPT_PASSWORD,
                            Functions.getImgByAttr(this@ActivitySettings,
                                R.attr.ImgLanguage
                            ), this@ActivitySettings.getString(R.string.pwd)
                        )
                    )
                }
            }

            menu.add(
                OptMenuSetting(
                    OptMenuSetting.SETTINGS_SYSTEM, imgNormal, imgSelected, title,
                    subTitle, true, subMenuSystem
                )
            )
            return menu
        }

    /**
     * Produces a single highlighted category. resetAllOption clears every flag first, then only
     * the chosen item is flagged and the list redrawn. For example, tapping position 2 unflags
     * General and flags System.
     */
    private fun selectOptionMenu(position: Int) {
        adapterMenuSetting!!.resetAllOption()

        // getItem is assumed to return non-null for any position the list reports; a null result
        // throws here.
        val selectedOption = adapterMenuSetting!!.getItem(position)!!
        selectedOption.isSelected = true
        adapterMenuSetting!!.notifyDataSetChanged()

        //Change Submenu
        txtSubtitle!!.text = selectedOption.titleSubMenu

        //Populate submenu option listview
        adapterSubMenuSetting = AdapterSubMenuSetting(
            selectedOption.lstSubMenu, this, lstSubMenu
        )
        lstSubMenu!!.adapter = adapterSubMenuSetting
        adapterSubMenuSetting!!.notifyDataSetChanged()

        //Hide Bottom Layout
        layoutBottom!!.visibility = View.GONE
    }

    /**
     * Builds the connection summary as HTML with bold labels, showing the local IP, the HTTP user
     * and the HTTP password.
     */
    private fun showInfoNetworkDialog() {
        val config = Config(this)
        val description =
            "<p><strong>" + baseContext.getString(R.string.ip) + ": </strong>" + Functions.getLocalIp() + "</p>" +
                    "<p><strong>" + baseContext.getString(R.string.user) + ": </strong>" + config.httpUser + "</p>" +
                    "<strong>" + baseContext.getString(R.string.pwd) + ": </strong>" + config.httpPassword
        // preventBarButtons is called before the dialog opens and again in the dismiss listener,
        // so the same handling wraps the whole dialog lifetime.
        this.configTheme!!.preventBarButtons()

        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)

        val dialog = MyDialog(this, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT,
            R.layout.dialog_info_network, Gravity.CENTER, 0)
        dialog.show()
        // Set after show() so that the dialog's own window gets the same system UI flags as the
        // activity.
        dialog.window!!.decorView.systemUiVisibility = configTheme!!.uiFlags

        val layoutOk: LinearLayout = dialog.findViewById(R.id.layoutOk)
        val layoutGenKey: RelativeLayout = dialog.findViewById(R.id.layoutGenKey)
        val txtTitle: TextView = dialog.findViewById(R.id.txtTitle)
        val txtDescription: TextView = dialog.findViewById(R.id.txtDescription)

        /**
         * Set values
         */
        txtTitle.text = this.getString(R.string.network)
        txtDescription.text = Html.fromHtml(description)

        /**
         * Events
         */
        layoutOk.tag = dialog
        layoutOk.setOnClickListener { dialog.dismiss() }
        layoutGenKey.setOnClickListener {
            // The new key is the first six characters of getHash(). substring(0, 6) throws
            // StringIndexOutOfBoundsException if the hash is shorter than six characters.
            val newKey = Functions.getHash().substring(0, 6)
            // The key is written to storage before the text is redrawn, so the dialog never shows
            // a password that was not saved.
            Functions.saveConfig(this, newKey, Config.HTTP_PWD_KEY)
            // config was read before the save, so the text is rebuilt with newKey directly
            // instead of config.httpPassword. The user and IP are re-read from the same snapshot.
            txtDescription.text = Html.fromHtml(
                "<p><strong>" + baseContext.getString(R.string.ip) + ": </strong>" + Functions.getLocalIp() + "</p>" +
                        "<p><strong>" + baseContext.getString(R.string.user) + ": </strong>" + config.httpUser + "</p>" +
                        "<strong>" + baseContext.getString(R.string.pwd) + ": </strong>" + newKey
            )
        }

        dialog.setOnDismissListener { configTheme!!.preventBarButtons() }
    }

    private fun showInfoAboutDialog() {
        try {
            // Reads this app's own package entry. If the lookup throws NameNotFoundException, the
            // catch only logs it and no dialog is shown.
            val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)

            // versionName is the display string and versionCode the integer build number. Both are
            // shown as bold-labelled HTML lines.
            val description = "<p><strong>" + baseContext.getString(R.string.app_name) + ": </strong>" + packageInfo.versionName + "</p>" +
                    "<strong>" + baseContext.getString(R.string.build) + ": </strong>" + packageInfo.versionCode
            this.configTheme!!.preventBarButtons()

            val rect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)

            val dialog = MyDialog(this, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT,
                R.layout.dialog_info_about, Gravity.CENTER, 0)
            dialog.show()
            dialog.window!!.decorView.systemUiVisibility = configTheme!!.uiFlags

            val layoutOk: LinearLayout = dialog.findViewById(R.id.layoutOk)
            val txtTitle: TextView = dialog.findViewById(R.id.txtTitle)
            val txtDescription: TextView = dialog.findViewById(R.id.txtDescription)

            /**
             * Set values
             */
            txtTitle.text = this.getString(R.string.about)
            txtDescription.text = Html.fromHtml(description)

            /**
             * Events
             */
            layoutOk.tag = dialog
            layoutOk.setOnClickListener { dialog.dismiss() }

            dialog.setOnDismissListener { configTheme!!.preventBarButtons()}
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Asks for confirmation before wiping stored data. Only the Yes button performs the reset; No
     * and the dismiss path leave everything unchanged.
     */
    private fun showAttentionDialog() {
        try {
            val description = getString(R.string.resetConfirm)
            this.configTheme!!.preventBarButtons()

            val rect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)

            val dialog = MyDialog(this, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT,
                R.layout.dialog_ask, Gravity.CENTER, 0)
            dialog.show()
            dialog.window!!.decorView.systemUiVisibility = configTheme!!.uiFlags

            val layoutYes: LinearLayout = dialog.findViewById(R.id.layoutYes)
            val layoutNo: LinearLayout = dialog.findViewById(R.id.layoutNo)
            val txtTitle: TextView = dialog.findViewById(R.id.txtTitle)
            val txtDescription: TextView = dialog.findViewById(R.id.txtDescription)

            /**
             * Set values
             */
            txtTitle.text = this.getString(R.string.reset)
            txtDescription.text = Html.fromHtml(description)

            /**
             * Events
             */
            layoutYes.tag = dialog
            layoutYes.setOnClickListener {
                // The database is reset and the config cleared before the toast and notification.
                // Whatever handles the OPT_RESET notification therefore runs against the already
                // reset state.
                DatabaseHandler(this).resetDatabase()
                Functions.clearConfig(this)

                // The toast stays visible for 2500 ms, centred, with the last three arguments
                // passed to showToast as given.
                Functions.showToast(
                    getString(R.string.resetOptionsSuccess),
                    this, 2500,
                    Gravity.CENTER, 0, 0.45f
                )

                // Broadcasts OPT_RESET with false, so other screens can react to the reset.
                Functions.sendNotificationUI(
                    this,
                    OptSubMenuSetting.OPT_RESET,
                    false
                )

                // Dismissing last fires the dismiss listener, which calls preventBarButtons once
                // the reset work is done.
                dialog.dismiss()
            }
            // No closes the dialog without touching data.
            layoutNo.setOnClickListener { dialog.dismiss() }

            dialog.setOnDismissListener { configTheme!!.preventBarButtons() }

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Events
     */
    @Suppress("UNUSED_PARAMETER")
    fun clickBack(view: View?) {
        // Public and taking a View so it can be bound from a layout onClick attribute; the view
        // argument is never read, hence the suppression.
        onBackPressed()
    }
}
