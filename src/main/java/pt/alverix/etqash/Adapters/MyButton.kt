package pt.alverix.etqash.Adapters

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import pt.alverix.etprice.Functions
import pt.alverix.etprice.R

class MyButton : AppCompatButton {

    private var fontFamily: String?=null

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context,attrs,defStyle){
        init(context,attrs)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context,attrs){
        init(context,attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?){
        // Only the font family of the Fonts styleable is read, and it stays null when unset.
        val array = context.obtainStyledAttributes(attrs,R.styleable.Fonts)
        fontFamily = array.getString(R.styleable.Fonts_textFontFamily)
        // The typed array must be recycled once read.
        array.recycle()
        // A set font name draws the text in that app font.
        if (fontFamily != null) typeface = Functions.getFontApp(context, fontFamily)
    }
}
