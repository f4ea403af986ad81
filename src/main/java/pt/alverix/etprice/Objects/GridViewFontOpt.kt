/*
 * Pairs a font's id, name and path with a colour id and value.
 */
package pt.alverix.etprice.Objects

class GridViewFontOpt(var fontId: String, var fontName: String, var fontPath: String, var colorId: String, var color: String) {
}
