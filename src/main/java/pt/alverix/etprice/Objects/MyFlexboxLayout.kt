package pt.alverix.etprice.Objects

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.google.android.flexbox.FlexLine
import com.google.android.flexbox.FlexboxLayout

import pt.alverix.etprice.Functions
import pt.alverix.etprice.R

/**
 * Flexbox that keeps every line at least one family row tall. When a line would start right after
 * a Family view, it inserts an invisible spacer first.
 */
class MyFlexboxLayout : FlexboxLayout {
    constructor(context: Context?) : super(context) {}
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun onNewFlexItemAdded(
        view: View?,
        index: Int,
        indexInFlexLine: Int,
        flexLine: FlexLine?
    ) {
        val config = Config(context)

        /*
         * Para Font e Layout
         * Temos de garantir que uma linha tem sempre a altura de uma família,
         * mesmo que esteja vazia.
         * Quando uma nova linha começa logo após uma família, é inserida antes dela
         * uma família invisível para a passar para a linha seguinte.
         */

        if (indexInFlexLine == 0) {

            if (getChildAt((index - 1))?.tag is Family) {
                val view =
                    View.inflate(context, R.layout.flex_layout_family, null)

                // Null tag so the spacer never counts as a Family when a later line starts after
                // it.
                view.tag = null

                view.findViewById<TextView>(R.id.familyName).also {
                    // Sized with the same percentage and dimen as a real family name, so the
                    // spacer is exactly one family row tall.
                    Functions.applySize(
                        context,
                        config.percentageSize,
                        it,
                        R.dimen.txtFamilyNameSize
                    )
                    // Any single character gives the TextView a line height. The text itself is
                    // never seen.
                    it.text = "."
                }

                // INVISIBLE, not GONE, so the spacer still takes up space in the layout.
                view.visibility = View.INVISIBLE

                // Inserting at index - 1 puts the spacer before the family, which pushes the
                // family onto the next line.
                addView(view, (index - 1))
            }
        }
    }
}
