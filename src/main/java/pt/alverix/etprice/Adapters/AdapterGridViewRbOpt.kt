/*
 * Binds GridViewRbOpt items into grid cells made of a radio button and a caption, with the chosen
 * item identified by a string id in itemSelected. getView checks the cell whose id matches that
 * string, ignoring case, and gives it a theme-defined highlight colour and a bold font. Other
 * cells get the title colour and the regular font. Taps on the radio button or on the caption send
 * the cell's position and item to OnItemClicked. setItemSelected only updates the stored id, and
 * cells reflect it the next time they are bound.
 */
package pt.alverix.etprice.Adapters

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import android.widget.TextView

import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.GridViewRbOpt
import pt.alverix.etprice.OnItemClicked
import pt.alverix.etprice.R

class AdapterGridViewRbOpt(
    private val activity: Activity,
    private val arr: List<GridViewRbOpt>,
    private val onItemClicked: OnItemClicked,
    private var itemSelected: String
) : BaseAdapter() {
    private val mInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Holds the looked-up child views in the cell's tag, so recycling avoids repeated findViewById
     * calls.
     */
    class ViewHolder {
        var rButton: RadioButton? = null
        var txtInfo: TextView? = null
    }

    override fun getCount(): Int {
        return arr.size
    }

    override fun getItem(position: Int): GridViewRbOpt {
        return arr[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView: View? = convertView
        try {
            val holder: ViewHolder
            if (convertView == null) {
                holder = ViewHolder()
                convertView = mInflater.inflate(R.layout.adapter_gridview_rb_opt, null)
                holder.rButton = convertView.findViewById(R.id.rbutton)
                holder.txtInfo = convertView.findViewById(R.id.txtInfo)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            val gridViewRbOpt: GridViewRbOpt = arr.get(position)
            holder.txtInfo!!.setText(gridViewRbOpt.text)
            // The match ignores case, so an item id "abc" is selected when itemSelected is "ABC".
            val selected: Boolean = gridViewRbOpt.id.contentEquals(itemSelected, true)
            // Both colours are read from theme attributes of the activity, so they follow the
            // current theme.
            val textColor = if (selected) Functions.getColorByAttr(
                activity,
                R.attr.TextViewRadioButtonSelectedColor
            ) else Functions.getColorByAttr(activity, R.attr.TextViewColorTitle)


            val textTypeface: Typeface = if (selected) Functions.getFontApp(
                activity,
                "Montserrat-Bold"
            ) else Functions.getFontApp(activity, "Montserrat-Regular")
            holder.rButton!!.isChecked = selected
            holder.txtInfo!!.setTextColor(textColor)
            holder.txtInfo!!.setTypeface(textTypeface)
            // Listeners are replaced on every bind, so each closure holds this cell's position and
            // item rather than those of a recycled cell.
            holder.rButton!!.setOnClickListener(View.OnClickListener {
                onItemClicked.onItemClick(
                    position,
                    gridViewRbOpt
                )
            })
            holder.txtInfo!!.setOnTouchListener(OnTouchListener { v: View?, motionEvent: MotionEvent? ->
                // Only the lift that ends a tap selects, once per tap.
                if (motionEvent?.action == MotionEvent.ACTION_UP) onItemClicked.onItemClick(
                    position,
                    gridViewRbOpt
                )
                // Returning false leaves the touch unconsumed.
                false
            })
        } catch (ignored: Exception) {
        }
        return convertView!!
    }

    fun getItemSelected(): GridViewRbOpt? {
        for (item: GridViewRbOpt in arr)

            // Uses the same case-insensitive comparison as getView and returns the first match, or
            // null if none matches.
            if (item.id.contentEquals(itemSelected, true)) return item
        return null
    }

    fun setItemSelected(itemSelected: String) {
        this.itemSelected = itemSelected
    }
}
