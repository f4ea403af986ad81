/*
 * Shows a price board of product families and products read from the local database, laid out in a
 * FlexboxLayout inside a horizontal scroller on tablets or a vertical one on phones.
 * initializeObjects styles the frame, background, header, footer and settings button from Config
 * at creation. onResume then waits for a layout pass to learn the scroller width, derives
 * itemWidth from it and starts loadFamiliesFromDb once. That loader reads cursors on a worker
 * thread and posts every view change to the UI thread in order. The public update and delete
 * methods patch single views found by their tag, while a main-looper Handler drives optional
 * auto-scrolling one item at a time.
 */
package pt.alverix.etprice.Activities

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources

import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.imageview.ShapeableImageView

import java.io.IOException

import kotlin.math.roundToInt

import org.json.JSONException

import pt.alverix.etprice.Databases.DatabaseHandler
import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.Family
import pt.alverix.etprice.Objects.MyActivity
import pt.alverix.etprice.Objects.OptSubMenuSetting
import pt.alverix.etprice.Objects.Product
import pt.alverix.etprice.Objects.Settings
import pt.alverix.etprice.Objects.WebServer
import pt.alverix.etprice.R

class ActivityMain : MyActivity() {
    /**
     * Set by onUpdateUI; the next onResume then calls recreate(), and the new instance starts with
     * this flag false again.
     */
    private var toRecreate: Boolean = false
    private var isTablet: Boolean = true

    private lateinit var config: Config

    /**
     * Width in pixels of one family or product view: the scroller width divided by
     * config.numColumn, e.g. 1200 px over 4 columns gives 300. It is also the step used by
     * auto-scrolling.
     */
    private var itemWidth: Int = 0
    private lateinit var db: DatabaseHandler
    /**
     * Assigned by the loader thread before any product view is posted; fillProductData reads it
     * for price formatting and the currency symbol.
     */
    private lateinit var settings: Settings
    private lateinit var btnSettings: Button

    private lateinit var imgBackground: ShapeableImageView
    private lateinit var txtHeader: TextView
    private lateinit var txtFooter: TextView
    private lateinit var imgFooter: ImageView
    private lateinit var layoutMain: RelativeLayout
    private lateinit var layoutContent: RelativeLayout
    private lateinit var llHeader: LinearLayout
    private lateinit var llFooter: LinearLayout
    private lateinit var viewFooterLine: View
    private lateinit var flexLayout: FlexboxLayout
    private lateinit var scrollView: ScrollView
    private lateinit var horizontalScrollView: HorizontalScrollView

    /**
     * Main-looper handler used here only for the pending auto-scroll, so clearing all its messages
     * cancels that scroll.
     */
    private lateinit var handler: Handler
    /**
     * Last listener added by onResume, kept so onPause can remove it.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Progress dialog shown while loading; null when none is open, so a second load does not open
     * another.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set before setContentView so the inflated views pick it up.
        setTheme(configTheme!!.currentTheme)
        setContentView(R.layout.activity_main)

        initializeObjects()
    }

    /**
     * Seeds the database from the bundled JSON asset, but only when it holds no families at all.
     * Each family is inserted first so its returned id can be given to its products; a family
     * whose products list is null throws at the !! check.
     */
    @Throws(JSONException::class)
    fun loadToEmulator() {
        db = DatabaseHandler(this)
        if(db.getFamilies(false, false).isEmpty()) {
            for (family in getFamilyData()) {
                val familyId = db.addFamily(family)
                val listProds = family.products!!
                for (prod in listProds) {
                    db.addProduct(prod, familyId)

                }
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with the configured language before any resources are resolved,
        // so strings load in that locale.
        super.attachBaseContext(Functions.changeLanguage(newBase, Config(newBase).language))
    }

    override fun onResume() {
        super.onResume()

        // Config is rebuilt on every resume to pick up values saved while another activity was in
        // front.
        config = Config(this@ActivityMain)
        isTablet = Functions.isTablet(this@ActivityMain)
        // recreate() tears this instance down and builds a new one, whose onCreate and onResume
        // redo all setup with the current settings.
        if (toRecreate) {
            recreate()
        } else if (isTablet) {
            // Each layout pass recomputes itemWidth from the measured width; the flexLayout check
            // lets only the first pass start a load, because loadFamiliesFromDb assigns flexLayout
            // right away.
            horizontalScrollView.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
                itemWidth = horizontalScrollView.measuredWidth / config.numColumn
                if (!::flexLayout.isInitialized) {
                    loadFamiliesFromDb()
                }
            }.also { layoutListener = it })
        } else {
            // Phones always get one column: the value is saved to the stored config as well as to
            // this copy, and the vertical scroller replaces the horizontal one.
            Functions.saveConfig(this@ActivityMain, 1, Config.NUM_COLUMN_KEY)
            config.numColumn = 1
            horizontalScrollView.visibility = View.GONE
            scrollView.visibility = View.VISIBLE
            scrollView.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
                itemWidth = scrollView.measuredWidth / config.numColumn
                if (!::flexLayout.isInitialized) {
                    loadFamiliesFromDb()
                }
            }.also { layoutListener = it })
        }
    }


    override fun onPause() {
        super.onPause()
        // onResume adds a new layout listener each time, so the last one goes here.
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Only the listed options mark the activity for recreation; any other option code leaves it as
     * it is.
     */
    override fun onUpdateUI(opt: Int) {
        runOnUiThread(Runnable {
            if (opt == OptSubMenuSetting.OPT_LOGO ||
                opt == OptSubMenuSetting.OPT_VISUAL_RESTRICTIONS ||
                opt == OptSubMenuSetting.OPT_BACKGROUND_IMG ||
                opt == OptSubMenuSetting.OPT_FONT_CONFIGURATION ||
                opt == OptSubMenuSetting.OPT_PUBLICITY ||
                opt == OptSubMenuSetting.OPT_HEADER ||
                opt == OptSubMenuSetting.OPT_RESET ||
                opt == OptSubMenuSetting.OPT_LAYOUT_CONFIGURATION ||
                opt == OptSubMenuSetting.OPT_LANGUAGE) {
                toRecreate = true // set a flag to recreate on onResume
            }
        })
    }


    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending auto-scroll so it does not fire after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    private fun initializeObjects() {
        config = Config(this)
        handler = Handler(Looper.getMainLooper())

        layoutMain = findViewById(R.id.layoutMain)
        layoutContent = findViewById(R.id.layoutContent)

        scrollView = findViewById(R.id.scroll)
        horizontalScrollView = findViewById(R.id.horizontalScroll)

        llHeader = findViewById(R.id.llHeader)
        llFooter = findViewById(R.id.llHighlightedArea)

        // With the frame shown, the content is inset on all four sides by the frameMargin
        // dimension scaled by framePercentageSize, and the outer layout shows frameBackClr around
        // it.
        val layoutParams = layoutContent.layoutParams as ViewGroup.MarginLayoutParams
        if (config.showFrame) {
            imgBackground = findViewById(R.id.imgBackground)
            layoutMain.setBackgroundColor(Color.parseColor(config.frameBackClr))
            val frameMargin = Functions.getSizeByDimenInPixel(this,config.framePercentageSize,R.dimen.frameMargin)
            layoutParams.setMargins(frameMargin, frameMargin, frameMargin, frameMargin)
        } else {
            layoutParams.setMargins(0, 0, 0, 0)

            imgBackground = findViewById(R.id.imgBackgroundNoCorner)

            // The content background must be a DrawableContainer whose first child is a
            // GradientDrawable, otherwise these casts throw; without the frame its corners are
            // squared off.
            val drawableContainerState =
                layoutContent.background.constantState as DrawableContainer.DrawableContainerState
            val drawable: Drawable = drawableContainerState.children[0]
            (drawable as GradientDrawable).cornerRadius = 0f
        }
        imgBackground.visibility = View.VISIBLE
        // A backImg of 0 means no image resource, so the background view keeps what the layout
        // gives it.
        if (config.backImg != 0) {
            imgBackground.scaleType = ImageView.ScaleType.CENTER_CROP
            imgBackground.setImageDrawable(AppCompatResources.getDrawable(this, config.backImg))
        }
        // The same first child is then filled with backgroundClr, in both the framed and frameless
        // case.
        val drawableContainerState =
            layoutContent.background.constantState as DrawableContainer.DrawableContainerState
        val drawable = drawableContainerState.children[0] as GradientDrawable
        drawable.setColor(Color.parseColor(config.backgroundClr))

        if (config.showFooter) {
            llFooter.visibility = View.VISIBLE
            txtFooter = findViewById(R.id.txtHighlighedArea)

            imgFooter = findViewById(R.id.imgHighlightedArea)
            viewFooterLine = findViewById(R.id.viewHighlightedAreaLine)
            // If the logo file cannot be loaded, the exception is ignored and the footer image is
            // left as the layout defines it, while the text is still set.
            try {
                val logoBitmap = Functions.getBitmapByFilename(this,Config.LOGO_FILENAME)
                imgFooter.visibility = View.VISIBLE
                imgFooter.setImageBitmap(logoBitmap)
            } catch (e: Exception) {
            }
            Functions.applySize(
                this,
                config.percentageSize,
                txtFooter,
                R.dimen.txtFamilyNameSize
            )
            viewFooterLine.visibility = View.VISIBLE
            // The footer line takes the product color, not the footer color.
            viewFooterLine.setBackgroundColor(Color.parseColor(config.productColor))

            txtFooter.setTextColor(Color.parseColor(config.footerColor))
            txtFooter.text = config.footerText
            // An empty font name keeps the layout's typeface.
            if (config.footerFont.length > 0)
                txtFooter.setTypeface(Functions.getTypeface(this, config.footerFont));
            // Selecting the TextView is what lets marquee-ellipsized text scroll, when the layout
            // sets that ellipsizing.
            txtFooter.isSelected = true
        } else {
            llFooter.visibility = View.GONE
        }

        if (config.showHeader) {
            llHeader.visibility = View.VISIBLE
            txtHeader = findViewById(R.id.txtHeader)
            Functions.applySize(
                this,
                config.percentageSize,
                txtHeader,
                R.dimen.txtFamilyNameSize
            )
            if (config.headerFont.length > 0)
                txtHeader.setTypeface(Functions.getTypeface(this, config.headerFont));
            txtHeader.setTextColor(Color.parseColor(config.headerColor))
            txtHeader.text = config.headerText
            txtHeader.isSelected = true
        } else {
            llHeader.visibility = View.GONE
        }

        btnSettings = findViewById(R.id.settings)
        btnSettings.setOnClickListener(View.OnClickListener {
            // A non-empty password routes access through the keyboard dialog with ACCESS_CONFIG;
            // with none set, settings open directly.
            if (config.password.length > 0) {
                Functions.showKeyboardDialog(
                    Functions.ACCESS_CONFIG,
                    configTheme!!,
                    this@ActivityMain
                )
            } else {
                val intent = Intent(this@ActivityMain, ActivitySettings::class.java)
                startActivity(intent)
            }
        })

        // Every scroll change cancels the pending auto-scroll and schedules a new one
        // autoScrollTimestamp ms later, so it fires only after scrolling has been still that long.
        // Because scrollHorizontalView itself scrolls, each move reschedules the next one and the
        // cycle repeats.
        if (config.autoScrollTimestamp > 0)
            horizontalScrollView.setOnScrollChangeListener { _, _, _, _, _ ->
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({ scrollHorizontalView() }, config.autoScrollTimestamp.toLong())
            }
    }

    /**
     * Fills flexLayout from the database. The queries run on a worker thread with its own
     * DatabaseHandler; each view change is posted with runOnUiThread, and since those posts run in
     * the order queued, the layout is cleared and then filled header by header, each family
     * followed by its products.
     */
    fun loadFamiliesFromDb() {
        // Assigned before the thread starts, so later layout passes start no second load.
        flexLayout = if (isTablet) findViewById(R.id.horizontalFlexLayout) else findViewById(R.id.flexLayout)
        runOnUiThread(Runnable {
            if (dialog == null) {
                dialog = Functions.showProgress(this@ActivityMain)
            }
        })
        val thread = Thread {
            val runnableDismiss = Runnable {
                    if (dialog != null) {
                        dialog?.dismiss()
                        dialog = null;
                    }
            }
            var db: DatabaseHandler? = null
            try {
                db = DatabaseHandler(this)
                // settings is assigned before any product post is queued, since fillProductData
                // reads it.
                settings = db.getSettings()
                config = Config(this@ActivityMain)

                val curFam = db.getFamiliesWithCursor(config.showHighlight, config.showUnavailable)
                if (curFam != null && curFam.moveToFirst()) {
                    // The layout is cleared only when the family query returns at least one row;
                    // an empty result leaves existing views in place.
                    clearFlexLayout()
                    do {
                        val fam = db.fillFamilyByCursor(curFam)
                        val curProd = db.getProductsByFamilyWithCursor(fam.id, config.showUnavailable)

                        // Family headers are added only in showByFamily mode; otherwise products
                        // follow one another without headers.
                        if (config.showByFamily)
                            runOnUiThread { fillViewFamily(fam) }

                        if (curProd != null && curProd.moveToFirst()) {
                            do {
                                val prod = db.fillProductByCursor(curProd)
                                // An unavailable product is skipped unless showUnavailable is set;
                                // available products always pass.
                                if (prod.unavailable) {
                                    if (!config.showUnavailable || !prod.unavailable) continue
                                }

                                runOnUiThread { fillViewProduct(prod) }
                            } while (curProd.moveToNext())
                        }
                        // Each family's product cursor is closed before moving to the next family.
                        curProd?.close()

                    } while (curFam.moveToNext())
                }
                curFam?.close()
                // Posted like the fills, so it runs on the UI thread after them.
                runOnUiThread { horizontalScrollView.scrollTo(0, 0) }

                // Starts auto-scroll once the fills are queued; from then on the scroll listener
                // keeps rescheduling it.
                if (config.autoScrollTimestamp != 0) {
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({ scrollHorizontalView() }, config.autoScrollTimestamp.toLong())
                }
            } catch (e: Exception) {
                // A failure stops the load where it is, so views already posted stay in the
                // layout.
                e.printStackTrace()
            } finally {
                // Runs in finally, so the database is closed and the dialog is dismissed even when
                // loading throws.
                db?.close()
                runOnUiThread(runnableDismiss)
            }
        }
        thread.start()
    }

    /**
     * Rebuilds one family header in place: the child whose tag equals the family is removed and a
     * fresh view is inserted at the same index. Nothing happens if no child has that tag.
     */
    fun updateFamilyFromFlexLayout(family: Family) {
        val view = flexLayout.findViewWithTag<View>(family)
        if (view != null)
            runOnUiThread(Runnable {
                val pos = flexLayout.indexOfChild(view)
                flexLayout.removeView(view)
                // After the removal no child carries that tag, so fillViewFamily inflates a new
                // view at pos.
                fillViewFamily(family, pos)
            })
    }

    fun deleteFamilyFromFlexLayout(family: Family) {
        val view = flexLayout.findViewWithTag<View>(family)
        // Removes the family header, if one is shown.
        if (view != null)
            runOnUiThread(Runnable {
                flexLayout.removeView(view)
            })
        // The family's products go with their header, matched by the stored family id.
        runOnUiThread {
            // Walking from the last child down keeps removeViewAt from shifting indices not yet
            // checked.
            for (i in flexLayout.childCount - 1 downTo 0)
                if ((flexLayout.getChildAt(i).tag as? Product)?.familyId == family.id) flexLayout.removeViewAt(i)
        }
    }

    /**
     * Rebuilds one product view at the same index, found by a tag equal to the product; nothing
     * happens when no child matches.
     */
    fun updateProductFromFlexLayout(product: Product) {
        val view = flexLayout.findViewWithTag<View>(product)
        if (view != null)
            runOnUiThread(Runnable {
                val pos = flexLayout.indexOfChild(view)
                flexLayout.removeView(view)
                fillViewUpdatedProduct(product, pos)
            })
    }

    /**
     * Removes the child whose tag equals the product, if there is one.
     */
    fun deleteProductFromFlexLayout(product: Product) {
        val view = flexLayout.findViewWithTag<View>(product)
        if (view != null)
            runOnUiThread(Runnable {
                flexLayout.removeView(view)
            })
    }

    /**
     * Posted like the fills, so it runs in order ahead of fills queued after it.
     */
    fun clearFlexLayout() {
        runOnUiThread(Runnable {
            flexLayout.removeAllViews()
        })
    }

    /**
     * Auto-scroll step, acting only in the horizontal tablet layout.
     */
    private fun scrollHorizontalView() {
        if (isTablet) {
            // Snap to the nearest item when resting between items, otherwise advance one item or go back to the start
            val diff = horizontalScrollView.scrollX % itemWidth
            if (diff > 0 && horizontalScrollView.canScrollHorizontally(View.FOCUS_RIGHT)) {
                // Between items, scrollX / itemWidth is rounded: with itemWidth 300, scrollX 450
                // gives 1.5, rounded to 2, so it snaps to 600; scrollX 420 gives 1.4 and snaps to
                // 300.
                val num =
                    (horizontalScrollView.scrollX.toDouble() / itemWidth.toDouble()).roundToInt()
                horizontalScrollView.smoothScrollTo(num * itemWidth, 0)
            } else {
                // Resting on an item edge: move one item right, or go back to the start once the
                // right end is reached. A positive direction value asks about rightward scrolling.
                if (horizontalScrollView.canScrollHorizontally(View.FOCUS_RIGHT))
                    horizontalScrollView.smoothScrollBy(itemWidth, 0)
                else
                    horizontalScrollView.smoothScrollTo(0, 0)
            }
        }
    }

    /**
     * Appends a family header, or refills the view when a child's tag already equals this family,
     * using the stored tag rather than the argument.
     */
    private fun fillViewFamily(family: Family?) {
        val viewAux = flexLayout.findViewWithTag<View>(family)
        if (viewAux != null) {
            val savedFamily = viewAux.tag as Family
            runOnUiThread { fillFamilyData(savedFamily, viewAux) }
        } else {
            runOnUiThread {
                val included =
                    View.inflate(this@ActivityMain, R.layout.flex_layout_family, null)
                fillFamilyData(family, included)
                flexLayout.addView(included, flexLayout.childCount)
                // Width is set after addView, because a view inflated without a parent has no
                // layout params until addView supplies default ones.
                included.layoutParams.width = itemWidth
            }
        }
    }

    /**
     * Same as the one-argument version, but a new view is inserted at pos, for in-place updates.
     */
    private fun fillViewFamily(family: Family?, pos: Int) {
        val viewAux = flexLayout.findViewWithTag<View>(family)
        if (viewAux != null) {
            val savedFamily = viewAux.tag as Family
            runOnUiThread {
                fillFamilyData(savedFamily, viewAux)
            }
        } else {
            runOnUiThread {
                val included =
                    View.inflate(this@ActivityMain, R.layout.flex_layout_family, null)
                fillFamilyData(family, included)
                flexLayout.addView(included, pos)
                included.layoutParams.width = itemWidth
            }
        }
    }

    /**
     * Styles the family name from Config and tags the view with the family, which is how the
     * update, delete and fill methods find it again.
     */
    private fun fillFamilyData(family: Family?, view: View) {
        val txtFamily = view.findViewById<TextView>(R.id.familyName)
        if (config.familyFont != null)
            txtFamily.setTypeface(Functions.getTypeface(this@ActivityMain, config.familyFont));
        txtFamily.setTextColor(Color.parseColor(config.familyColor))

        Functions.applySize(
            this@ActivityMain,
            config.percentageSize,
            txtFamily,
            R.dimen.txtFamilyNameSize
        )
        txtFamily.text = family!!.name
        view.tag = family
    }

    /**
     * Appends a product view, or refills the one whose tag already equals this product.
     */
    private fun fillViewProduct(product: Product?) {
        val viewAux = flexLayout.findViewWithTag<View>(product)
        if (viewAux != null) {
            val savedProduct = viewAux.tag as Product
            runOnUiThread { fillProductData(savedProduct, viewAux) }
        } else {
            runOnUiThread {
                val included =
                    View.inflate(this@ActivityMain, R.layout.flex_layout_product, null)
                fillProductData(product, included)
                flexLayout.addView(included, flexLayout.childCount)
                included.layoutParams.width = itemWidth
            }
        }
    }

    /**
     * Inserts a new product view at pos, or refills an existing view with an equal tag.
     */
    private fun fillViewUpdatedProduct(product: Product?, pos: Int) {
        val viewAux = flexLayout.findViewWithTag<View>(product)
        if (viewAux != null) {
            val savedProduct = viewAux.tag as Product
            runOnUiThread { fillProductData(savedProduct, viewAux) }
        } else {
            runOnUiThread {
                val included =
                    View.inflate(this@ActivityMain, R.layout.flex_layout_product, null)
                fillProductData(product, included)
                flexLayout.addView(included, pos)
                included.layoutParams.width = itemWidth
            }
        }
    }

    /**
     * Fills a product view: typeface, colors and sizes from Config, then the price with optional
     * unit, the promo line, strike-through and image.
     */
    private fun fillProductData(product: Product?, view: View) {
        val txtProductName = view.findViewById<TextView>(R.id.productName)
        val txtProductPrice = view.findViewById<TextView>(R.id.productPrice)
        val txtProductPromoPrice = view.findViewById<TextView>(R.id.productPromoPrice)
        val imgProduct = view.findViewById<ImageView>(R.id.productImage)
        val viewBottomLine = view.findViewById<View>(R.id.productBottomLine)
        view.tag = product

        // The typeface is looked up every time but applied only for a non-empty font name.
        val font = Functions.getTypeface(this@ActivityMain, config.productFont)
        val color = Color.parseColor(config.productColor)
        if (config.productFont.length > 0) {
            txtProductName.typeface = font
            txtProductPrice.typeface = font
            txtProductPromoPrice.typeface = font
        }

        txtProductName.setTextColor(color)
        txtProductPrice.setTextColor(color)
        txtProductPromoPrice.setTextColor(color)

        // The bottom line uses the family color.
        viewBottomLine.setBackgroundColor(Color.parseColor(config.familyColor))

        Functions.applySize(
            this@ActivityMain,
            config.percentageSize,
            txtProductName,
            R.dimen.txtProductNameSize
        )

        Functions.applySize(
            this@ActivityMain,
            config.percentageSize,
            txtProductPrice,
            R.dimen.txtProductNameSize
        )
        Functions.applySize(
            this@ActivityMain,
            config.percentageSize,
            txtProductPromoPrice,
            R.dimen.txtProductNameSize
        )

        // The line height is scaled only for sizes above 100%, so it never shrinks below its
        // dimension.
        if (config.percentageSize > 100)
            Functions.applySize(this@ActivityMain, config.percentageSize, viewBottomLine, R.dimen.productBottomLineHeight)

        txtProductName.text = product!!.name
        val price = Functions.getValueFormatted(product.currentPrice, settings)
        txtProductPrice.text = price + " " + settings.currencySymbol
        // The unit is appended unless it is "un" and showUnit is off; e.g. unit kg gives "<price>
        // <symbol>/kg".
        if (product.unit != "un" || config.showUnit)
            txtProductPrice.append("/" + product.unit)

        // The promo line shows only with showOldPrice on and a positive promoPrice. The regular
        // price is then resized to 70% of percentageSize, e.g. 100 gives 70, overriding the size
        // applied above.
        if (!config.showOldPrice || product.promoPrice <= 0) {
            txtProductPromoPrice.visibility = View.GONE
        } else {
            txtProductPromoPrice.visibility = View.VISIBLE
            Functions.applySize(
                this@ActivityMain,
                (config.percentageSize * 0.7f).toInt(),
                txtProductPrice,
                R.dimen.txtProductNameSize
            )
            txtProductPrice.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            val promoPrice = Functions.getValueFormatted(product.promoPrice, settings)
            txtProductPromoPrice.text = promoPrice + " " + settings.currencySymbol
            if (product.unit != "un" || config.showUnit)
                txtProductPromoPrice.append("/" + product.unit)
        }

        // Final strike-through: an unavailable product with showUnavailableHighlight is struck;
        // otherwise only a price with a shown promo is struck, and every other price has its paint
        // flags set to 0.
        if (product.unavailable && config.showUnavailableHighlight) {
            txtProductPrice.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            if (config.showOldPrice && product.promoPrice > 0)
                txtProductPrice.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            else
                txtProductPrice.paintFlags = 0
        }

        if (config.showImage) {
            Functions.applySize(
                this@ActivityMain,
                config.percentageSize,
                imgProduct,
                R.dimen.txtProductImageSize
            )

            // Images are stored as Base64 text; decode errors are printed and the image view is
            // left unchanged.
            if(!product.image.isNullOrEmpty()) {
                try {
                    val data = Base64.decode(product.image, Base64.NO_PADDING)
                    imgProduct.setImageBitmap(
                        BitmapFactory.decodeByteArray(
                            data,
                            0,
                            data.size
                        )
                    )
                } catch (e: IllegalArgumentException) {
                    println(e.message)
                } catch (e: Exception) {
                    println(e.message)
                }
            }
        } else {
            imgProduct.visibility = View.GONE
        }

        // Tagged again at the end; findViewWithTag compares tags with equals, so lookups match
        // equal products.
        view.tag = product
    }

    /**
     * Reads the whole bundled pricelist_json.txt asset into one string, decoded as UTF-8, and
     * hands it to WebServer.jsonToFamily. The buffer is sized by available() and filled with a
     * single read call. On an IOException the trace is printed and conversion still runs with json
     * at its initial value.
     */
    @Throws(JSONException::class)
    private fun getFamilyData(): ArrayList<Family> {
        var json: String = ""
        try {
            val ins = assets.open("pricelist_json.txt")
            val size = ins.available()
            val buffer = ByteArray(size)
            ins.read(buffer)
            ins.close()
            json = String(buffer)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return WebServer.getInstance(application).jsonToFamily(json)
    }
}
