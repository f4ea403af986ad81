/*
 * Lets the user pick a background colour and a background image option, starting from the values
 * read from Config. onCreateView builds the views and option list, then the grid adapter with the
 * saved colour. The colour button opens a picker dialog where the wheel and a hex text field
 * follow each other. OK stores the hex in colorToSave, repaints the button and rebuilds the
 * adapter with the new colour, keeping the picked image. Grid clicks come back through
 * onItemClick. The companion keeps one shared instance, which onDestroy clears.
 */
package pt.alverix.etprice.Fragments

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import pt.alverix.etprice.Adapters.AdapterGridViewImgOpt
import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.ConfigTheme
import pt.alverix.etprice.Objects.GridViewImgOpt
import pt.alverix.etprice.Objects.MyDialog
import pt.alverix.etprice.OnItemClicked
import pt.alverix.etprice.R

import top.defaults.colorpicker.ColorPickerView

class FragmentImageBackground : Fragment(), OnItemClicked {

    private var btnBackgroundColor: LinearLayout? = null
    private var txtBackgroundColor: TextView? = null
    private var gridImgBackground: GridView? = null

    private var arrOpt: ArrayList<GridViewImgOpt>? = null
    var adapterGridViewImgOpt: AdapterGridViewImgOpt? = null

    var config: Config? = null
    /**
     * Hex colour shown on the button and handed to the adapter; it is passed to Color.parseColor,
     * which throws on an unparseable string.
     */
    var colorToSave: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Clears the shared reference so the next getInstance call builds a fresh fragment.
        fragment = null
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_image_background, container, false)
        initializeObjects(view)
        // config is only non-null here because initializeObjects assigned it just before.
        initializeAdapter(config!!.backgroundClr)
        return view
    }

    private fun initializeObjects(view: View) {
        btnBackgroundColor = view.findViewById(R.id.btnBackgroundColor)
        txtBackgroundColor = view.findViewById(R.id.txtBackgroundColor)
        gridImgBackground = view.findViewById(R.id.gridImgBackground)
        config = Config(requireContext())
        colorToSave = config!!.backgroundClr
        // No adapter exists yet on first creation, so this call only tints the button.
        setLayoutColorBackground(btnBackgroundColor!!, colorToSave)
        btnBackgroundColor!!.setOnClickListener { showColorPickerSetCorLayout() }

        // The first entry uses 0 for both drawable fields and stands for no background.
        arrOpt = object : ArrayList<GridViewImgOpt>() {
            init {
                add(GridViewImgOpt(0, 0, getString(R.string.noBackground)))
                add(GridViewImgOpt(R.drawable.chalkboard, R.drawable.chalkboard, getString(R.string.chalkboard)))
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initializeAdapter(color: String) {

        // A new adapter keeps the image picked in the current one; the first takes the saved one.
        adapterGridViewImgOpt = AdapterGridViewImgOpt(
            requireActivity(),
            arrOpt!!,
            this,
            adapterGridViewImgOpt?.getItemSelected()?.id ?: config!!.backImg,
            color
        )
        // The grid always gets a newly built adapter, so a colour change takes effect through this
        // rebuild.
        gridImgBackground!!.adapter = adapterGridViewImgOpt
        adapterGridViewImgOpt!!.notifyDataSetChanged()
    }

    private fun showColorPickerSetCorLayout() {
        val theme = ConfigTheme(requireActivity())
        val dialog = MyDialog(
            requireActivity(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            R.layout.dialog_color_picker,
            Gravity.CENTER,
            0
        )
        dialog.show()
        // Copies the theme's UI flags onto the dialog window once it is shown, so the dialog uses
        // the same system bar setup.
        dialog.window!!.decorView.systemUiVisibility = theme.uiFlags
        val layoutMain: LinearLayout = dialog.findViewById(R.id.layoutMain)
        Functions.hideKeyboardTouchOutSide(layoutMain, requireActivity())

        val layoutCancel: LinearLayout = dialog.findViewById(R.id.layoutCancel)
        val layoutOk: LinearLayout = dialog.findViewById(R.id.layoutOk)
        val edtHexColor: EditText = dialog.findViewById(R.id.edtHexColor)
        val viewIndicatorColor: View = dialog.findViewById(R.id.viewIndicatorColor)
        viewIndicatorColor.setBackgroundColor(Color.parseColor(colorToSave))

        val colorPickerView = dialog.findViewById<ColorPickerView>(R.id.colorPickerView)
        colorPickerView.setInitialColor(Color.parseColor(colorToSave))
        colorPickerView.setEnabledAlpha(false)
        colorPickerView.setEnabledBrightness(true)

        // The indicator follows every colour change, but only changes flagged fromUser rewrite the
        // hex field and select it, so the next keystroke replaces the whole code.
        colorPickerView.subscribe { color, fromUser, _ ->
            viewIndicatorColor.setBackgroundColor(color)
            if (fromUser) {
                edtHexColor.setText(Functions.colorToHex(color).uppercase())
                edtHexColor.requestFocus()
                edtHexColor.selectAll()
            }
        }

        edtHexColor.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                //CHANGE COLOR
                try {
                    var hexColor = edtHexColor.text.toString()
                    // Strips characters up to space and adds a missing '#', so "ff0000" becomes
                    // "#ff0000". Partial codes such as "#FF0" make parseColor throw. The catch
                    // logs this and leaves the picker unchanged.
                    hexColor = hexColor.trim { it <= ' ' }
                    if (hexColor.isNotEmpty()) {
                        if (hexColor[0] != '#') {
                            hexColor = "#$hexColor"
                        }
                        val color: Int = Color.parseColor(hexColor)
                        colorPickerView.setInitialColor(color)
                    }
                } catch (e: Exception) {
                    Log.d("Color parse", e.toString())
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        // At most 7 characters once the insertion replaces the selected span
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            if (dest.length - (dend - dstart) + (end - start) > 7) {
                return@InputFilter ""
            }

            for (i in start until end) {
                // '#' is accepted only when inserting at position 0, and every other character
                // must be a hex digit. One bad character drops the whole insertion, and returning
                // null keeps it as typed.
                if (!(source[i] == '#' && dstart == 0) && Character.digit(source[i], 16) == -1) {
                    return@InputFilter ""
                }
            }

            null
        }

        edtHexColor.filters = arrayOf<InputFilter>(filter)//limit caracteres
        edtHexColor.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // This setText also goes through the filter and onTextChanged, so the picker is set again
        // from the saved value.
        edtHexColor.setText(colorToSave!!.uppercase())
        edtHexColor.requestFocus()
        edtHexColor.selectAll()

        dialog.setOnDismissListener {
            // Runs on every dismissal, whether by Cancel, OK or otherwise, and restores the
            // bar-button state and hides the keyboard.
            theme.preventBarButtons()
            Functions.hideSoftKeyboard(requireActivity(), edtHexColor)
        }

        layoutCancel.setOnClickListener {
            dialog.dismiss()
        }

        layoutOk.setOnClickListener {
            // Saves the picker's colour, not the text, so typed hex only counts once it has
            // reached the picker.
            colorToSave = Functions.colorToHex(colorPickerView.color)
            setLayoutColorBackground(btnBackgroundColor!!, colorToSave)
            dialog.dismiss()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun setLayoutColorBackground(layout: LinearLayout, color: String?) {
        // Expects a StateListDrawable whose second child is a GradientDrawable, and only that
        // child is recoloured. Any other background makes the casts fail.
        val background = layout.background
        val constantState: DrawableContainer.DrawableContainerState? =
            (background as StateListDrawable).constantState as DrawableContainer.DrawableContainerState?
        val gradientDrawable: GradientDrawable = constantState!!.children[1] as GradientDrawable
        gradientDrawable.setColor(Color.parseColor(color))

        //CHANGE COLOR IN BACKGROUND GRIDVIEW
        if (adapterGridViewImgOpt != null) {
            // Rebuilds the adapter with the new colour, and initializeAdapter carries the current
            // image selection over.
            initializeAdapter(color!!)
            adapterGridViewImgOpt!!.notifyDataSetChanged()
        }
    }

    override fun onItemClick(position: Int, obj: Any?) {
        // obj must be a GridViewImgOpt. The selection is kept by id on the adapter and survives
        // later rebuilds.
        val opt = obj as GridViewImgOpt
        adapterGridViewImgOpt!!.setItemSelected(opt.id)
        adapterGridViewImgOpt!!.notifyDataSetChanged()
    }

    companion object {
        var fragment: FragmentImageBackground? = null

        @JvmStatic
        fun getInstance(): FragmentImageBackground {
            if (fragment == null) {
                fragment = FragmentImageBackground()
            }
            return fragment!!
        }

        fun isInstanceNull(): Boolean {
            return fragment == null
        }
    }
}
