/*
 * Holds one option: an id, an image value and optional text.
 */
package pt.alverix.etprice.Objects

class GridViewImgOpt(var id: Int = 0, var img: Int = 0, var text: String? = null) {
}
