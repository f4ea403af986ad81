/*
 * Holds one colour option; the layout showing it is set later.
 */
package pt.alverix.etprice.Objects

import android.widget.LinearLayout

class GridViewColorOpt(var id: String, var text: String, var color: String) {
    var layout: LinearLayout? = null
}
