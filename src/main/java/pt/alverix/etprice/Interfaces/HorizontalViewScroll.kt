package pt.alverix.etprice.Interfaces

/**
 * Told by MyHorizontalView when a scroll has settled, with its last scroll positions.
 */
interface HorizontalViewScroll {
    fun onScrollChangedFinished(l: Int, t: Int, oldl: Int, oldt: Int)
}
