/*
 * Extends a horizontal scroll view so a listener gets the last scroll offsets once scrolling has
 * stopped. onScrollChanged stamps the time and keeps the newest offsets. On finger up, the touch
 * listener posts a runnable that keeps checking that timestamp. It finally hands the stored
 * offsets to the HorizontalViewScroll set through setHorizontalViewScroll.
 */
package pt.alverix.etprice.Objects

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView

import pt.alverix.etprice.Interfaces.HorizontalViewScroll

/**
 * Reports when a scroll has settled. After the finger lifts, it checks every TIME_RELEASE ms and
 * calls onScrollChangedFinished once no scroll change has happened for that long.
 */
class MyHorizontalView :HorizontalScrollView, View.OnTouchListener {
    /**
     * Time in ms of the latest onScrollChanged; the posted runnable measures quiet time from it.
     */
    private var time: Long = 0
    /**
     * Offsets from the latest onScrollChanged, kept so the listener gets the values of the final
     * scroll step.
     */
    private var l = 0
    private var t = 0
    private var oldl = 0
    private var oldt = 0
    private var myHandler: Handler? = null
    private val TIME_RELEASE:Long = 200

    private var horizontalViewScroll: HorizontalViewScroll? = null

    constructor(context: Context?) : super(context){
        setOnTouchListener(this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setOnTouchListener(this)
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        setOnTouchListener(this)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (handler == null) {
                    myHandler = Handler()
                }
            }
            MotionEvent.ACTION_UP -> {
                // Each finger lift posts its own runnable; killMe makes any later run of it return
                // at once.
                handler?.postDelayed(object : MyRunnable() {
                    public override fun run() {
                        if (killMe)
                            return
                        // Example: last scroll at 1000 ms and a check at 1150 gives 150 < 200, so
                        // it re-posts itself; the next check at 1350 gives 350 ≥ 200, so it
                        // reports.
                        if ((System.currentTimeMillis() - time) >= TIME_RELEASE) {
                            killMe = true
                            handler!!.removeCallbacks(this)
                            myHandler = null
                            horizontalViewScroll?.onScrollChangedFinished(l, t, oldl, oldt)
                        } else {
                            handler!!.postDelayed(this, TIME_RELEASE)
                        }
                    }
                }
                    , TIME_RELEASE)
            }
        }
        // Returning false lets the scroll view still handle the touch and scroll normally.
        return false
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        time = System.currentTimeMillis()
        this.l = l
        this.t = t
        this.oldl = oldl
        this.oldt = oldt
        super.onScrollChanged(l, t, oldl, oldt)
    }

    /**
     * Passing null stops the reports, because the call above is null-safe.
     */
    fun setHorizontalViewScroll(horizontalViewScroll: HorizontalViewScroll?) {
        this.horizontalViewScroll = horizontalViewScroll
    }
}
