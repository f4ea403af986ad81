/*
 * Describes a font by name, path and source type, FROM_ASSETS (1) or FROM_SYSTEM (2), with its
 * Typeface; the empty constructor leaves all four null.
 */
package pt.alverix.etprice.Objects

import android.graphics.Typeface

class Font {
    companion object {
        const val FROM_ASSETS = 1
        const val FROM_SYSTEM = 2
    }

    var name: String? = null
    var path: String? = null
    var sourceType: Int? = null

    var typeface: Typeface? = null

    constructor() {}

    constructor(name: String, path: String, sourceType: Int, typeface: Typeface) {
        this.name = name
        this.path = path
        this.sourceType = sourceType
        this.typeface = typeface
    }


}
