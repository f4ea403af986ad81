package pt.alverix.etprice.Objects

/**
 * One checkbox option: id is the config key saved with isChecked, text is what is shown.
 */
class GridViewChkOpt(var id: String, var text: String, var isChecked: Boolean) {
}
