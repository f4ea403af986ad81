package pt.alverix.etprice.Objects

/**
 * One radio-button option: id is what is saved when it is chosen, text is what is shown.
 */
class GridViewRbOpt(var id: String, var text: String) {
}
