package pt.alverix.etprice

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pt.alverix.etprice.Activities.ActivityMain
import pt.alverix.etprice.Databases.DatabaseHandler
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.Family
import pt.alverix.etprice.Objects.Product
import pt.alverix.etprice.Objects.WebServer

/** What the tests share: the host's start, data, waiting for the board, and HTTP requests. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    private val started = ArrayList<ActivityController<*>>()

    /** Starts the board as a device would, with lifecycle-process's provider installed. */
    fun startBoard(): ActivityController<ActivityMain> {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        return launch(ActivityMain::class.java)
    }

    /** Starts an activity, or the one that an intent names, as the host does for startActivity. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { started.add(it) }

    private fun controller(activity: Activity) = started.last { it.get() === activity }

    /** The activity that the app asked to start last, started by the host over the current one. */
    fun launchNext(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        val below = controller(from).pause()
        @Suppress("UNCHECKED_CAST")
        val next = launch(Class.forName(intent.component!!.className) as Class<Activity>, intent).get()
        below.stop()
        return next
    }

    /** The host's part once the top activity has finished: the one below it comes back. */
    fun back(top: Activity): Activity {
        waitUntil { top.isFinishing }
        val topController = controller(top).pause()
        val belowController = started.last { it !== topController && !it.get().isDestroyed }
        belowController.restart().resume()
        topController.stop().destroy()
        waitUntil { true }
        return belowController.get()
    }

    /** /system/fonts, which every device has and these machines lack, with a font in it. */
    fun systemFonts() {
        val dir = File("/system/fonts")
        if (dir.list().isNullOrEmpty()) {
            dir.mkdirs()
            File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").copyTo(File(dir, "DejaVuSans.ttf"))
        }
    }

    /**
     * Ends what a test started: its activities (so that the process leaves the foreground) and the
     * web server, which the sandbox's next test would otherwise find on the port.
     */
    fun finish() {
        WebServer.getInstance(app).stop()
        for (controller in started.reversed()) {
            val state = (controller.get() as ComponentActivity).lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
            if (state.isAtLeast(Lifecycle.State.CREATED)) controller.destroy()
        }
        started.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Runs the main looper until the board's load threads have ended, all that they posted has run,
     * and cond holds.
     */
    fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val loaded = Thread.getAllStackTraces().values.none { trace ->
                trace.any { it.methodName.startsWith("loadFamiliesFromDb") }
            }
            shadowOf(Looper.getMainLooper()).idle()
            if (loaded && cond()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }

    fun family(code: String, name: String, order: Int, vararg products: Product, highlight: Boolean = false) =
        Family().apply {
            this.code = code; this.name = name; this.order = order; this.highlight = highlight
            this.products = arrayListOf(*products)
        }

    fun product(code: String, name: String, price: Double, unit: String = "kg", order: Int = 0,
                promo: Double = 0.0, unavailable: Boolean = false) =
        Product().apply {
            this.code = code; this.name = name; currentPrice = price; this.unit = unit; this.order = order
            promoPrice = promo; this.unavailable = unavailable
        }

    fun seed(vararg families: Family) {
        val db = DatabaseHandler(app)
        for (f in families) {
            val id = db.addFamily(f)
            for (p in f.products!!) db.addProduct(p, id)
        }
        db.close()
    }

    /** Taps the keyboard dialog's digit buttons. */
    fun press(dialog: Dialog, digits: String) = digits.forEach { d ->
        dialog.findViewById<View>(R.id::class.java.getField("btn$d").getInt(null)).performClick()
    }

    /** The board's views in order, as the texts of their family names or product names. */
    fun boardTexts(group: ViewGroup): List<String> = (0 until group.childCount).map { group.getChildAt(it) }
        .filter { it.tag != null }
        .map { v -> (v.findViewById<android.widget.TextView>(R.id.familyName) ?: v.findViewById(R.id.productName)).text.toString() }

    /** The board's row for a product, by its shown name. */
    fun productRow(group: ViewGroup, name: String): View = (0 until group.childCount).map { group.getChildAt(it) }
        .first { it.findViewById<android.widget.TextView>(R.id.productName)?.text == name }

    /** The colour of a view's selector background's shape at the given state index, as the app paints it. */
    fun shapeColor(view: View, index: Int) =
        ((view.background.constantState as DrawableContainer.DrawableContainerState).children[index] as GradientDrawable).color!!.defaultColor

    /** Every family in the database with its products, as codes. */
    fun codes() = DatabaseHandler(app).getFamilies(false, true).map { f -> f.code + f.products!!.map { it.code } }

    fun request(method: String, path: String, body: String = "", password: String? = Config(app).httpPassword): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI("http://localhost:9001$path"))
            .method(method, HttpRequest.BodyPublishers.ofString(body))
        if (password != null) {
            val auth = Base64.getEncoder().encodeToString("${Config(app).httpUser}:$password".toByteArray())
            builder.header("Authorization", "Basic $auth")
        }
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }
}
