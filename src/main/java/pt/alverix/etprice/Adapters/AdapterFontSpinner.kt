/*
 * Spinner adapter that lists Font entries, drawing each name in its own typeface so the choice
 * previews itself. Rows are recycled: a new row gets an ItemHolder stored in its tag, and a reused
 * row reads that holder back instead of calling findViewById again.
 */
package pt.alverix.etprice.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import pt.alverix.etprice.Objects.Font
import pt.alverix.etprice.R

class AdapterFontSpinner(val context: Context, var dataSource: List<Font>) : BaseAdapter() {

    private val inflater: LayoutInflater =
            this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val rowView: View
        val holder: ItemHolder

        if (convertView == null) {
            rowView = this.inflater.inflate(R.layout.spinner_orientation_item, parent, false)
            holder = ItemHolder(rowView)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = rowView.tag as ItemHolder
        }

        // Name and typeface are both set on every bind, because a recycled row still shows the
        // previous font.
        holder.label.text = dataSource[position].name
        holder.label.typeface = dataSource[position].typeface
        return rowView
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    /**
     * The id is just the position, so ids shift if dataSource is replaced.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class ItemHolder(row: View?) {
        /**
         * The cast throws if row is null or has no R.id.text view.
         */
        val label: TextView = row?.findViewById(R.id.text) as TextView
    }
}
