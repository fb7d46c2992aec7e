package fr.brivevio.screencall.start

import android.app.Activity
import android.app.QueuedWork
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.SoundPool
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings.Secure
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import fr.brivevio.screencall.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The start: MainActivity in its host, Robolectric, run as Android would run it, with the main
 * looper kept going in real time until the activity finishes or standard input ends. It plays the
 * device's part and only that: an ANDROID_ID, a Wi-Fi address, preferences kept between launches
 * (in target/device), Allow at permission prompts, the speech engine, the keyboard, touch, the
 * gallery and the screen. Commands on standard input are listed in the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land", shadows = [Start.SpeakingTextToSpeech::class, Start.PlayingSoundPool::class])
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val device = File("target/device")
    private val prefsFile = "${app.packageName}_preferences.xml"
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Holds the request already answered. lastRequestedPermission keeps returning the same object,
     * so each prompt is allowed only once.
     */
    private var answeredPermissions: ShadowActivity.PermissionsRequest? = null
    /**
     * The request code of a gallery pick that the "pick" command has not yet answered.
     */
    private var galleryRequest: Int? = null

    @Test
    fun run() {
        // A fixed ANDROID_ID, so every launch is the same device.
        Secure.putString(app.contentResolver, Secure.ANDROID_ID, "screencall-device")
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        // Gallery answers are content URIs that resolve through MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // A frame runs each time the clock moves on, as on a screen, so an endless animation
        // (the orders list's scroll) can't keep the looper busy forever.
        ShadowChoreographer.setPaused(true)
        // Restores the last run's preferences before the activity exists, so the app reads them at
        // launch.
        File(device, prefsFile).takeIf { it.exists() }?.copyTo(File(app.dataDir, "shared_prefs/$prefsFile"), true)

        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val looper = shadowOf(Looper.getMainLooper())
        val lines = LinkedBlockingQueue<String>()
        // A daemon thread, so a blocked readLine can't keep the JVM alive. END follows the last
        // line once standard input closes.
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::put)
            lines.put(END)
        }
        // Answers the permission prompt and the speech check that were raised during setup.
        answerDevice(activity)
        // A first frame, as a screen draws one before anyone can use the app: it lays out and
        // draws the first screen, and the transactions still pending (the AudioFragment) run.
        looper.idleFor(ShadowChoreographer.getFrameDelay())
        println("Screencall is up; its server listens on http://127.0.0.1:8080")

        // The looper is advanced by the wall time that really passed. The 20 ms poll keeps the
        // clock moving even when nothing is typed.
        var last = System.nanoTime()
        while (!activity.isFinishing) {
            answerDevice(activity)
            val line = lines.poll(20, TimeUnit.MILLISECONDS)
            if (line == END) break
            if (line != null && line.isNotBlank()) command(activity, line.trim())
            val now = System.nanoTime()
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
        }
        // The activity is ended first so its preference writes are queued. QueuedWork.waitToFinish
        // then flushes apply() writes to disk before the file is copied back.
        controller.pause().stop().destroy()
        QueuedWork.waitToFinish()
        File(app.dataDir, "shared_prefs/$prefsFile").takeIf { it.exists() }?.copyTo(File(device, prefsFile), true)
    }

    /** The user at a permission prompt answers Allow; the speech engine passes its data check. */
    private fun answerDevice(activity: Activity) {
        val shadow = shadowOf(activity)
        val request = shadow.lastRequestedPermission
        // Compared by identity, because the shadow keeps returning the last request it saw.
        if (request != null && request !== answeredPermissions) {
            answeredPermissions = request
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        // nextStartedActivityForResult consumes each started activity and returns null when none
        // are left, which ends the loop.
        for (started in generateSequence { shadow.nextStartedActivityForResult }) {
            when (started.intent.action) {
                TextToSpeech.Engine.ACTION_CHECK_TTS_DATA ->
                    shadow.callOnActivityResult(started.requestCode, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null)
                // This is answered later by the "pick" command.
                Intent.ACTION_PICK -> galleryRequest = started.requestCode
            }
        }
    }

    private fun command(activity: Activity, line: String) {
        // The text after the first space, or empty if there is none.
        val argument = line.substringAfter(' ', "")
        when (line.substringBefore(' ')) {
            "click" -> if (!click(argument)) println("no view shows: $argument")
            "type" -> windows().asReversed().firstNotNullOfOrNull { it.findFocus() as? EditText }?.setText(argument)
            "pick" -> pick(argument)
            "screen" -> screen(argument)
            else -> {
                // A single digit maps directly, for example "7" to KEYCODE_7. Words become key
                // names, for example "numpad_add" to KEYCODE_NUMPAD_ADD, and unknown names give
                // KEYCODE_UNKNOWN.
                val code = if (line.length == 1 && line[0].isDigit()) KeyEvent.KEYCODE_0 + (line[0] - '0')
                else KeyEvent.keyCodeFromString("KEYCODE_" + line.uppercase())
                if (code == KeyEvent.KEYCODE_UNKNOWN) return println("unknown command: $line")
                // Back cancels the dialog on top when it can be cancelled, as on a device.
                val dialog = ShadowDialog.getShownDialogs().firstOrNull { it.window?.decorView === windows().last() }
                if (code == KeyEvent.KEYCODE_BACK && dialog != null && shadowOf(dialog).isCancelable) return dialog.cancel()
                // A down and then an up event, as one key press.
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
        }
    }

    /**
     * The code treats the last view as the top window.
     */
    private fun windows(): List<View> = WindowInspector.getGlobalWindowViews()

    /**
     * Depth-first, with each view before its children.
     */
    private fun views(root: View): Sequence<View> = sequenceOf(root) +
        ((root as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    /**
     * Only views on screen whose whole text matches exactly.
     */
    private fun showing(root: View, text: String) =
        views(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }

    /** Taps the view that shows the text, top window first, scrolling lists to it when needed. */
    private fun click(text: String): Boolean {
        for (root in windows().asReversed()) {
            var view = showing(root, text)
            // A finished list of the lists: scrolling one lays out again the tree being walked.
            for (list in views(root).filterIsInstance<RecyclerView>().filter { it.isShown }.toList()) {
                if (view != null) break
                // scrollToPosition only asks for a layout, so the list is measured and laid out
                // here to bring each row into view before searching it.
                for (position in 0 until (list.adapter?.itemCount ?: 0)) {
                    list.scrollToPosition(position)
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
                    list.layout(list.left, list.top, list.right, list.bottom)
                    view = showing(list, text) ?: continue
                    break
                }
            }
            if (view != null) {
                // A row of a dialog's list is tapped through its list, any other view through
                // the nearest view that takes taps.
                val item = generateSequence(view) { it.parent as? View }
                    .firstOrNull { it.isClickable || it.parent is AdapterView<*> } ?: view
                // Focus comes first, so a later "type" finds this field.
                if (item.isFocusableInTouchMode) item.requestFocus()
                val list = item.parent as? AdapterView<*>
                if (list != null) list.performItemClick(item, list.getPositionForView(item), 0) else item.performClick()
                return true
            }
        }
        return false
    }

    /** The gallery answers its pending request with the file, as Android returns to the app. */
    private fun pick(path: String) {
        // Only the latest gallery request is kept; without one there is nothing to answer.
        val requestCode = galleryRequest ?: return println("no gallery request")
        galleryRequest = null
        // The app returns as it would on Android: restarted, then the result, then onResume. That
        // is where SettingsFragment stores the pick.
        controller.pause().stop().restart()
        shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK,
            Intent().setData(MediaStoreStandIn.uriFor(File(path).absolutePath)))
        controller.resume()
    }

    /** Writes every window, in order, to a PNG, then names the videos and pages in view. */
    private fun screen(file: String) {
        val roots = windows()
        // The canvas takes the first window's size, and other windows are centred on it. For
        // example, a 400×200 dialog over 960×540 is drawn at (280, 170).
        val bitmap = Bitmap.createBitmap(roots[0].width, roots[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in roots) {
            canvas.save()
            canvas.translate((bitmap.width - root.width) / 2f, (bitmap.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
        for (view in roots.asSequence().flatMap { views(it) }.filter { it.isShown }) {
            if (view is VideoView) {
                println("video: ${shadowOf(view).videoPath} (${if (view.isPlaying) "playing" else "stopped"})")
            } else if (view is WebView) {
                println("page: ${shadowOf(view).lastLoadedUrl}")
            }
        }
    }

    /** The speech engine: prints each utterance. */
    @Implements(TextToSpeech::class)
    class SpeakingTextToSpeech : ShadowTextToSpeech() {
        @Implementation
        override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
            println("say: $text")
            // super keeps the shadow's record of the spoken text.
            return super.speak(text, queueMode, params, utteranceId)
        }
    }

    /** The sound output: prints each sound played, by its resource name. */
    @Implements(SoundPool::class)
    class PlayingSoundPool : ShadowSoundPool() {
        /**
         * Sound IDs mapped to resource names, for example R.raw.ding to "ding". A sound loaded any
         * other way prints null.
         */
        private val names = HashMap<Int, String>()

        @Implementation
        override fun load(context: Context, resId: Int, priority: Int): Int =
            super.load(context, resId, priority).also { names[it] = context.resources.getResourceEntryName(resId) }

        @Implementation
        override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int,
                           rate: Float, playerIId: Int): Int {
            println("sound: ${names[soundID]}")
            return super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId)
        }
    }

    companion object {
        /**
         * Put by the reader thread after the last line of standard input.
         */
        private const val END = "\u0000end"
    }
}
