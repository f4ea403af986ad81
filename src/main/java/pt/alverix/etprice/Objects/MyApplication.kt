/*
 * Sets up process-wide state at app start: it makes sure an HTTP password exists, obtains the web
 * server and tracks live activities. Activities are inserted at index 0 when created, so the list
 * runs newest first, and are removed by identity when destroyed. The web server starts when the
 * process comes to the foreground and stops on ON_DESTROY, driven by the ProcessLifecycleOwner
 * observer registered in onCreate.
 */
package pt.alverix.etprice.Objects

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import java.io.IOException
import java.util.ArrayList

import pt.alverix.etprice.Databases.DatabaseHandler
import pt.alverix.etprice.Functions

class MyApplication : Application(), LifecycleObserver {

    private val TAG = MyApplication::class.java.name
    private var webServer: WebServer? = null
    private var db: DatabaseHandler? = null
    var arrActivityInMemory: ArrayList<Activity>? = null

    override fun onCreate() {
        super.onCreate()

        arrActivityInMemory = ArrayList()
        var config = Config(this)
        db = DatabaseHandler(this)
        // Generate a default HTTP password when none is configured
        if (config.httpPassword.trim().equals("", ignoreCase = true)) {
            // Saves the first 6 characters of Functions.getHash() under HTTP_PWD_KEY; because the
            // check trims first, a password of only spaces is replaced too.
            Functions.saveConfig(
                this,
                Functions.getHash().substring(0, 6),
                Config.HTTP_PWD_KEY
            )
            // Config is rebuilt after saving so this local copy reflects the stored value.
            config = Config(this)
        }
        Log.d(
            TAG,
            "user = " + config.httpUser
        )

        webServer = WebServer.getInstance(this)
        // Registers this object so the annotated methods below follow process-wide foreground and
        // background changes rather than any single activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    private val activityLifecycleCallbacks: ActivityLifecycleCallbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            Log.d(TAG, "onActivityCreated ")
            // Inserting at 0 keeps the most recently created activity first.
            arrActivityInMemory!!.add(0, activity)
        }

        override fun onActivityStarted(activity: Activity) {
            Log.d(TAG, "onActivityStarted ")
        }

        override fun onActivityResumed(activity: Activity) {
            Log.d(TAG, "onActivityResumed ")
        }

        override fun onActivityPaused(activity: Activity) {
            Log.d(TAG, "onActivityPaused ")
        }

        override fun onActivityStopped(activity: Activity) {
            Log.d(TAG, "onActivityStopped ")
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
            Log.d(TAG, "onActivitySaveInstanceState ")
        }

        override fun onActivityDestroyed(activity: Activity) {
            Log.d(TAG, "onActivityDestroyed ")
            // Removes the destroyed instance itself. Breaking right after removeAt keeps the fixed
            // size l valid.
            var i = 0
            val l = arrActivityInMemory!!.size
            while (i < l) {
                if (arrActivityInMemory!![i] === activity) {
                    arrActivityInMemory!!.removeAt(i)
                    break
                }
                i++
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onAppForegrounded() {
        try {
            if (!webServer!!.isAlive) {
                // The isAlive check keeps repeated foregrounding from starting it twice. The
                // argument is NanoHTTPD's socket read timeout in milliseconds: 216000000 ms is 60
                // hours. A failing start is only printed, leaving the server down.
                webServer!!.start(216000000)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onAppForegroundedResume() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onAppBackgroundedPause() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onAppBackgrounded() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onAppDestroy() {
        try {
            // Any failure while stopping is only logged.
            webServer!!.stop()
        } catch (e: Exception) {
            Log.d(TAG, "onAppDestroy($e)")
        }
    }
}
