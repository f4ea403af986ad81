/*
 * Base activity that builds a ConfigTheme in onCreate and calls preventBarButtons on each resume,
 * which relies on onCreate having run.
 */
package pt.alverix.etprice.Objects

import android.os.Bundle

open class MyActivity : androidx.appcompat.app.AppCompatActivity() {
    var configTheme: ConfigTheme? = null
    open fun onUpdateUI(opt: Int){ }
    fun dataProcessed(){}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configTheme = ConfigTheme(this)
    }

    override fun onResume() {
        super.onResume()
        configTheme!!.preventBarButtons()
    }
}
