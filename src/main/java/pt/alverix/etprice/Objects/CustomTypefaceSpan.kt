/*
 * Applies a given Typeface object to spanned text instead of a family name, both when drawing and
 * when measuring, so measured widths match drawn text.
 */
package pt.alverix.etprice.Objects

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(fontFamily: String?, private val newType: Typeface) : TypefaceSpan(fontFamily) {
    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, newType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, newType)
    }

    companion object {

        private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
            val old = paint.typeface
            // A paint without a typeface counts as NORMAL, so nothing is faked.
            val oldStyle = old?.style ?: 0

            // styles the old typeface had that the new one lacks are faked
            val fake = oldStyle and tf.style.inv()
            if ((fake and Typeface.BOLD) != 0) {
                paint.isFakeBoldText = true
            }

            if ((fake and Typeface.ITALIC) != 0) {
                paint.textSkewX = -0.25f
            }

            paint.typeface = tf
        }
    }
}
