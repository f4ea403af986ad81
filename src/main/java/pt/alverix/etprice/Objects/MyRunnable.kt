/*
 * Runnable whose subclasses read killMe to stop repeating themselves.
 */
package pt.alverix.etprice.Objects

open class MyRunnable : Runnable {
    var killMe = false

    override fun run(){ }
}
