/*
 * Binds a list of font options to a grid. Each row shows the option's name, a spinner of the
 * available fonts and a colour swatch. Picking a font writes its path back into the list item.
 * Tapping the swatch opens a colour dialog in which the picker wheel and a hex field update each
 * other, and OK stores the chosen hex colour in the item and repaints the swatch. The items in arr
 * are changed in place, so allData hands the caller the edited options. Each swatch's background
 * must be a StateListDrawable whose second child is a GradientDrawable.
 */
package pt.alverix.etprice.Adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import java.util.Locale

import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.ConfigTheme
import pt.alverix.etprice.Objects.Font
import pt.alverix.etprice.Objects.GridViewFontOpt
import pt.alverix.etprice.Objects.MyDialog
import pt.alverix.etprice.R

import top.defaults.colorpicker.ColorPickerView

/**
 * fonts is expected to hold at least one entry, because fonts[0] is the fallback selection for
 * every row.
 */
class AdapterGridViewFontOpt(private val activity: Activity, private val arr: List<GridViewFontOpt>, private val fonts: List<Font>) : BaseAdapter() {
    private val mInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Returns the same list the adapter was built with, so it carries every font path and colour
     * edited through the rows.
     */
    fun allData(): List<GridViewFontOpt> {
        return arr
    }

    override fun getCount(): Int {
        return arr.size
    }

    override fun getItem(position: Int): GridViewFontOpt {
        return arr[position]
    }

    /**
     * Every row reports id 0, so rows are told apart only by position.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Caches the row's looked-up views on the row's tag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        var txtInfo: TextView? = null
        var spnFont: Spinner? = null
        var colorPicker: LinearLayout? = null
        var layoutMain: LinearLayout? = null
    }

    /**
     * Any exception while binding is swallowed, so a row whose binding fails is returned as
     * inflated or recycled, without the new data.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        try {
            val opt = arr[position]
            val holder: ViewHolder
            if (view == null) {
                holder = ViewHolder()
                view = mInflater.inflate(R.layout.adapter_gridview_font_opt, null)
                holder.layoutMain = view.findViewById<LinearLayout>(R.id.layoutMain)
                holder.txtInfo = view.findViewById<TextView>(R.id.txtInfo)
                holder.spnFont = view.findViewById<Spinner>(R.id.spnFont)
                holder.colorPicker = view.findViewById<LinearLayout>(R.id.llColor)
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }
            // A fresh spinner adapter is set on every bind. It is set before setSelection so that
            // the index chosen below refers to these fonts.
            val adapter = AdapterFontSpinner(activity, fonts)
            holder.spnFont!!.adapter = adapter
            adapter.notifyDataSetChanged()
            // The row shows the item's font, which starts as the saved one and then follows the
            // user's pick, so a row bound again keeps it. The first font is the default when that
            // path is blank or not in the list, or the fontId is not one of the four handled below.
            var selectedFont = fonts[0]
            when (opt.fontId) {
                Config.HEADER_FONT_KEY, Config.PRODUCT_FONT_KEY, Config.FOOTER_FONT_KEY, Config.FAMILY_FONT_KEY ->
                    if (!opt.fontPath.isBlank()) selectedFont = fonts.firstOrNull { it.path == opt.fontPath } ?: selectedFont
            }
            // selectedFont is either fonts[0] or an element taken from fonts, so indexOf finds it.
            holder.spnFont!!.setSelection((fonts.indexOf(selectedFont)))

            // The listener is replaced on every bind, so a recycled spinner writes to the item at
            // its current position. Callbacks with no row view are ignored.
            holder.spnFont!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, pView: View?, pos: Int, id: Long) {
                    if (pView != null) {
                        arr[position].fontPath = fonts[pos].path!!
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            val cTxt = Functions.getColorByAttr(activity, R.attr.TextViewColorTitle)
            holder.txtInfo!!.setTextColor(cTxt)
            holder.txtInfo!!.text = opt.fontName
            // Paints the swatch and stores the colour string on its tag, where the dialog reads it
            // back.
            setLayoutColorBackground(holder.colorPicker!!, opt)
            holder.colorPicker!!.setOnClickListener {
                showColorPickerSetCorLayout(holder, activity, opt)
            }
        } catch (ex:Exception) {}
        return view!!
    }

    /**
     * The tag seeds the indicator, the wheel and the hex field. opt.color must be a string that
     * Color.parseColor accepts, such as "#RRGGBB".
     */
    private fun showColorPickerSetCorLayout(holder: ViewHolder, activity: Activity, opt: GridViewFontOpt) {
        val theme = ConfigTheme(activity)
        holder.colorPicker!!.tag = opt.color

        val dialog = MyDialog(activity, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, R.layout.dialog_color_picker, Gravity.CENTER, 0)
        dialog.show()

        dialog.window!!.decorView.systemUiVisibility = theme.uiFlags

        val llMain = dialog.findViewById<LinearLayout>(R.id.layoutMain)
        Functions.hideKeyboardTouchOutSide(llMain, activity)

        val llSair = dialog.findViewById<LinearLayout>(R.id.layoutCancel)
        val llOk = dialog.findViewById<LinearLayout>(R.id.layoutOk)

        val edtHexCor = dialog.findViewById<EditText>(R.id.edtHexColor)

        val vIndicator = dialog.findViewById<View>(R.id.viewIndicatorColor)
        vIndicator.setBackgroundColor(Color.parseColor(holder.colorPicker!!.tag.toString()))

        val colorPickerView = dialog.findViewById<ColorPickerView>(R.id.colorPickerView)
        colorPickerView.setInitialColor(Color.parseColor(holder.colorPicker!!.tag.toString()))
        colorPickerView.setEnabledAlpha(false)
        colorPickerView.setEnabledBrightness(true)
        // Only changes the user makes on the wheel rewrite the hex field. Colours set by the text
        // watcher arrive with fromUser false, which stops the field and the wheel from updating
        // each other in a loop.
        colorPickerView.subscribe { color, fromUser, _ ->
            vIndicator.setBackgroundColor(color)
            if (fromUser) {
                edtHexCor.setText(Functions.colorToHex(color).uppercase(Locale.ROOT))
                edtHexCor.requestFocus()
                edtHexCor.selectAll()
            }
        }

        edtHexCor.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) { }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            // A missing '#' is added, so "FF0000" becomes "#FF0000". Partial input such as "#FF0"
            // fails to parse and is only logged, so the wheel keeps its last colour.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                try {
                    val hexS = edtHexCor.text.toString().trim { it <= ' ' }
                    if (hexS.isNotEmpty()) {
                        val colorS = if (hexS[0] == '#') hexS else "#$hexS"
                        colorPickerView.setInitialColor(Color.parseColor(colorS))
                    }
                } catch (ex:Exception) {
                    Log.d("Color parse", ex.toString())
                }
            }
        })

        // Accept only hex digits (and '#' at the start), up to 7 characters once the insertion
        // replaces the selected span
        edtHexCor.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            if (dest.length - (dend - dstart) + (end - start) > 7) {
                return@InputFilter ""
            }
            for (index in start until end) {
                // '#' is let through only when the insertion starts at index 0. Anywhere else it
                // must pass the hex-digit test, which it fails.
                if (!(source[index] == '#' && dstart == 0)) {
                    if (Character.digit(source[index], 16) == -1)
                        return@InputFilter ""
                }
            }
            // Returning null keeps the input as typed.
            null
        })
        edtHexCor.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)

        // setText goes through the filter and the watcher, so it seeds the wheel as well.
        edtHexCor.setText(holder.colorPicker!!.tag.toString().uppercase(Locale.ROOT))
        edtHexCor.requestFocus()
        edtHexCor.selectAll()

        // On dismiss, the bar-button hiding is applied again and the keyboard is closed.
        dialog.setOnDismissListener {
            theme.preventBarButtons()
            Functions.hideSoftKeyboard(activity, edtHexCor)
        }

        llSair.setOnClickListener { dialog.dismiss() }

        // Saves the wheel's current colour, not the field's text, converted to hex, then repaints
        // the swatch so the row shows the choice.
        llOk.setOnClickListener {
            opt.color = Functions.colorToHex(colorPickerView.color)
            setLayoutColorBackground(holder.colorPicker!!, opt)
            dialog.dismiss()
        }
    }

    /**
     * Sets the colour of the StateListDrawable's child at index 1 and records the colour on the
     * tag for the next dialog.
     */
    private fun setLayoutColorBackground(layout: LinearLayout, opt: GridViewFontOpt) {
        val sld: StateListDrawable = layout.background as StateListDrawable
        val state:DrawableContainer.DrawableContainerState = sld.constantState as DrawableContainer.DrawableContainerState
        val children = state.children
        val gradientDrawable = children[1] as GradientDrawable
        gradientDrawable.setColor(Color.parseColor(opt.color))
        layout.tag = opt.color
    }
}
