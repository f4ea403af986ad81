/*
 * One main settings menu entry: its SETTINGS_ id, normal and selected images, titles, selected
 * state and its submenu entries.
 */
package pt.alverix.etprice.Objects

class OptMenuSetting(
    var opt: Int,
    var img: Int,
    var imgSelected: Int,
    var titleMenu: String?,
    var titleSubMenu: String,
    var isSelected: Boolean,
    lstSubMenu: List<OptSubMenuSetting>) {
    companion object {
        /**Main Menu Settings*/
        const val SETTINGS_GENERAL = 1
        const val SETTINGS_PRICE = 2
        const val SETTINGS_SYSTEM = 3
    }
    var lstSubMenu: List<OptSubMenuSetting> = emptyList()

    init {
        // Replaces the empty default with the list passed to the constructor.
        this.lstSubMenu = lstSubMenu
    }
}
