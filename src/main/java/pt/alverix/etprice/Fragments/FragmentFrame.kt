/*
 * A fragment for editing frame settings: it reads the stored frame colour, show-frame flag and
 * frame percentage from Config, then shows them in a colour button, a checkbox and a seek bar.
 * Tapping the colour button opens a picker dialog in which the picker and a hex text field update
 * each other until OK copies the picked colour into colorToSave and repaints the button. The seek
 * bar turns progress steps into a percentage label and sets seekBarHasChanged once the user moves
 * it. The companion object hands out one shared instance, which onDestroy clears.
 */
package pt.alverix.etprice.Fragments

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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.ConfigTheme
import pt.alverix.etprice.Objects.MyDialog
import pt.alverix.etprice.R
import top.defaults.colorpicker.ColorPickerView

class FragmentFrame : Fragment() {

    private lateinit var btnFrameColor: LinearLayout
    private lateinit var config: Config
    private lateinit var txtFrameColor : TextView
    var chkFrame : CheckBox? = null
    /**
     * Hex colour string, seeded from config.frameBackClr and replaced on OK; it is passed straight
     * to Color.parseColor, which throws on anything that is not a valid colour string.
     */
    var colorToSave: String? = ""

    var txtValue: TextView? = null
    private lateinit var txtTitle: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var txtMin: TextView
    private lateinit var txtMax: TextView
    /**
     * Set only by user drags, not by the starting position placed from Config.
     */
    private var seekBarHasChanged = false

    /**
     * With 50..150 and a step of 1 the seek bar has 100 steps, and each step is one percent.
     */
    var MIN_SIZE_FONT = 50
    var MAX_SIZE_FONT = 150
    var DEFAULT_SIZE_FONT = 100
    var STEP_SEEKBAR = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onDestroy() {
        // Clearing the static reference makes the next getInstance call build a new fragment
        // instead of returning this destroyed one.
        fragment=null
        super.onDestroy()
    }

    companion object {
        var fragment: FragmentFrame? = null
        @JvmStatic
        fun getInstance(): FragmentFrame {
            if(fragment==null){
                fragment = FragmentFrame()
            }
            return fragment!!
        }

        fun isInstanceNull(): Boolean {
            return fragment == null
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view =  inflater.inflate(R.layout.fragment_frame, container, false)

        initializeObjects(view)

        return view
    }

    /**
     * Runs from onCreateView, so the fragment is attached and requireActivity does not throw here.
     */
    private fun initializeObjects(view: View) {

        btnFrameColor = view.findViewById(R.id.btnBackgroundColor)
        txtFrameColor = view.findViewById(R.id.txtBackgroundColor)
        chkFrame = view.findViewById(R.id.chkFrame)
        config = Config(requireActivity())

        colorToSave = config.frameBackClr

        chkFrame!!.isChecked = config.showFrame

        setLayoutColorBackground(btnFrameColor, colorToSave)

        btnFrameColor.setOnClickListener {
            showColorPickerSetCorLayout()
        }



        initializeSeekBar(config, view)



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
        // The theme's UI flags are applied to the dialog's window after show().
        dialog.window!!.decorView.systemUiVisibility = theme.uiFlags

        val layoutMain = dialog.findViewById<LinearLayout>(R.id.layoutMain)
        Functions.hideKeyboardTouchOutSide(layoutMain!!, requireActivity())
        val layoutCancel = dialog.findViewById<LinearLayout>(R.id.layoutCancel)
        val layoutOk = dialog.findViewById<LinearLayout>(R.id.layoutOk)
        val edtColor = dialog.findViewById<EditText>(R.id.edtHexColor)

        val viewIndicatorColor = dialog.findViewById<View>(R.id.viewIndicatorColor)
        // Both the indicator and the picker start from the saved colour.
        viewIndicatorColor.setBackgroundColor(Color.parseColor(colorToSave))

        val colorPickerView = dialog.findViewById<ColorPickerView>(R.id.colorPickerView)
        colorPickerView.setInitialColor(Color.parseColor(colorToSave))
        colorPickerView.setEnabledAlpha(false)
        colorPickerView.setEnabledBrightness(true)


        // The indicator follows every colour change, but only user changes rewrite the hex text
        // and select it, so the next keystroke replaces it.
        colorPickerView.subscribe { color: Int, fromUser: Boolean, shouldPropagate: Boolean ->
            viewIndicatorColor.setBackgroundColor(color)
            if (fromUser) {
                edtColor.setText(Functions.colorToHex(color).uppercase())
                edtColor.requestFocus()
                edtColor.selectAll()
            }
        }


        // Each edit is parsed, and a valid colour is pushed into the picker. Partial input such as
        // "#FF00" makes parseColor throw; the error is only logged, so typing goes on.
        edtColor.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                try {
                    // Drops characters up to and including ' ' from both ends, like trim(). For
                    // example, "  ff0000 " becomes "ff0000". Empty text parses nothing.
                    val str = edtColor.text.toString().trim { it <= ' ' }
                    if (str.length > 0) {
                        var finalStr = str
                        // Text typed without '#' is prefixed, so "FF0000" is parsed as "#FF0000".
                        if (str[0] != '#') {
                            finalStr = "#$str"
                        }
                        // Together with the 7-character filter, a full colour is "#RRGGBB" or
                        // "RRGGBB".
                        val color = Color.parseColor(finalStr)
                        colorPickerView.setInitialColor(color)
                    }
                } catch (e: Exception) {
                    Log.d("Color parse", e.toString())
                }
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Accept at most 7 characters, counted after the insertion replaces the selected span: hex
        // digits and a '#' only at the start
        edtColor.filters = arrayOf(
            InputFilter { source, start, end, dest, dstart, dend ->
                if (dest.length - (dend - dstart) + (end - start) > 7) return@InputFilter ""
                // Returning "" drops the whole insertion, and null keeps it. For example, typing
                // "G" is rejected. With "#FF000" and no selection, one more digit reaches 7 and is
                // allowed, and another would make 8 and is dropped.
                for (element in (start until end)) {
                    if (!((source[element] == '#' && dstart == 0) || Character.digit(
                            source[element],
                            16
                        ) != -1)
                    ) return@InputFilter ""
                }
                null
            }
        )

        // Letters are capitalised, matching the uppercase text set from the picker.
        edtColor.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS

        // The text is set after the filter and watcher are installed, so it passes the 7-character
        // filter and is parsed back into the picker.
        edtColor.setText(colorToSave!!.uppercase())
        edtColor.requestFocus()
        edtColor.selectAll()


        // Runs on both Cancel and OK, restoring the bar settings and hiding the keyboard.
        dialog.setOnDismissListener {
            theme.preventBarButtons()
            Functions.hideSoftKeyboard(requireActivity(), edtColor)
        }

        layoutCancel.setOnClickListener { dialog.dismiss() }
        layoutOk.setOnClickListener {

            // The picker's colour is saved, not the text. Invalid typed text never reaches the
            // picker, so OK keeps the last valid colour.
            colorToSave = Functions.colorToHex(colorPickerView.color)
            setLayoutColorBackground(btnFrameColor, colorToSave)

            dialog.dismiss()
        }

    }

    private fun setLayoutColorBackground(btnFrameColor: LinearLayout, background: String?) {
        // Requires the button background to be a StateListDrawable whose second child is a
        // GradientDrawable; otherwise the casts or the index throw. Only that child is recoloured.
        val sld = btnFrameColor.background as StateListDrawable
        val dcs = sld.constantState as DrawableContainer.DrawableContainerState?
        val children = dcs!!.children
        (children[1] as GradientDrawable).setColor(Color.parseColor(background))
    }

    private fun initializeSeekBar(config: Config, view: View) {
        txtTitle = view.findViewById(R.id.txtSeekBarTitle)
        seekBar = view.findViewById(R.id.seekbar)
        txtMin = view.findViewById(R.id.txtMin)
        txtMax = view.findViewById(R.id.txtMax)
        txtValue = view.findViewById(R.id.txtValue)


        txtTitle.text = getString(R.string.borderSize)

        // (150 - 50) / 1 = 100 progress steps.
        val max = (MAX_SIZE_FONT - MIN_SIZE_FONT) / STEP_SEEKBAR
        seekBar.max = max


        val lastPercentage = config.framePercentageSize



        // Maps the stored percentage back to a step. For example, 120 gives 100 * (70 / 100) = 70.
        val newPosition = (max.toDouble() * ((lastPercentage - MIN_SIZE_FONT).toDouble() / (MAX_SIZE_FONT - MIN_SIZE_FONT))).toInt()
        // Placing the position in code leaves seekBarHasChanged false, because the listener below
        // reacts only to user changes.
        setValueSeekBar(seekBar, txtValue!!, newPosition)


        // The end labels show the limits of the range, "150%" and "50%".
        txtMax.text =
            Functions.formatTextMultiFontSize(
                "$MAX_SIZE_FONT%",
                1.5f,
                1.2f,
                Functions.getFontApp(requireActivity(), "Montserrat-SemiBold"),
                Functions.getFontApp(requireActivity(), "Montserrat-Regular"),
                "%",
                true
            )
        txtMin.text =

            Functions.formatTextMultiFontSize(
                "$MIN_SIZE_FONT%",
                1.5f,
                1.2f,
                Functions.getFontApp(requireActivity(), "Montserrat-SemiBold"),
                Functions.getFontApp(requireActivity(), "Montserrat-Regular"),
                "%",
                true
            )

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Changes made in code already update the label through setValueSeekBar, so only
                // user drags are handled here.
                if (fromUser) {
                    setValueSeekBar(seekBar, txtValue!!, progress)
                    seekBarHasChanged = true
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

    }

    /**
     * Sets the progress and rebuilds the label. Progress 70 gives 50 + 70 * 1 = 120, shown as
     * "120%".
     */
    private fun setValueSeekBar(seekBar: SeekBar, txtValue: TextView, progress: Int) {
        seekBar.progress = progress
        val sizeNumber = MIN_SIZE_FONT + progress * STEP_SEEKBAR
        txtValue.text =
            Functions.formatTextMultiFontSize(
                "$sizeNumber%",
                1.5f,
                1.2f,
                Functions.getFontApp(requireActivity(), "Montserrat-SemiBold"),
                Functions.getFontApp(requireActivity(), "Montserrat-Regular"),
                "%",
                true
            )
    }


}
