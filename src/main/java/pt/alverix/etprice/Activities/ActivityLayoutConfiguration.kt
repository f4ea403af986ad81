/*
 * Activity screen for editing layout settings: the column count, the auto-scroll interval and an
 * app font-size percentage. onCreate applies the configured theme, inflates the layout and calls
 * initializeObjects, which reads a Config and fills the fields. It then wires Back and Confirm and
 * ends with initializeSeekBar. Confirm saves each non-blank field through Functions.saveConfig and
 * always saves the percentage parsed from txtValue. txtValue is set when the seek bar is
 * initialised, so initializeSeekBar must finish before Confirm can be pressed.
 */
package pt.alverix.etprice.Activities

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.MyActivity
import pt.alverix.etprice.Objects.OptSubMenuSetting
import pt.alverix.etprice.R

class ActivityLayoutConfiguration : MyActivity(){

    private lateinit var layoutMain : LinearLayout
    private lateinit var edtColumnNum : EditText
    private lateinit var edtAutoScroll : EditText
    private lateinit var layoutBack : LinearLayout
    private lateinit var layoutConfirm : LinearLayout
    private var seekBarHasChanged: Boolean = false

    private lateinit var columnLL : LinearLayout
    private lateinit var autoScrollLL : LinearLayout

    private var seekBar : SeekBar? = null
    private var txtValue : TextView? = null
    private var txtTitle : TextView? = null
    private var txtMax : TextView? = null
    private var txtMin : TextView? = null
    /**
     * Font percentage range and step; with 50 to 150 and step 1 the seek bar spans 100 positions.
     */
    var MIN_SIZE_FONT = 50
    var MAX_SIZE_FONT = 150
    var STEP_SEEKBAR = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(configTheme!!.currentTheme)
        setContentView(R.layout.activity_layout_configuration)
        initializeObjects()
    }

    /**
     * Runs before onCreate, so the language must come from a Config built on the incoming context;
     * the wrapped context then localises every resource this activity loads.
     */
    override fun attachBaseContext(newBase: Context?) {
        val config = Config(newBase!!)
        super.attachBaseContext(Functions.changeLanguage(newBase, config.language))
    }

    private fun initializeObjects(){
        val config = Config(this)
        layoutMain = findViewById(R.id.layoutMain)
        edtColumnNum = findViewById(R.id.edtColumnNum)
        edtAutoScroll = findViewById(R.id.edtAutoScrollTimestamp)
        layoutBack = findViewById(R.id.layoutBack)
        layoutConfirm = findViewById(R.id.layoutConfirm)

        Functions.hideKeyboardTouchOutSide(layoutMain,this)

        // On non-tablets the column and auto-scroll rows are hidden. The auto-scroll field is
        // still filled below, so Confirm re-saves that value unchanged.
        if(!Functions.isTablet(this)){
            columnLL = findViewById(R.id.columnLL)
            autoScrollLL = findViewById(R.id.autoScrollLL)

            columnLL.visibility = View.GONE
            autoScrollLL.visibility = View.GONE

        }else{
            edtColumnNum.setText(config.numColumn.toString())
            // Rejects a leading zero and limits the field to two digits, counted after the insertion
            // replaces the selected span
            val filter = InputFilter { source, _, _, dest, dstart, dend ->
                if (dstart == 0 && source == "0") {
                    ""
                } else if (dest.length - (dend - dstart) + source.length > 2) {
                    ""
                } else {
                    null
                }
            }

            // Clears the field whenever its whole text parses to 0. For example, deleting the "1"
            // from "10" leaves "0", which the filter cannot catch because the source is empty.
            // Non-numeric text throws NumberFormatException, which is ignored.
            edtColumnNum.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!s.toString().isEmpty()) {
                        try {
                            if (s.toString().toInt() == 0) {
                                edtColumnNum.setText("")
                            }
                        } catch (e: java.lang.Exception) {

                        }
                    }

                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
            // Assigning the array replaces any filters set earlier, such as from the layout XML,
            // so this filter alone governs input.
            edtColumnNum.filters= arrayOf(filter)
        }

        // The setting is stored in milliseconds but edited in whole seconds; integer division
        // truncates, so 7500 shows as 7.
        val timestampSeconds = (config.autoScrollTimestamp / 1000)
        edtAutoScroll.setText(timestampSeconds.toString())

        layoutBack.setOnClickListener {
            finish()
        }
        layoutConfirm.setOnClickListener {

            // A blank field leaves the stored value untouched rather than saving zero.
            if(!edtColumnNum.text.toString().isBlank()){
                Functions.saveConfig(applicationContext,edtColumnNum.text.toString().toInt(),Config.NUM_COLUMN_KEY)
            }
            if(!edtAutoScroll.text.toString().isBlank()){
                // Converts seconds back to milliseconds, e.g. 7 becomes 7000.
                Functions.saveConfig(applicationContext,edtAutoScroll.text.toString().toInt()*1000,Config.AUTO_SCROLL_TIMESTAMP_KEY)
            }

            // Takes the percentage from the displayed label, e.g. "85%" becomes 85, so it saves
            // exactly what setValueSeekBar last showed.
            Functions.saveConfig(applicationContext,this.txtValue!!.text.toString().replace("%","").toInt(),Config.PERCENTAGE_SIZE_KEY)

            Functions.sendNotificationUI(this, OptSubMenuSetting.OPT_LAYOUT_CONFIGURATION,true)
        }


        // initalize seek bar
        initializeSeekBar(config)
    }

    private fun initializeSeekBar(config: Config){
        txtTitle = findViewById(R.id.txtSeekBarTitle)
        seekBar = findViewById(R.id.seekbar)
        txtMin = findViewById(R.id.txtMin)
        txtMax = findViewById(R.id.txtMax)
        txtValue = findViewById(R.id.txtValue)
        txtTitle!!.text = getString(R.string.fontSize)

        // (150 - 50) / 1 = 100, so progress 0 means 50% and progress 100 means 150%.
        val seekBarMaxValue = (MAX_SIZE_FONT -MIN_SIZE_FONT) / STEP_SEEKBAR
        seekBar!!.max = seekBarMaxValue

        val currentPercApp = config.percentageSize
        // Maps the stored percentage to a fraction of the range, e.g. 120 gives (120 - 50) / 100 =
        // 0.7, which becomes progress 70.
        val percentage = (currentPercApp-MIN_SIZE_FONT).toDouble()/ (MAX_SIZE_FONT - MIN_SIZE_FONT)
        val seekBarInitValue = (seekBarMaxValue*percentage).toInt()

        setValueSeekBar(seekBar!!, txtValue!!, seekBarInitValue)

        val textMax = MAX_SIZE_FONT.toString()+"%"
        txtMax!!.text = Functions.formatTextMultiFontSize(textMax,1.5f,1.2f,Functions.getFontApp(applicationContext,"Montserrat-SemiBold"),Functions.getFontApp(applicationContext,"Montserrat-Regular"),"%",true)

        val textMin = MIN_SIZE_FONT.toString()+"%"
        txtMin!!.text = Functions.formatTextMultiFontSize(textMin,1.5f,1.2f,Functions.getFontApp(applicationContext,"Montserrat-SemiBold"),Functions.getFontApp(applicationContext,"Montserrat-Regular"),"%",true)

        seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only drags by the user are handled; the programmatic setting of progress in
            // setValueSeekBar reports fromUser as false.
            override fun onProgressChanged(seek: SeekBar, newProgress: Int, fromUser: Boolean) {
                if (fromUser) {
                    setValueSeekBar(seek, txtValue!!, newProgress)
                    this@ActivityLayoutConfiguration.seekBarHasChanged = true
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })
    }

    /**
     * Sets the progress and shows 50 + progress × step as a percentage, e.g. progress 30 shows
     * "80%". The digits and the "%" sign are drawn with two font sizes and faces.
     */
    private fun setValueSeekBar(seek: SeekBar, txtValue: TextView, newProgress: Int){
        seek.progress = newProgress
        val value = MIN_SIZE_FONT+ (newProgress * STEP_SEEKBAR)

        val valuePerc = value.toString()+"%"

        txtValue.text = Functions.formatTextMultiFontSize(valuePerc,1.5f,1.2f,Functions.getFontApp(applicationContext,"Montserrat-SemiBold"),Functions.getFontApp(applicationContext,"Montserrat-Regular"),"%",true)
    }

    companion object{
        /**
         * 100% lies in the middle of the 50–150 range, at seek bar progress 50.
         */
        var DEFAULT_SIZE_FONT = 100
    }


}
