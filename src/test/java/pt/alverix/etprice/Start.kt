package pt.alverix.etprice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pt.alverix.etprice.Objects.Config

/**
 * Not a test: starts the app in its host, Robolectric, on a tablet screen, as a device would, for
 * the number of seconds given (mvn test -Dtest=Start -Dseconds=120). The web server answers on
 * port 9001 meanwhile, and target/screen.png shows the board every few seconds.
 */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        Host.systemFonts()
        val activity = Host.startBoard().get()
        val config = Config(RuntimeEnvironment.getApplication())
        println("HTTP user: ${config.httpUser}  password: ${config.httpPassword}")
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "60").toLong()
        var last = System.currentTimeMillis()
        var shot = 0L
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            // Each pass draws a frame, as a screen would; every few seconds it is saved.
            root.draw(Canvas(bitmap))
            if (now - shot >= 3000) {
                shot = now
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
