/*
 * Lets the user edit the header and footer text, choose whether each one is shown, and pick or
 * remove a footer image. The views are filled from Config and from the stored logo file. Every
 * edit stays only in the views and in the bitmap field until Confirm writes them all and sends UI
 * notifications. Back finishes without saving, and Confirm does not close the screen.
 */
package pt.alverix.etprice.Activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.MyActivity
import pt.alverix.etprice.Objects.OptSubMenuSetting
import pt.alverix.etprice.R

class ActivityPublicity : MyActivity() {
    private lateinit var layoutMain: LinearLayout
    private lateinit var edtHeaderText: EditText
    private lateinit var edtFooterText: EditText
    private lateinit var imgFooter: ImageView
    private lateinit var layoutImg: LinearLayout
    private lateinit var layoutBack: LinearLayout
    private lateinit var layoutConfirm: LinearLayout
    private lateinit var txtImg: TextView
    private lateinit var chkHeader: CheckBox
    private lateinit var chkFooter: CheckBox
    /**
     * This is the image that Confirm will save. It is null when no image was stored, when loading
     * it failed, or when the user removed it.
     */
    private var bitmap: Bitmap? = null
    private lateinit var chooseImage: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the inflated layout picks up its
        // attributes.
        setTheme(configTheme!!.currentTheme)
        setContentView(R.layout.activity_publicity)
        initializeObjects()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with the language stored in Config, so strings resolved by this
        // activity follow that setting.
        super.attachBaseContext(Functions.changeLanguage(newBase!!, Config(newBase).language))
    }

    private fun initializeObjects() {
        val config = Config(this)
        layoutMain = findViewById(R.id.layoutMain)
        edtHeaderText = findViewById(R.id.edtHeaderText)
        edtFooterText = findViewById(R.id.edtHighlightedAreaText)
        imgFooter = findViewById(R.id.imgHighlightedArea)
        layoutImg = findViewById(R.id.layoutImgButton)
        layoutBack = findViewById(R.id.layoutBack)
        layoutConfirm = findViewById(R.id.layoutConfirm)
        txtImg = findViewById(R.id.textViewImg)
        chkHeader = findViewById(R.id.chkHeader)
        chkFooter = findViewById(R.id.chkFooter)


        // Registered during onCreate, because the Activity Result API requires registration before
        // the activity is started.
        chooseImage =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.data != null) {
                    bitmap = Functions.loadImageAsBitmap(this, result.data!!.data!!)
                    imgFooter.visibility = View.VISIBLE
                    imgFooter.setImageBitmap(bitmap)
                    txtImg.text = getString(R.string.removeImage)
                }
            }

        try {
            // If loading throws, the assignment never happens and bitmap stays null, so a later
            // Confirm saves null unless the user picks an image.
            bitmap = Functions.getBitmapByFilename(this, Config.LOGO_FILENAME)
            if (bitmap != null) {
                imgFooter.visibility = View.VISIBLE
                imgFooter.setImageBitmap(bitmap)
                txtImg.text = getString(R.string.removeImage)
            } else {
                imgFooter.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Without a stored logo the image area keeps its default state
        }

        layoutImg.setOnClickListener {
            // The image's visibility is the toggle state: visible means there is an image to
            // remove, and hidden means the button opens the picker.
            if (imgFooter.visibility == View.VISIBLE) {
                // Clearing the field only changes what Confirm later saves; nothing is written at
                // this point.
                bitmap = null
                imgFooter.visibility = View.GONE
                imgFooter.setImageBitmap(null)
                txtImg.text = getString(R.string.searchImage)
            } else {
                val photoPickerIntent = Intent(Intent.ACTION_PICK)
                photoPickerIntent.type = "image/*"
                chooseImage.launch(photoPickerIntent)
            }
        }

        chkHeader.isChecked = config.showHeader
        chkFooter.isChecked = config.showFooter
        edtHeaderText.setText(config.headerText)
        edtFooterText.setText(config.footerText)
        Functions.hideKeyboardTouchOutSide(layoutMain, this)
        layoutBack.setOnClickListener {
            finish()
        }

        // Footer text, image, header text and both check states are written in this order, then
        // notifications are sent for OPT_HEADER and OPT_PUBLICITY.
        layoutConfirm.setOnClickListener {
            Functions.saveConfig(applicationContext, edtFooterText.text.toString(), Config.FOOTER_TEXT_KEY)
            Functions.saveImageAsBitmap(this, bitmap)
            Functions.saveConfig(applicationContext, edtHeaderText.text.toString(), Config.HEADER_TEXT_KEY)
            Functions.saveConfig(applicationContext, chkHeader.isChecked, Config.SHOW_HEADER_KEY)
            Functions.saveConfig(applicationContext, chkFooter.isChecked, Config.SHOW_FOOTER_KEY)
            Functions.sendNotificationUI(this, OptSubMenuSetting.OPT_HEADER, true)
            Functions.sendNotificationUI(this, OptSubMenuSetting.OPT_PUBLICITY, true)
        }
    }

}
