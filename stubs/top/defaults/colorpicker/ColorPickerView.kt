/*
 * Stand-in for top.defaults.colorpicker.ColorPickerView, which no registry serves. A small colour
 * picker written for this app, with only the members that it calls: the upper part picks hue
 * (across) and saturation (down), the bar below it the brightness.
 */
package top.defaults.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

fun interface ColorObserver {
    fun onColor(color: Int, fromUser: Boolean, shouldPropagate: Boolean)
}

class ColorPickerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val hsv = floatArrayOf(0f, 0f, 1f)
    private var alphaValue = 255
    private var alphaEnabled = true
    private var brightnessEnabled = true
    private val observers = ArrayList<ColorObserver>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** The picked colour; opaque while alpha is disabled. */
    val color: Int
        get() = Color.HSVToColor(if (alphaEnabled) alphaValue else 255, hsv)

    fun setInitialColor(color: Int) {
        Color.colorToHSV(color, hsv)
        alphaValue = Color.alpha(color)
        changed(false)
    }

    /**
     * In this stub the flag only changes whether color includes alpha. Unlike the library, no
     * alpha slider is drawn or can be touched, so alpha stays as setInitialColor left it.
     */
    fun setEnabledAlpha(enabled: Boolean) {
        alphaEnabled = enabled
        invalidate()
    }

    fun setEnabledBrightness(enabled: Boolean) {
        brightnessEnabled = enabled
        if (!enabled) hsv[2] = 1f
        invalidate()
    }

    fun subscribe(observer: ColorObserver) {
        observers.add(observer)
    }

    private fun planeHeight(): Float = if (brightnessEnabled) height * 0.8f else height.toFloat()

    private fun changed(fromUser: Boolean) {
        invalidate()
        for (observer in observers) observer.onColor(color, fromUser, true)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_DOWN && event.action != MotionEvent.ACTION_MOVE) return true
        val x = (event.x / width).coerceIn(0f, 1f)
        if (brightnessEnabled && event.y > planeHeight()) {
            hsv[2] = x
        } else {
            hsv[0] = x * 359.9f
            hsv[1] = 1f - (event.y / planeHeight()).coerceIn(0f, 1f)
        }
        changed(true)
        return true
    }

    /**
     * In this stub a rectangle is drawn, with hue across and saturation down and a brightness bar
     * below it. The library instead shows a round hue-saturation wheel with brightness and alpha
     * sliders.
     */
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val plane = planeHeight()
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, 1f)) }
        paint.shader = LinearGradient(0f, 0f, w, 0f, hues, null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, plane, paint)
        paint.shader = LinearGradient(0f, 0f, 0f, plane, Color.TRANSPARENT, Color.WHITE, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, plane, paint)
        paint.shader = null
        paint.color = Color.argb(((1f - hsv[2]) * 255).toInt(), 0, 0, 0)
        canvas.drawRect(0f, 0f, w, plane, paint)
        if (brightnessEnabled) {
            val full = Color.HSVToColor(floatArrayOf(hsv[0], hsv[1], 1f))
            // A shader is drawn with the paint's alpha, so the darkening layer's alpha goes.
            paint.color = Color.BLACK
            paint.shader = LinearGradient(0f, 0f, w, 0f, Color.BLACK, full, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, plane, w, height.toFloat(), paint)
            paint.shader = null
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = if (hsv[2] > 0.5f) Color.BLACK else Color.WHITE
        canvas.drawCircle(hsv[0] / 360f * w, (1f - hsv[1]) * plane, 12f, paint)
        paint.style = Paint.Style.FILL
    }
}
