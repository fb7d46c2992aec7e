/*
 * Gives the tests a common base. launch stores an ANDROID_ID and preferences, then sets up
 * MainActivity. idle, press, get and allowPermission each end by running the main looper, so the
 * app's posted work is done before any assertion. activity and controller can be used only after
 * launch. close destroys an activity still alive after each test.
 */
package fr.brivevio.screencall

import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.provider.Settings.Secure
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import fr.brivevio.screencall.activities.MainActivity
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID

/**
 * Launches MainActivity as the device would: a device of its own (ANDROID_ID) for each test, the
 * preferences it starts with, then the main looper run until idle.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: android.app.Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own random id.
     */
    val androidId = UUID.randomUUID().toString()
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Reading this before launch throws, since controller is lateinit.
     */
    val activity: MainActivity get() = controller.get()

    fun launch(firstLaunch: Boolean = false, vararg prefs: Pair<String, String>): MainActivity {
        Secure.putString(app.contentResolver, Secure.ANDROID_ID, androidId)
        // The default preferences are written before the activity exists. first_app_launch is
        // always written, false unless asked.
        val editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("first_app_launch", firstLaunch)
        // Every value is stored as a String, numbers included, as in "ad_interval" to "1000".
        for ((key, value) in prefs) editor.putString(key, value)
        // commit writes synchronously, so setup reads the new values.
        editor.commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun idle(time: Duration = Duration.ZERO) {
        // idleFor advances the looper clock by time, running tasks as they fall due. idle then
        // runs any work they left due at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(time)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun get(path: String): Pair<Int, String> {
        val connection = URL("http://localhost:8080$path").openConnection() as HttpURLConnection
        val code = connection.responseCode
        // HttpURLConnection throws on inputStream for codes of 400 and up, so the error stream's
        // body is returned for those, as for a 404.
        val body = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        // Work the request posted to the main looper runs before the result is returned.
        idle()
        return code to body
    }

    /**
     * The cast is unchecked: with a nullable T an empty slot gives null, and with a non-null T it
     * throws.
     */
    inline fun <reified T> fragmentIn(id: Int) = activity.supportFragmentManager.findFragmentById(id) as T

    /** The user answers Allow to the last permission prompt. */
    fun allowPermission() {
        val request = shadowOf(activity).lastRequestedPermission
        // This throws if nothing has been requested yet, since lastRequestedPermission is then
        // null.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Every requested permission is reported as granted in a single callback.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
    }

    fun press(vararg keys: Int) {
        for (key in keys) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        idle()
    }

    @After
    fun close() {
        // Some tests call close themselves before launching again, so a destroyed activity is
        // skipped here.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        idle()
    }
}
