/*
 * Shows settings menu entries as rows of an icon and a title, and styles each row from its
 * OptMenuSetting.isSelected flag. The flags live on the shared item objects, so resetAllOption
 * clears them all and a caller can then mark one entry before the list is redrawn. resetAllOption
 * itself does not trigger a redraw.
 */
package pt.alverix.etprice.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import pt.alverix.etprice.Functions
import pt.alverix.etprice.Objects.OptMenuSetting
import pt.alverix.etprice.R

class AdapterMenuSetting(private val lstMenu: List<OptMenuSetting>, private val activity: Activity) : ArrayAdapter<OptMenuSetting>(activity, R.layout.adapter_menu_setting, lstMenu) {
    /**
     * Keeps the row's child views in its tag, so reused rows skip findViewById.
     */
    private inner class ViewHolder {
        var layoutMain: LinearLayout? = null
        var txtTitle: TextView? = null
        var img: ImageView? = null
    }
    fun resetAllOption(){
        for (i in lstMenu) i.isSelected = false
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item: OptMenuSetting = lstMenu.get(position)
        var holder: ViewHolder? = null
        var view: View? = null
        if (convertView == null) {
            holder = ViewHolder()
            view = LayoutInflater.from(context).inflate(R.layout.adapter_menu_setting, parent, false)
            holder.txtTitle = view.findViewById(R.id.txtTitle)
            holder.img = view.findViewById(R.id.img)
            holder.layoutMain = view.findViewById(R.id.layoutMain)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }
        // Selected rows take the activated text colour attribute and other rows take colorPrimary.
        // Both are resolved from the activity theme on each bind.
        val textViewColor: Int = Functions.getColorByAttr(activity,  com.bumptech.glide.R.attr.colorPrimary)
        val txtColorSelected: Int = Functions.getColorByAttr(activity,  R.attr.TextViewAdapterSettingTextColorActived)

        // An icon is set only when both resource ids are positive, and cleared otherwise, so a
        // reused row shows no other item's icon. The selected variant shows while isSelected is true.
        if (item.img > 0 && item.imgSelected>0) holder.img!!.setImageResource(if(item.isSelected) item.imgSelected else item.img)
        else holder.img!!.setImageDrawable(null)
        holder.txtTitle!!.text = item.titleMenu
        holder.txtTitle!!.setTextColor(if(item.isSelected)txtColorSelected else textViewColor)
        // Sets the activated state, so state-dependent drawables on the row can mark the selected
        // entry.
        holder.layoutMain!!.isActivated = item.isSelected
        return view!!
    }
}
