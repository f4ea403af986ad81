/*
 * One settings submenu entry: an OPT_ id, an image resource and a title.
 */
package pt.alverix.etprice.Objects

/**
 * The no-argument form leaves opt and img at 0 and title null; 0 matches no OPT_ constant.
 */
class OptSubMenuSetting() {
    /**
     * Ids run from 1 to 18 with no repeats. They are grouped by main menu: general 1–9, price 10,
     * system 11–18.
     */
    companion object {
        /**General sub menus*/
        val OPT_LOGO = 1
        val OPT_BACKGROUND_IMG = 2
        val OPT_SHOW_FAMILY = 3
        val OPT_SHOW_UNIT = 4
        val OPT_SHOW_IMAGE = 5
        val OPT_SHOW_PROMO = 6
        val OPT_SHOW_UNAVAILABLE = 7
        val OPT_SHOW_HIGHLIGHT_FIRST = 8
        val OPT_LANGUAGE = 9
        /**Price*/
        val OPT_VISUAL_RESTRICTIONS = 10
        /**System*/
        val OPT_LAYOUT_CONFIGURATION = 11
        val OPT_FONT_CONFIGURATION = 12
        val OPT_PUBLICITY = 13
        val OPT_NETWORK = 14
        val OPT_ABOUT = 15
        val OPT_RESET = 16
        val OPT_HEADER = 17
        val OPT_PASSWORD = 18
    }

    internal var opt = 0
    internal var img: Int = 0
    internal var title: String? = null

    constructor(opt: Int, img: Int, title: String?) : this() {
        this.opt = opt
        this.img = img
        this.title = title
    }
}
