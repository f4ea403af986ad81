/*
 * Shows a grid for choosing the font and color of four text areas (family, product, header,
 * footer) and saves them on Confirm. The choosable fonts come from bundled assets and from
 * /system/fonts. Both the current Config values and that font list are handed to
 * AdapterGridViewFontOpt. Confirm reads each row back from the adapter, stores its font and color
 * under the row's own keys and sends a UI notification. Back finishes without saving.
 */
package pt.alverix.etprice.Activities

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.widget.GridView
import android.widget.LinearLayout

import java.io.File

import pt.alverix.etprice.Adapters.AdapterGridViewFontOpt
import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.Font
import pt.alverix.etprice.Objects.GridViewFontOpt
import pt.alverix.etprice.Objects.MyActivity
import pt.alverix.etprice.Objects.OptSubMenuSetting
import pt.alverix.etprice.R

class ActivityTextConfiguration : MyActivity() {
    private lateinit var gridTextConfiguration: GridView
    private lateinit var layoutBack: LinearLayout
    private lateinit var layoutConfirm: LinearLayout
    private lateinit var adapterGridViewFontOpt: AdapterGridViewFontOpt

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(configTheme!!.currentTheme)
        setContentView(R.layout.activity_text_configuration)
        initializeObjects()
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(Functions.changeLanguage(newBase!!, Config(newBase).language))
    }

    private fun initializeObjects() {
        gridTextConfiguration = findViewById(R.id.gridTextConfiguration)
        layoutBack = findViewById(R.id.layoutBack)
        layoutConfirm = findViewById(R.id.layoutConfirm)

        // Fonts are scanned first, because the adapter is built with the finished list.
        val fontData = fillFontData()
        val config = Config(this)
        // Each row pairs a font key and label with the current font, plus a color key with the
        // current color. Rows are added in the order family, product, header, footer.
        val list: List<GridViewFontOpt> = object : ArrayList<GridViewFontOpt>() {
            init {
                add(
                    GridViewFontOpt(
                        Config.FAMILY_FONT_KEY,
                        getString(R.string.family),
                        config.familyFont,
                        Config.FAMILY_COLOR_KEY,
                        config.familyColor
                    )
                )
                add(
                    GridViewFontOpt(
                        Config.PRODUCT_FONT_KEY,
                        getString(R.string.product),
                        config.productFont,
                        Config.PRODUCT_COLOR_KEY,
                        config.productColor
                    )
                )
                add(
                    GridViewFontOpt(
                        Config.HEADER_FONT_KEY,
                        getString(R.string.header),
                        config.headerFont,
                        Config.HEADER_COLOR_KEY,
                        config.headerColor
                    )
                )
                add(
                    GridViewFontOpt(
                        Config.FOOTER_FONT_KEY,
                        getString(R.string.footer),
                        config.footerFont,
                        Config.FOOTER_COLOR_KEY,
                        config.footerColor
                    )
                )
            }
        }
        adapterGridViewFontOpt = AdapterGridViewFontOpt(this, list, fontData)
        gridTextConfiguration.adapter = adapterGridViewFontOpt
        adapterGridViewFontOpt.notifyDataSetChanged()
        layoutBack.setOnClickListener { finish() }
        layoutConfirm.setOnClickListener {
            // Values are read from the adapter's allData rather than from list. Each row saves two
            // entries: fontPath under fontId and color under colorId.
            for (opt in adapterGridViewFontOpt.allData()) {
                Functions.saveConfig(
                    applicationContext,
                    opt.fontPath, opt.fontId
                )
                Functions.saveConfig(
                    applicationContext,
                    opt.color, opt.colorId
                )
            }
            // Confirm sends OPT_FONT_CONFIGURATION but leaves this screen open.
            Functions.sendNotificationUI(this, OptSubMenuSetting.OPT_FONT_CONFIGURATION, true)
        }
    }

    private fun fillFontData(): ArrayList<Font> {
        val data = ArrayList<Font>()

        // Bundled fonts are listed relative to "fonts/", tagged FROM_ASSETS and stored by bare file name.
        // For example "Open-Sans.ttf" is shown as "Open Sans".
        val fontAssets = resources.assets.list("fonts")
        for (fileName in fontAssets!!) {
            // Only the .ttf and .otf suffixes are stripped, so a file such as "Serif.woff" keeps
            // its extension in the display name. Every hyphen becomes a space.
            val font = (fileName).removeSuffix(".ttf").removeSuffix(".otf").replace('-', ' ')
            // assets.list returns bare names, so "fonts/" has to be prefixed again to open the
            // asset.
            val typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fileName)
            data.add(Font(font, fileName, Font.FROM_ASSETS, typeface))
        }

        // System fonts follow the bundled ones. They are tagged FROM_SYSTEM and stored by full path, so they
        // can be loaded from a file instead of from assets.
        val files = File("/system/fonts").listFiles()

        // The !! requires /system/fonts to be listable; a null listing throws here.
        for (file in files!!) {
            // nameWithoutExtension drops everything after the last dot. For example,
            // "/system/fonts/Noto-Sans.ttf" is shown as "Noto Sans" while its full path is stored.
            val font = file.nameWithoutExtension.replace('-', ' ')
            val newTypeFace = Typeface.createFromFile(file)
            data.add(Font(font, file.path, Font.FROM_SYSTEM, newTypeFace))
        }

        // Bundled fonts come first, followed by system fonts in listFiles order, which is not
        // guaranteed to be sorted.
        return data
    }
}
