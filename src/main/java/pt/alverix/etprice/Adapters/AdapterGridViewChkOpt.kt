/*
 * Binds a list of GridViewChkOpt items to rows with a checkbox and a label, using the bold font
 * when an item is checked. Taps on a row's main layout go to the OnItemClicked callback with the
 * position and item. The adapter never toggles state itself: the caller flips isChecked and calls
 * notifyDataSetChanged. allData hands back the constructor's list so the caller can read the final
 * flags.
 */
package pt.alverix.etprice.Adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.GridViewChkOpt
import pt.alverix.etprice.OnItemClicked
import pt.alverix.etprice.R

class AdapterGridViewChkOpt(private val activity: Activity, private val arr: List<GridViewChkOpt>, private val onItemClicked : OnItemClicked) : BaseAdapter() {

    private val mInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    internal class ViewHolder {
        var layoutMain: RelativeLayout? = null
        var chkButton: CheckBox? = null
        var txtInfo: TextView? = null
    }

    /**
     * Returns the same list held by the adapter, not a copy, so it reflects toggles made through
     * getItem.
     */
    fun allData(): List<GridViewChkOpt> {
        return arr
    }

    override fun getCount(): Int {
        return arr.size
    }

    override fun getItem(position: Int): GridViewChkOpt {
        return arr[position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertViewTmp = convertView

        try {
            val item = arr[position]
            val holder: ViewHolder
            if (convertViewTmp == null) {
                holder = ViewHolder()
                convertViewTmp = mInflater.inflate(R.layout.adapter_gridview_chk_opt, null)
                holder.layoutMain = convertViewTmp!!.findViewById(R.id.layoutMain)
                holder.chkButton = convertViewTmp.findViewById(R.id.chkbutton)
                holder.txtInfo = convertViewTmp.findViewById(R.id.txtInfo)
                convertViewTmp.tag = holder
            } else {
                holder = convertViewTmp.tag as ViewHolder
            }


            val colorGrey = Functions.getColorByAttr(activity, R.attr.TextViewColorTitle)
            // The font is re-chosen on each bind, because a recycled view may still carry the
            // previous row's weight.
            val typeface = if (item.isChecked) Functions.getFontApp(activity, "Montserrat-Bold") else Functions.getFontApp(activity, "Montserrat-Regular")

            holder.txtInfo!!.setTextColor(colorGrey)
            holder.txtInfo!!.typeface = typeface
            holder.txtInfo!!.text = item.text
            holder.chkButton!!.isChecked = item.isChecked

            // The listener is replaced on every bind so a recycled row reports its current
            // position and item, not an earlier one.
            holder.layoutMain!!.setOnClickListener { onItemClicked.onItemClick(position, item) }
        } catch(e:Exception) {}

        return convertViewTmp!!
    }
}
