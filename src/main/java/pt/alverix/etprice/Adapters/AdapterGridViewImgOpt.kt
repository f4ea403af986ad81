/*
 * Binds a list of GridViewImgOpt items into grid cells that each show an image, a caption and a
 * radio button, with at most one item checked. The checked item is tracked by the id stored in
 * itemSelected rather than by position, and getView compares each item's id against it whenever a
 * cell is bound. Taps on the radio button, the image or the caption all report the cell's position
 * and item to the OnItemClicked callback. setItemSelected only changes the stored id, so cells
 * show the new choice when getView next binds them.
 */
package pt.alverix.etprice.Adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.GridViewImgOpt
import pt.alverix.etprice.OnItemClicked
import pt.alverix.etprice.R

/**
 * itemSelected holds an id that is matched against GridViewImgOpt.id. backgroundColor is a colour
 * string, such as "#FFFFFF", that is passed to Color.parseColor for every cell.
 */
class AdapterGridViewImgOpt(
    private val activity: Activity,
    private val arr: ArrayList<GridViewImgOpt>,
    private val onItemClicked: OnItemClicked,
    private var itemSelected: Int,
    private val backgroundColor: String
) : BaseAdapter() {
    private val mInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Caches the cell's child views in the view's tag, so a recycled cell skips the findViewById
     * lookups.
     */
    class ViewHolder {
        var llImg: ConstraintLayout? = null
        var img: ImageView? = null
        var rButton: RadioButton? = null
        var txtInfo: TextView? = null
    }

    override fun getCount(): Int {
        return arr.size
    }

    override fun getItem(position: Int): GridViewImgOpt {
        return arr[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        try {
            val holder: ViewHolder
            if (convertView == null) {
                holder = ViewHolder()
                convertView = mInflater.inflate(R.layout.adapter_gridview_img_opt, null)
                holder.llImg = convertView.findViewById(R.id.llImg)
                holder.img = convertView.findViewById(R.id.img)
                holder.rButton = convertView.findViewById(R.id.rbutton)
                holder.txtInfo = convertView.findViewById(R.id.txtInfo)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            val gridViewImgOpt: GridViewImgOpt = arr.get(position)
            // Every property is set again on each bind because a recycled cell still carries the
            // previous item's image, check state, font and listeners.
            holder.llImg!!.setBackgroundColor(Color.parseColor(backgroundColor))
            holder.img!!.setImageResource(gridViewImgOpt.img)
            holder.txtInfo!!.setText(gridViewImgOpt.text)
            // Example: with itemSelected 3, whichever item has id 3 is checked, wherever it sits
            // in the list. If no id matches, no cell is checked.
            val selected = gridViewImgOpt.id == itemSelected
            val textViewColorTitle: Int =
                Functions.getColorByAttr(activity, R.attr.TextViewColorTitle)
            val tf: Typeface? = if (selected) Functions.getFontApp(
                activity,
                "Montserrat-SemiBold"
            ) else Functions.getFontApp(activity, "Montserrat-Regular")
            holder.rButton!!.isChecked = selected
            holder.txtInfo!!.setTextColor(textViewColorTitle)
            holder.txtInfo!!.setTypeface(tf)
            // New listeners are attached on each bind, so the lambda captures this cell's position
            // and item and not those of the item the view showed before.
            holder.rButton!!.setOnClickListener(View.OnClickListener {
                onItemClicked.onItemClick(position, gridViewImgOpt)
            })
            holder.txtInfo!!.setOnTouchListener(OnTouchListener { v: View?, motionEvent: MotionEvent? ->
                // Only the lift that ends a tap selects, once per tap.
                if (motionEvent?.action == MotionEvent.ACTION_UP) onItemClicked.onItemClick(
                    position,
                    gridViewImgOpt
                )
                // Returning false leaves the event unconsumed.
                false
            })
            holder.img!!.setOnClickListener(View.OnClickListener {
                onItemClicked.onItemClick(position, gridViewImgOpt)
            })
        } catch (e: Exception) {
        }
        return convertView!!
    }

    fun getItemSelected(): GridViewImgOpt? {
        // Scans the list in order and returns the first item whose id equals itemSelected, or null
        // when none matches.
        for (item: GridViewImgOpt in arr) if (item.id == itemSelected) return item
        return null
    }

    fun setItemSelected(itemSelected: Int) {
        this.itemSelected = itemSelected
    }

}
