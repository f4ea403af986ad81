/*
 * Text view that always draws with the app font named by its textFontFamily XML attribute.
 */
package pt.alverix.etprice.Objects

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import pt.alverix.etprice.Functions
import pt.alverix.etprice.R

class MyTextView : AppCompatTextView {
    private var fontFamily: String? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        val array =
            context.obtainStyledAttributes(attrs, R.styleable.Fonts)

        val s = array.getString(R.styleable.Fonts_textFontFamily)

        if (s != null) {
            fontFamily = s
            // The override below ignores both arguments; this call just applies the app font now
            // that fontFamily is known.
            setTypeface(null, Typeface.NORMAL)
        }

        // The styled attributes must be recycled once read.
        array.recycle()
    }

    /**
     * Every typeface request, whatever its typeface and style, is replaced by Functions.getFontApp
     * for fontFamily.
     */
    override fun setTypeface(tf: Typeface?, style: Int) {
        super.setTypeface(Functions.getFontApp(context, fontFamily))
    }
}
