/*
 * Helper functions for the app's screens, covering fonts and theme attributes, preference writes,
 * locale switching, progress and toast dialogs, price formatting, view sizing, keyboard hiding,
 * logo storage, local IP lookup, JSON-to-model mapping and a numeric PIN keypad. The toast keeps
 * its state across calls in three companion fields: the running MyRunnable, the visible MyDialog
 * and a close flag, all read and reset by its listeners. The PIN flow runs showKeyboardDialog,
 * then numericButtonPress on each digit, which fills the dots and on a match opens the next dialog
 * or the settings screen. Changing the password passes the typed value from NEW_PASSWORD to
 * CONFIRM_NEW_PASSWORD through TEMP_PASSWORD_KEY in the default shared preferences.
 */
package pt.alverix.etprice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Html
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Enumeration
import java.util.Locale

import org.json.JSONObject

import pt.alverix.etprice.Activities.ActivitySettings
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.ConfigTheme
import pt.alverix.etprice.Objects.CustomTypefaceSpan
import pt.alverix.etprice.Objects.Family
import pt.alverix.etprice.Objects.MyActivity
import pt.alverix.etprice.Objects.MyApplication
import pt.alverix.etprice.Objects.MyDialog
import pt.alverix.etprice.Objects.MyRunnable
import pt.alverix.etprice.Objects.OptSubMenuSetting
import pt.alverix.etprice.Objects.Product
import pt.alverix.etprice.Objects.Settings
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_CODE
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_CURRENCY
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_CURRENCY_DEC_PLACES
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_CURRENCY_DEC_SEPARATOR
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_CURRENT_PRICE
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_HIGHLIGHT
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_IMAGE
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_NAME
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_ORDER
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_PRODUCTS
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_PROMO_PRICE
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_STOCK
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_UNAVAILABLE
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_UNIT
import pt.alverix.etprice.Objects.WebServer.Companion.TAG_VAT_RATE

/**
 * Every member sits in the companion object, so callers use Functions.name without making an
 * instance.
 */
class Functions {

    companion object {
        /**
         * Mode codes for showKeyboardDialog; the same code is handed to numericButtonPress to
         * decide what a matching entry does.
         */
        val OLD_PASSWORD = 0
        val NEW_PASSWORD = 1
        val CONFIRM_NEW_PASSWORD = 2
        val ACCESS_CONFIG = 3
        /**
         * Runnable that builds the current toast; showToast replaces it on each call and the
         * killMe branch sets it back to null.
         */
        private var myRunnable : MyRunnable? = null
        /**
         * Toast dialog on screen, or null; showToast's posted runnable checks it to decide whether
         * to close a toast or open a new one.
         */
        private var dialogToast : MyDialog? = null
        /**
         * Read by the toast's show and dismiss listeners, which close the dialog while it is true
         * and then reset it to false.
         */
        private var closeDialogToast = false


        /**
         * Loads fonts/<fontFamily>.ttf from the assets, for example "Roboto" gives
         * fonts/Roboto.ttf. A null name, or a load that throws because the asset is missing, falls
         * back to Montserrat-Light.
         */
        fun getFontApp(context: Context, fontFamily: String?): Typeface {
            return try {
                if (fontFamily == null) {
                    Typeface.createFromAsset(context.assets, "fonts/Montserrat-Light.ttf")
                } else {
                    Typeface.createFromAsset(context.assets, "fonts/$fontFamily.ttf")
                }
            } catch (e: Exception) {
                Typeface.createFromAsset(context.assets, "fonts/Montserrat-Light.ttf")
            }
        }

        /**
         * Resolves a theme attribute to the resource it points at; resourceId is 0 when the
         * attribute is not set or holds a plain value rather than a reference.
         */
        fun getImgByAttr(activity: Activity, id: Int) : Int {
            val typedValue = TypedValue()
            activity.theme.resolveAttribute(id, typedValue, true)
            return typedValue.resourceId
        }

        /**
         * Same lookup as getImgByAttr, then reads the resolved resource as a colour int, so the
         * attribute must point at a colour resource.
         */
        fun getColorByAttr(activity: Activity, id: Int) : Int {
            val typedValue = TypedValue()
            activity.theme.resolveAttribute(id, typedValue, true)
            return ContextCompat.getColor(activity, typedValue.resourceId)
        }

        /**
         * Picks the put call from the runtime type of value; any other type, null included, writes
         * nothing.
         */
        fun saveConfig(context: Context?, value: Any?, key: String?) {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            if (value is Int) editor.putInt(key, value).apply()
            if (value is String) editor.putString(key, value).apply()
            if (value is Boolean) editor.putBoolean(key, value).apply()
            editor.commit()
        }

        /**
         * On API 17 and later the locale goes into a new configuration context, and the caller
         * must use the returned context for it to take effect. Older versions change the resources
         * in place and return the same context. A null language throws at the !!.
         */
        fun changeLanguage(context: Context, language: String?) : Context {
            var r = context
            val resources = context.resources
            val configuration = resources.configuration
            val locale = Locale(language!!)

            when {
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N -> {
                    // The configuration object belongs to the passed resources and is changed in
                    // place before the new context is built from it.
                    configuration.setLocale(locale)
                    val localeList = LocaleList(locale)
                    // Also makes this locale the process-wide default list, so later
                    // Locale-dependent formatting follows it.
                    LocaleList.setDefault(localeList)
                    configuration.locales = localeList
                    r = context.createConfigurationContext(configuration)
                }
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 -> {
                    configuration.setLocale(locale)
                    r = context.createConfigurationContext(configuration)

                }
                else -> {
                    configuration.locale = locale
                    resources.updateConfiguration(configuration, resources.displayMetrics)
                }
            }
            return r
        }

        /**
         * Drops the alpha channel and keeps two uppercase hex digits per channel, so 0xFF3366CC
         * becomes "#3366CC".
         */
        fun colorToHex(color: Int): String = String.format(Locale.getDefault(), "#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color)).uppercase(
            Locale.ROOT
        )

        /**
         * Shows a non-cancelable, untitled progress dialog with a transparent background and
         * returns it; the caller must dismiss it. preventBarButtons runs before showing and again
         * on dismiss, so the activity's bar setup is applied again once the dialog's window is
         * gone.
         */
        fun showProgress(activity: Activity): AlertDialog {
            val configTheme = ConfigTheme(activity)
            fun preventButtons() {
                configTheme.preventBarButtons()
            }
            preventButtons()
            val builder = AlertDialog.Builder(activity)
            val dialog = builder.create()
            dialog.setCancelable(false)
            val inflater = activity.layoutInflater
            // The window exists once create() has run, so the !! holds here.
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            val dialogView = inflater.inflate(R.layout.alert_dialog_progress, null)
            dialog.setView(dialogView)
            // Window features must be requested before show(), which is why this comes before the
            // show call below.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Gives the dialog's own window the same system UI flags that ConfigTheme uses for the
            // activity.
            dialog.window!!.decorView.systemUiVisibility = configTheme.uiFlags
            dialog.setOnDismissListener {
                preventButtons()
            }
            dialog.show()
            return dialog
        }

        /**
         * Same dialog as the one-argument overload, but it closes itself after delay milliseconds.
         * It must be called on a thread with a Looper, usually the main one, or myLooper()!!
         * throws.
         */
        fun showProgress(activity: Activity, delay: Long): AlertDialog {
            val configTheme = ConfigTheme(activity)
            fun preventButtons() {
                configTheme.preventBarButtons()
            }
            preventButtons()
            val builder = AlertDialog.Builder(activity)
            val dialog = builder.create()
            dialog.setCancelable(false)
            val inflater = activity.layoutInflater
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            val dialogView = inflater.inflate(R.layout.alert_dialog_progress, null)
            dialog.setView(dialogView)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.decorView.systemUiVisibility = configTheme.uiFlags
            dialog.setOnDismissListener {
                preventButtons()
            }
            dialog.show()
            // The dismiss is routed through runOnUiThread, so it runs on the UI thread even when
            // the Handler's looper is another one.
            Handler(Looper.myLooper()!!).postDelayed({ activity.runOnUiThread { dialog.dismiss() }} , delay)
            return dialog
        }

        /**
         * Shows a progress dialog, then on a new thread asks the activities held in
         * arrActivityInMemory to refresh themselves with opt. It closes the dialog afterwards and
         * finishes the source activity when closeOnFinish is true. The list must not be empty,
         * since entry 0 is read first.
         */
        fun sendNotificationUI(activitySource: Activity, opt: Int, closeOnFinish: Boolean) {
            val dialog = showProgress(activitySource)
            val application = activitySource.application as MyApplication
            val activityTop = application.arrActivityInMemory!![0]
            Thread {
                for (activity in application.arrActivityInMemory!!) {
                    // Matching is by class, so every activity of the same class as entry 0 is
                    // skipped, entry 0 among them, and not only that one instance.
                    if (activity::class.java != activityTop::class.java) {
                        (activity as MyActivity).onUpdateUI(opt)
                    }
                }
                dialog.dismiss()
                if (closeOnFinish) activitySource.finish()
            }.start()
        }

        /**
         * Builds a DecimalFormat pattern with one zero per decimal place and uses the configured
         * separator. With 2 places and "," the pattern is "0.00" and 1234.5 gives "1234,50". With
         * 0 places the pattern is "0" and the value is rounded half-even, so 2.5 gives "2".
         */
        fun getValueFormatted(value: Double, settings: Settings): String {
            var pattern = "0"
            if (settings.currencyDecPlaces != 0) {
                pattern += "."
                for (i in 0 until (settings.currencyDecPlaces)) {
                    pattern += "0"
                }
            }
            val symbols = DecimalFormatSymbols(Locale.getDefault())
            // The grouping separator is set to the other of comma and dot. The pattern has no
            // grouping, so the integer digits come out ungrouped.
            val groupingSeparator = if (settings.currencyDecSeparator != ",") ',' else '.'
            symbols.decimalSeparator = settings.currencyDecSeparator[0]
            symbols.groupingSeparator = groupingSeparator
            val df = DecimalFormat(pattern, symbols)
            return df.format(value)
        }

        /**
         * Splits the text at the first occurrence of split and styles the part before it with
         * fontBig and sizeBig, and the rest, split included, with fontSmall and sizeSmall. For
         * "12.99" with useComma and split "," the text is "12,99", index is 2, "12" is big and
         * ",99" is small.
         */
        fun formatTextMultiFontSize(value: String, sizeBig: Float, sizeSmall: Float, fontBig: Typeface?,
                                    fontSmall: Typeface?, split: String?, useComma: Boolean): SpannableString {
            val strFormat: String = if (useComma) {
                // Every dot becomes a comma before the search, so split has to match the converted
                // text.
                value.replace(".", ",")
            } else {
                value
            }
            // When split is absent the index is -1 and the setSpan calls below throw
            // IndexOutOfBoundsException; a null split or font throws at the !!.
            val index = strFormat.indexOf(split!!)
            val wordSpannable = SpannableString(strFormat)
            wordSpannable.setSpan(CustomTypefaceSpan("", fontBig!!), 0, index, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            wordSpannable.setSpan(CustomTypefaceSpan("", fontSmall!!), index, strFormat.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            wordSpannable.setSpan(RelativeSizeSpan(sizeBig), 0, index, 0)
            wordSpannable.setSpan(RelativeSizeSpan(sizeSmall), index, strFormat.length, 0)
            return wordSpannable
        }

        private fun getSizeInPixelByDimen(context: Context, dimen: Int): Int {
            return context.resources.getDimensionPixelSize(dimen)
        }

        /**
         * Takes a percentage of a dimension in pixels with integer maths, so 50 percent of 45 px
         * gives 22, the fraction being cut off.
         */
        fun getSizeByDimenInPixel(context: Context, percentage: Int, dimen: Int): Int {
            return getSizeInPixelByDimen(context, dimen) * percentage / 100
        }

        /**
         * Applies a percentage of a dimension according to the view's type. Text views get a pixel
         * text size, the three layout types get a width, ImageView gets a square and any other
         * view a height. The order of the cases matters: Chronometer and EditText are TextViews
         * and must be matched before it. Any exception, for example from null layout params before
         * the view is attached, is logged and ignored.
         */
        fun applySize(context: Context, percentage: Int, view: View?, dimen: Int) {
            if (view == null) {
                return
            }
            try {
                val pixel = getSizeByDimenInPixel(context, percentage, dimen)
                when (view) {
                    is Chronometer -> view.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixel.toFloat())
                    is ConstraintLayout -> {
                        // The params are assigned back to the view so it lays itself out again
                        // with the new width.
                        view.layoutParams.apply {
                            width = pixel
                            view.layoutParams = this
                        }
                    }
                    is RelativeLayout -> {
                        view.layoutParams.apply {
                            width = pixel
                            view.layoutParams = this
                        }
                    }
                    is LinearLayout -> {
                        view.layoutParams.apply {
                            width = pixel
                            view.layoutParams = this
                        }
                    }
                    is ImageView -> {
                        // Width and height are both set, so the image always comes out square at
                        // the computed size.
                        view.layoutParams.apply {
                            width = pixel
                            height = pixel
                            view.layoutParams = this
                        }
                    }
                    is EditText -> view.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixel.toFloat())
                    is TextView -> view.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixel.toFloat())
                    else -> {
                        // Views of any other type change only their height and keep their width.
                        view.layoutParams.apply {
                            height = pixel
                            view.layoutParams = this
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d("Error", "applySize single <<<< $e >>>>>>")
            }
        }

        /**
         * Walks the view tree from view and gives each view that is not an EditText, Button or
         * ImageButton a touch listener that hides the soft keyboard. Those three types keep their
         * own touch handling. The listener replaces any touch listener the view had before.
         */
        fun hideKeyboardTouchOutSide(view: View, activity: Activity) {
            // Set up touch listener for non-text box views to hide keyboard.
            if (view !is EditText && view !is Button && view !is ImageButton) {
                view.setOnTouchListener { _, _ ->
                    ConfigTheme(activity).preventBarButtons()
                    hideSoftKeyboard(activity, view)
                    // Returning false leaves the touch unconsumed, so the view's normal click and
                    // scroll handling still runs.
                    false
                }
            }
            // If a layout container, iterate over children and seed recursion.
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val innerView: View = view.getChildAt(i)
                    hideKeyboardTouchOutSide(innerView, activity)
                }
            }
        }

        fun hideSoftKeyboard(activity: Activity, v: View) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the window token of the given view, so the view must be attached to a window;
            // flag 0 means no extra hide conditions.
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }

        /**
         * Writes the logo to the app's private file Config.LOGO_FILENAME, replacing its contents,
         * then tells the other activities with OPT_LOGO. A failure to open the file propagates,
         * while write errors are only printed. The PNG quality argument is ignored, since PNG is
         * lossless.
         */
        fun saveImageAsBitmap(activity: Activity, bmp: Bitmap?) {
            val fos = activity.openFileOutput(Config.LOGO_FILENAME, Context.MODE_PRIVATE)
            try {
                // No bitmap leaves the file empty, which clears the logo.
                if (bmp == null){
                    fos.write(ByteArray(0))
                } else
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                // Other open activities reload the logo through their onUpdateUI handlers.
                sendNotificationUI(activity, OptSubMenuSetting.OPT_LOGO, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            fos.close()
        }

        /**
         * Uses ImageDecoder from API 29 on and the older MediaStore call before it; both throw
         * IOException when the URI cannot be read.
         */
        fun loadImageAsBitmap(activity: Activity, uri: Uri): Bitmap {
            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val source = ImageDecoder.createSource(activity.contentResolver, uri)
                ImageDecoder.decodeBitmap(source)
            } else {
                MediaStore.Images.Media.getBitmap(activity.contentResolver, uri)
            }
        }

        /**
         * Reads a file from the app's files directory. decodeFile returns null when the file is
         * missing or does not decode, so a logo cleared by saveImageAsBitmap(null) reads back as
         * null.
         */
        fun getBitmapByFilename(activity: Activity, name: String): Bitmap? {
            return BitmapFactory.decodeFile(File(activity.filesDir, name).path)
        }

        /**
         * Returns the first non-loopback IPv4 address found, in the order the interfaces and
         * addresses are listed; it returns "" when none exists or the lookup throws
         * SocketException.
         */
        fun getLocalIp(): String {
            var ip = ""
            try {
                val enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces()
                while (enumNetworkInterfaces.hasMoreElements()) {
                    val networkInterface = enumNetworkInterfaces.nextElement()
                    val addressInfos: Enumeration<InetAddress> = networkInterface.inetAddresses
                    while (addressInfos.hasMoreElements()) {
                        val address: InetAddress = addressInfos.nextElement()
                        if (!address.isLoopbackAddress && address is Inet4Address) {
                            ip = address.hostAddress
                            return ip
                        }
                    }
                }
            } catch (_: SocketException) {
            }
            return ip
        }

        /**
         * MD5 of the current time in milliseconds written in decimal, as 32 lowercase hex chars;
         * two calls within the same millisecond return the same value.
         */
        fun getHash(): String {
            return md5("" + System.currentTimeMillis())
        }

        /**
         * Turns the 16-byte digest into 32 hex chars and returns "" if MD5 is not available.
         * toByteArray encodes the input as UTF-8.
         */
        private fun md5(s: String): String {
            try {
                // Create MD5 Hash
                val digest = MessageDigest
                    .getInstance("MD5")
                digest.update(s.toByteArray())
                val messageDigest = digest.digest()
                // Create Hex String
                val hexString = StringBuilder()
                for (aMessageDigest in messageDigest) {
                    // The 0xFF mask stops sign extension, so byte -1 gives "ff" and not
                    // "ffffffff".
                    var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                    // Pads single digits so every byte takes two chars, for example 0x0A gives
                    // "0a".
                    while (h.length < 2) h = "0$h"
                    hexString.append(h)
                }
                return hexString.toString()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            return ""
        }

        fun isTablet(context: Context): Boolean {
            // Counts a device as a tablet when its screen size bucket is large or xlarge; normal
            // and small screens return false.
            val xlarge = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
            val large = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
            return xlarge || large
        }

        /**
         * A path containing "/system/fonts" is loaded from the file system, and anything else from
         * assets/fonts. Unlike getFontApp, font must include its extension here, for example
         * "Montserrat-Light.ttf".
         */
        fun getTypeface(context: Context, font: String): Typeface {
            return if (font.contains("/system/fonts")) {
                Typeface.createFromFile(font)
            } else Typeface.createFromAsset(context.assets, "fonts/$font")
        }

        /**
         * Missing keys take the opt defaults: "" for text, 0 for order and false for the flags.
         * products is always a new list and stays empty when the key is absent.
         */
        fun jsonObjectToFamily(json: JSONObject) : Family {
            val obj = Family()
            obj.code = json.optString(TAG_CODE)
            obj.name = json.optString(TAG_NAME)
            obj.order = json.optInt(TAG_ORDER)
            obj.unavailable = json.optBoolean(TAG_UNAVAILABLE)
            obj.highlight = json.optBoolean(TAG_HIGHLIGHT)
            obj.products = ArrayList()
            if (json.has(TAG_PRODUCTS)) {
                val jArray = json.optJSONArray(TAG_PRODUCTS)
                // looping through all products of the family
                for (i in 0 until jArray!!.length()) {
                    obj.products!!.add(jsonObjectToProduct(jArray.get(i) as JSONObject))
                }
            }
            return obj
        }

        fun jsonObjectToProduct(json: JSONObject) : Product {
            val obj = Product()
            obj.code = json.optString(TAG_CODE)
            obj.name = json.optString(TAG_NAME)
            obj.unit = json.optString(TAG_UNIT)
            obj.image = json.optString(TAG_IMAGE)
            // optDouble returns NaN for a missing or non-numeric key, so an absent price shows up
            // as NaN, not 0.
            obj.currentPrice = json.optDouble(TAG_CURRENT_PRICE)
            obj.promoPrice = json.optDouble(TAG_PROMO_PRICE)
            obj.vatRate = json.optDouble(TAG_VAT_RATE)
            obj.stock = json.optInt(TAG_STOCK)
            obj.order = json.optInt(TAG_ORDER)
            obj.unavailable = json.optBoolean(TAG_UNAVAILABLE)
            return obj
        }

        /**
         * Copies the currency name, decimal places and decimal separator that getValueFormatted
         * uses; missing keys give "" and 0.
         */
        fun jsonObjectToSettings(json: JSONObject) : Settings {
            val obj = Settings()
            obj.currency = json.optString(TAG_CURRENCY)
            obj.currencyDecPlaces = json.optInt(TAG_CURRENCY_DEC_PLACES)
            obj.currencyDecSeparator = json.optString(TAG_CURRENCY_DEC_SEPARATOR)
            return obj
        }

        /**
         * Config is read before the clear, so the HTTP user and password it holds survive the
         * wipe. Every other default preference is removed, and only those two are written back.
         */
        fun clearConfig(context: Context?) {
            val config = Config(context!!)
            val editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.clear().commit()
            saveConfig(context, config.httpUser, Config.HTTP_USER_KEY)
            saveConfig(context, config.httpPassword, Config.HTTP_PWD_KEY)
        }

        /**
         * Shows text, parsed as HTML, in a MyDialog that takes percWidth of the visible window
         * width, for example 0.5 of 1080 px gives 540. If a toast is already on screen, the call
         * closes it and shows nothing. With delayMillis above 0 the dialog can be cancelled and is
         * closed again after that delay. With 0 it cannot be cancelled and stays until a later
         * call closes it. Dismissing calls activity.dataProcessed().
         */
        fun showToast(text: String, activity: MyActivity?, delayMillis : Int, gravity : Int, marginRight: Int, percWidth: Float) {
            val configTheme = ConfigTheme(activity!!)
            fun preventButtons() {
                configTheme.preventBarButtons()
            }
            preventButtons()
            // Handler() binds to the calling thread's looper, so this must be called on a thread
            // with one, usually the main thread.
            val handler = Handler()
            fun runOnUi() {
                myRunnable = object : MyRunnable() {
                    override fun run() {
                        // When this runnable runs with killMe set, it closes any open toast and
                        // resets the shared toast state instead of building a dialog.
                        if (killMe) {
                            dialogToast?.dismiss()
                            handler.removeCallbacks(myRunnable!!)
                            myRunnable = null
                            dialogToast = null
                            closeDialogToast = false
                            return
                        }
                        val rectangle = Rect()
                        val window = activity.window
                        window.decorView.getWindowVisibleDisplayFrame(rectangle)
                        val size = (rectangle.width() * percWidth).toInt()
                        val dialogRead = MyDialog(activity, size, ViewGroup.LayoutParams.WRAP_CONTENT, R.layout.dialog_toast, gravity, marginRight)
                        dialogToast = dialogRead
                        // Only toasts that close on a timer can be cancelled by touch or back; a
                        // zero-delay toast has to be closed by code.
                        dialogRead.setCancelable(delayMillis > 0)
                        dialogRead.setOnShowListener { dialog ->
                            preventButtons()
                            // A close asked for before the dialog finished showing is carried out
                            // here, once it is on screen.
                            if (closeDialogToast) {
                                dialog.dismiss()
                                closeDialogToast = false
                                dialogToast = null
                            }
                        }
                        dialogRead.show()
                        dialogRead.window!!.decorView.systemUiVisibility = configTheme.uiFlags
                        dialogRead.setOnDismissListener {
                            if (closeDialogToast) dialogToast?.dismiss()
                            activity.dataProcessed()
                            // Marks the current runnable as finished, so running it again takes
                            // the cleanup branch.
                            myRunnable!!.killMe = true
                            preventButtons()
                            closeDialogToast = false
                        }
                        val txtInfo: TextView = dialogRead.findViewById(R.id.txtInfo)
                        txtInfo.text = Html.fromHtml(text)
                    }
                }
                // The dialog is not built for an activity that is already finishing.
                if (!activity.isFinishing) activity.runOnUiThread(myRunnable)
            }
            handler.post(object : Runnable {
                // Set once this call has shown its toast, so its delayed run only closes.
                var shown = false
                override fun run() {
                    // A toast already on screen, or this call's own delayed second run, only
                    // closes the dialog; otherwise the toast is built and shown.
                    if (dialogToast != null || shown) {
                       dialogToast?.dismiss()
                        dialogToast = null
                        return
                    } else {
                        runOnUi()
                        shown = true
                    }
                    // Posts itself again only after the first show; the second run takes the close
                    // branch above.
                    if (delayMillis > 0) handler.postDelayed(this, delayMillis.toLong())
                }
            })
        }
        /**
         * Opens the PIN keypad in the mode given by code. ACCESS_CONFIG and OLD_PASSWORD check the
         * input on each keypress and hide the confirm button. NEW_PASSWORD stores the entry as a
         * temporary password and opens CONFIRM_NEW_PASSWORD, which saves it only when the second
         * entry matches. fillPasswordDots indexes the six dot views up to passwordMaxInput, so
         * that value must be at most 6.
         */
        fun showKeyboardDialog(code: Int, configTheme: ConfigTheme, activity: Activity) {
            var config = Config(activity)
            configTheme.preventBarButtons()
            val rectangle = Rect()
            val window = activity.window
            window.decorView.getWindowVisibleDisplayFrame(rectangle)
            val dialog = MyDialog(activity, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, R.layout.dialog_keyboard, Gravity.CENTER, 0)
            dialog.show()
            dialog.window!!.decorView.systemUiVisibility = configTheme.uiFlags
            val btn0: Button? = dialog.findViewById(R.id.btn0)
            val btn1: Button? = dialog.findViewById(R.id.btn1)
            val btn2: Button? = dialog.findViewById(R.id.btn2)
            val btn3: Button? = dialog.findViewById(R.id.btn3)
            val btn4: Button? = dialog.findViewById(R.id.btn4)
            val btn5: Button? = dialog.findViewById(R.id.btn5)
            val btn6: Button? = dialog.findViewById(R.id.btn6)
            val btn7: Button? = dialog.findViewById(R.id.btn7)
            val btn8: Button? = dialog.findViewById(R.id.btn8)
            val btn9: Button? = dialog.findViewById(R.id.btn9)
            val btnBackSpace: LinearLayout = dialog.findViewById(R.id.btnbackspace)
            val btnConfirm: LinearLayout = dialog.findViewById(R.id.btnConfirm)
            val edtValue: EditText? = dialog.findViewById(R.id.edtValue)
            val txtTitle: TextView = dialog.findViewById(R.id.txtInsertTitle)
            // Caps the typed length at passwordMaxInput, matching the limit numericButtonPress
            // enforces.
            edtValue!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(config.passwordMaxInput))
            val arrInput = ArrayList<LinearLayout>()
            arrInput.add(dialog.findViewById(R.id.input1))
            arrInput.add(dialog.findViewById(R.id.input2))
            arrInput.add(dialog.findViewById(R.id.input3))
            arrInput.add(dialog.findViewById(R.id.input4))
            arrInput.add(dialog.findViewById(R.id.input5))
            arrInput.add(dialog.findViewById(R.id.input6))
            if (code == ACCESS_CONFIG || code == OLD_PASSWORD) {
                // Copies the current password into the temporary key before checking starts.
                saveConfig(activity, config.password, Config.TEMP_PASSWORD_KEY)
                txtTitle.text = activity.getString(R.string.insertPassword)
                btnConfirm.visibility = View.INVISIBLE

            } else if (code == NEW_PASSWORD) {
                txtTitle.text = activity.getString(R.string.insertNewPassword)
                btnConfirm.setOnClickListener {
                    saveConfig(activity, edtValue.text.toString(), Config.TEMP_PASSWORD_KEY)
                    dialog.dismiss()
                    // reload so the temporary password just saved is seen
                    config = Config(activity)
                    // When tempPassword reads back empty, the typed value goes straight to
                    // PASSWORD_KEY without a confirm step; otherwise the confirm dialog opens.
                    if (config.tempPassword.isEmpty()) {
                        saveConfig(activity, edtValue.text.toString(), Config.PASSWORD_KEY)
                    } else showKeyboardDialog(CONFIRM_NEW_PASSWORD, configTheme, activity)
                }
            } else if (code == CONFIRM_NEW_PASSWORD) {
                txtTitle.text = activity.getString(R.string.confirmPassword)
                btnConfirm.setOnClickListener {
                    // config was built after NEW_PASSWORD saved the temporary value, so this
                    // compares the second entry with the first; a mismatch clears the entry for
                    // another try.
                    if (config.tempPassword == edtValue.text.toString()) {
                        dialog.dismiss()
                        saveConfig(activity, edtValue.text.toString(), Config.PASSWORD_KEY)
                    } else clearPasswordDots(arrInput, edtValue, config)
                }
            }
            // Each lambda captures the config variable itself, so after it is reassigned in the
            // NEW_PASSWORD handler, later presses use the new Config.
            btn0!!.setOnClickListener { numericButtonPress(btn0,edtValue,arrInput,dialog, config, code, activity, configTheme) }
            btn1!!.setOnClickListener { numericButtonPress(btn1,edtValue,arrInput,dialog, config, code, activity, configTheme) }
            btn2!!.setOnClickListener { numericButtonPress(btn2,edtValue,arrInput,dialog, config, code, activity, configTheme) }
            btn3!!.setOnClickListener { numericButtonPress(btn3, edtValue, arrInput, dialog, config, code, activity, configTheme) }
            btn4!!.setOnClickListener { numericButtonPress(btn4, edtValue, arrInput, dialog, config, code, activity, configTheme) }
            btn5!!.setOnClickListener { numericButtonPress(btn5, edtValue, arrInput, dialog, config, code, activity, configTheme) }
            btn6!!.setOnClickListener { numericButtonPress(btn6, edtValue, arrInput, dialog, config, code, activity, configTheme) }
            btn7!!.setOnClickListener { numericButtonPress(btn7, edtValue, arrInput, dialog, config, code, activity, configTheme) }
            btn8!!.setOnClickListener { numericButtonPress(btn8, edtValue, arrInput, dialog, config, code, activity, configTheme) }
            btn9!!.setOnClickListener { numericButtonPress(btn9, edtValue, arrInput, dialog, config, code, activity, configTheme) }
            btnBackSpace.setOnClickListener {
                if (edtValue.text.isNotEmpty()) {
                    // Drops the last digit and updates the dots to the shorter length.
                    edtValue.setText(edtValue.text.toString().substring(0, edtValue.text.length-1))
                    fillPasswordDots(arrInput, edtValue, config)
                }
            }
        }

        /**
         * Selects dot i while i is less than the typed length, so three digits with a limit of 6
         * light dots 0 to 2.
         */
        fun fillPasswordDots(arrInput: ArrayList<LinearLayout>, edt: EditText, config: Config) {
            for (i in 0 until config.passwordMaxInput) {
                arrInput[i].isSelected = i < edt.text.length
            }
        }
        /**
         * Appends the pressed digit unless the limit is reached. In OLD_PASSWORD and ACCESS_CONFIG
         * modes every press compares the entry with password and staffPassword, so a match is
         * accepted at once, a 4-digit password at the fourth digit even when the limit is 6.
         * Reaching the limit without a match clears the entry. Other modes only append, and their
         * confirm button decides.
         */
        fun numericButtonPress(btn: Button, edt: EditText, arrInput: ArrayList<LinearLayout>, dialog: MyDialog, config: Config, code: Int, activity: Activity, configTheme: ConfigTheme) {
            if (edt.text.length < config.passwordMaxInput) {
                edt.setText(edt.text.append(btn.text.toString()))
                fillPasswordDots(arrInput, edt, config)
                if (code == OLD_PASSWORD || code == ACCESS_CONFIG) {
                    if (edt.text.toString() == config.password || edt.text.toString() == config.staffPassword) {
                        if (code == OLD_PASSWORD) showKeyboardDialog(NEW_PASSWORD, configTheme, activity)
                        else if (code == ACCESS_CONFIG) activity.startActivity(Intent(activity, ActivitySettings::class.java))
                        // Closes the keypad after opening the next step: the new-password keypad
                        // for OLD_PASSWORD, or the settings screen for ACCESS_CONFIG.
                        dialog.dismiss()
                    } else if (edt.text.length == config.passwordMaxInput) clearPasswordDots(arrInput, edt, config)
                }
            }
        }

        /**
         * Empties the entry and deselects the first passwordMaxInput dots.
         */
        private fun clearPasswordDots(arrInput: ArrayList<LinearLayout>, edt: EditText, config: Config) {
            edt.text.clear()
            for(i in 0 until config.passwordMaxInput) {
                arrInput[i].isSelected = false
            }
        }

        fun isTv(activity: Activity): Boolean {
            // True on devices that report the leanback feature, which Android TV devices do.
            return activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        }
    }
}
