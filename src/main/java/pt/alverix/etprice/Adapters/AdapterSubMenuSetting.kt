/*
 * Builds the rows of a settings submenu list, each tied to one OptSubMenuSetting. getView reads a
 * fresh Config and picks a row type from the option's code. Six display options become checkbox
 * rows that show their current stored flag, and any other option becomes a plain row with a title
 * and an optional icon. A tap on a checkbox row's layout is passed on to the host ListView as an
 * item click, so the list's own listener handles it. Each row is inflated new on every call, and
 * convertView is never reused.
 */
package pt.alverix.etprice.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import pt.alverix.etprice.Activities.ActivitySettings
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.OptSubMenuSetting
import pt.alverix.etprice.R

/**
 * lst may be null, and then taps on checkbox rows are not passed on to any list.
 */
class AdapterSubMenuSetting(data: List<OptSubMenuSetting>, _activitySettings: ActivitySettings, private val lst: ListView?) : ArrayAdapter<OptSubMenuSetting>(_activitySettings, R.layout.adapter_submenu_setting, data) {
    private inner class ViewHolder {
        var txtTitle: TextView? = null
        var img: ImageView? = null
        var chk: CheckBox? = null
        var edtColumn: EditText? = null
        var layoutMain: RelativeLayout? = null
    }

    private val lstSubMenu: List<OptSubMenuSetting> = data
    private val activitySettings: ActivitySettings = _activitySettings
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Config is built for each row drawn, so a checkbox shows the stored value at the moment
        // the row is rendered.
        val config = Config(activitySettings)
        val optSubMenu = lstSubMenu[position]
        // OPT_SHOW_PROMO maps to showOldPrice and OPT_SHOW_HIGHLIGHT_FIRST to showHighlight, so
        // the option names do not match the Config fields one to one.
        return when (optSubMenu.opt) {
            OptSubMenuSetting.OPT_SHOW_FAMILY -> getChkOptSubmenu(optSubMenu, convertView, parent, position, config.showByFamily)
            OptSubMenuSetting.OPT_SHOW_UNIT -> getChkOptSubmenu(optSubMenu, convertView, parent, position, config.showUnit)
            OptSubMenuSetting.OPT_SHOW_IMAGE -> getChkOptSubmenu(optSubMenu, convertView, parent, position, config.showImage)
            OptSubMenuSetting.OPT_SHOW_PROMO -> getChkOptSubmenu(optSubMenu, convertView, parent, position, config.showOldPrice)
            OptSubMenuSetting.OPT_SHOW_UNAVAILABLE -> getChkOptSubmenu(optSubMenu, convertView, parent, position, config.showUnavailable)
            OptSubMenuSetting.OPT_SHOW_HIGHLIGHT_FIRST -> getChkOptSubmenu(optSubMenu, convertView, parent, position, config.showHighlight)
            else -> getNormalOptSubmenu(optSubMenu, convertView, parent)
        }
    }

    private fun getChkOptSubmenu(option: OptSubMenuSetting, convertView: View?, parent: ViewGroup, position: Int, chkValue: Boolean): View {
        val holder = ViewHolder()
        // The local convertView hides the parameter, so the passed-in recycled view is ignored.
        val convertView: View = LayoutInflater.from(context).inflate(R.layout.adapter_submenu_setting_chk, parent, false)
        holder.txtTitle = convertView.findViewById(R.id.txtTitle)
        holder.chk = convertView.findViewById(R.id.chk)
        holder.layoutMain = convertView.findViewById(R.id.layoutMain)
        holder.chk!!.isChecked = chkValue
        holder.txtTitle!!.text = option.title
        // performItemClick with id 0 makes the ListView's item listener get this row's position,
        // as if the row itself had been tapped.
        holder.layoutMain!!.setOnClickListener {
            if (lst != null) {
                //simulate item's click
                lst.performItemClick(convertView, position, 0)
            }
        }
        return convertView
    }

    /**
     * Works like the checkbox row, but shows edtValue as text in an EditText.
     */
    private fun getEdtOptSubmenu(option: OptSubMenuSetting, convertView: View?, parent: ViewGroup, position: Int, edtValue: Int): View {
        val holder = ViewHolder()
        val convertView: View = LayoutInflater.from(context).inflate(R.layout.adapter_submenu_setting_edt, parent, false)
        holder.txtTitle = convertView.findViewById(R.id.txtTitle)
        holder.edtColumn = convertView.findViewById(R.id.edtText)
        holder.layoutMain = convertView.findViewById(R.id.layoutMain)
        holder.txtTitle!!.text = option.title
        holder.edtColumn!!.setText(edtValue.toString())
        holder.layoutMain!!.setOnClickListener {
            if (lst != null) {
                //simulate item's click
                lst.performItemClick(convertView, position, 0)
            }
        }
        return convertView
    }

    private fun getNormalOptSubmenu(option: OptSubMenuSetting, convertView: View?, parent: ViewGroup): View {
        val holder = ViewHolder()
        val convertView: View = LayoutInflater.from(context).inflate(R.layout.adapter_submenu_setting, parent, false)
        holder.txtTitle = convertView.findViewById(R.id.txtTitle)
        holder.img = convertView.findViewById(R.id.img)
        // An img of zero or less sets no resource, so the layout's own image stays.
        if (option.img > 0) holder.img!!.setImageResource(option.img)
        holder.txtTitle!!.text = option.title
        // Only plain rows keep their holder as the view tag.
        convertView.tag = holder
        return convertView
    }
}
