/*
 * Builds and runs the order-call screen from the values in Settings, which are loaded from the
 * default shared preferences before anything else reads them. onCreate starts the web server and
 * attaches the headless KeyFragment and FirebaseFragment once. It then either opens settings on
 * first launch or starts a text-to-speech data check and lays out the widgets. While the activity
 * is started, events on the shared EventBus open settings, exit, rebuild the layout or close a
 * finished ad, and every handler runs on the main thread. updateLayout also restarts a timer that
 * shows the ad video through the main-thread handler, and it makes sure the background video is
 * playing once storage can be read.
 */
package fr.brivevio.screencall.activities

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.enums.RequestCode
import fr.brivevio.screencall.enums.Widget
import fr.brivevio.screencall.enums.WidgetLocation
import fr.brivevio.screencall.events.ExitEvent
import fr.brivevio.screencall.events.KeyPressedEvent
import fr.brivevio.screencall.events.SettingsChangedEvent
import fr.brivevio.screencall.events.ShowSettingsEvent
import fr.brivevio.screencall.events.VideoAdFinished
import fr.brivevio.screencall.fragments.AdFragment
import fr.brivevio.screencall.fragments.AudioFragment
import fr.brivevio.screencall.fragments.BackgroundFragment
import fr.brivevio.screencall.fragments.CurrentOrderFragment
import fr.brivevio.screencall.fragments.FirebaseFragment
import fr.brivevio.screencall.fragments.KeyFragment
import fr.brivevio.screencall.fragments.MenuBoardFragment
import fr.brivevio.screencall.fragments.OrdersListFragment
import fr.brivevio.screencall.fragments.PhotoFragment
import fr.brivevio.screencall.fragments.SettingsFragment
import fr.brivevio.screencall.fragments.VideoFragment
import fr.brivevio.screencall.fragments.WebFragment
import fr.brivevio.screencall.utils.EventBus
import fr.brivevio.screencall.utils.WebServer

import fi.iki.elonen.NanoHTTPD

import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Hosts the order-call screen: a main widget slot with a secondary one over it, left, right and
 * bottom widget slots (the right one starting with the orders list), a background video slot and
 * a full-screen slot shared by settings and ad playback. It also runs the embedded web
 * server for as long as the activity lives.
 */
class MainActivity : AppCompatActivity(R.layout.activity_main) {

    /**
     * Each of these four is assigned in onStart and disposed in onStop, so the activity listens to
     * the bus only while it is started.
     */
    private lateinit var settingsChangedSubscription: Disposable
    private lateinit var showSettingsSubscription: Disposable
    private lateinit var videoAdFinishedSubscription: Disposable
    private lateinit var exitSubscription: Disposable
    private lateinit var settings: SharedPreferences
    /**
     * Non-null only while an ad video is set. updateLayout shuts it down and replaces it, and
     * onDestroy shuts it down.
     */
    private var executor: ScheduledExecutorService? = null

    /**
     * Created while the activity is constructed on the main thread, so anything posted through it
     * runs on that thread. The ad timer relies on this to reach the fragment manager.
     */
    internal val handler = Handler()

    /**
     * Initialised with this activity before it is started in onCreate, and stopped in onDestroy.
     */
    private val webServer = WebServer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = PreferenceManager.getDefaultSharedPreferences(this)
        // Must come first, because the fragments added below and updateLayout read their
        // configuration from Settings.
        Settings.load(settings, this)
        webServer.init(this)
        // The second argument asks NanoHTTPD for a non-daemon listener thread. The first sets the
        // socket read timeout.
        webServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)


        // After recreation the fragment manager restores tagged fragments itself, so the lookup
        // keeps a second KeyFragment from being added. The same guard is used for
        // FirebaseFragment.
        val keyFragment = supportFragmentManager.findFragmentByTag(KeyFragment.TAG)

        if (keyFragment == null) {
            supportFragmentManager.beginTransaction()
                .add(KeyFragment(), KeyFragment.TAG).commit()
        }

        val firebaseFragment =
            supportFragmentManager.findFragmentByTag(FirebaseFragment.TAG)

        if (firebaseFragment == null) {
            supportFragmentManager.beginTransaction()
                .add(FirebaseFragment(), FirebaseFragment.TAG).commit()
        }

        // The default is true, so a device with no stored flag counts as a first launch.
        val firstAppLaunch = settings.getBoolean("first_app_launch", true)
        val transaction = supportFragmentManager.beginTransaction()

        // The right pane starts with a fresh OrdersListFragment, committed before the layout so
        // that on later launches the layout puts the chosen right widget over it.
        transaction.replace(
            R.id.right_fragment,
            OrdersListFragment()
        )
        transaction.commit()

        // The flag is written before settings open, so every later launch takes the else branch.
        // On the first launch neither the TTS check nor updateLayout runs here.
        if(firstAppLaunch) {
            settings.edit().putBoolean("first_app_launch", false).apply()
            showSettings()
        } else {
            // The answer comes back in onActivityResult under CHECK_TTS_DATA, which decides
            // between adding AudioFragment and asking the user to install voice data.
            val checkTTSIntent = Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA)
            startActivityForResult(
                checkTTSIntent,
                RequestCode.CHECK_TTS_DATA.value
            )
            updateLayout()
        }
    }

    /**
     * The background-video request asks for a single permission, so only the first grant result is
     * examined. A denial or an empty result does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when(requestCode) {
                RequestCode.READ_EXTERNAL_STORAGE_FOR_BACKGROUND_VIDEO.value -> {
                    playBackgroundVideo()
                }
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        Log.d("Allo", "Allo"+requestCode+"|" +RequestCode.SHOW_GALLERY_PICKER_FOR_BACKGROUND_VIDEO.value)
        // Each picker request code maps to one Settings field. A null intent, as from a cancelled
        // picker, stores the empty path.
        if(requestCode == RequestCode.CHECK_TTS_DATA.value){
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                val audioFragment = supportFragmentManager.findFragmentByTag(AudioFragment.TAG)

                if(audioFragment == null) {
                    supportFragmentManager.beginTransaction()
                        .add(AudioFragment(), AudioFragment.TAG)
                        .commit()
                }
            } else {
                val installTTSIntent = Intent()
                installTTSIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                startActivity(installTTSIntent)
            }
        } else if(requestCode == RequestCode.SHOW_GALLERY_PICKER_FOR_LOGO.value) {
            // The empty path is what the rest of the code treats as unset. For example, an empty
            // adVideo stops updateLayout from scheduling ads.
            Settings.logo = if(data != null) getPathFromContentUri(data.data!!) else ""
            settings.edit().putString("logo", Settings.logo).apply()
        } else if(requestCode == RequestCode.SHOW_GALLERY_PICKER_FOR_MENU_BOARD.value) {
            Settings.videoMenuBoard = if(data != null) getPathFromContentUri(data.data!!) else ""

        } else if(requestCode == RequestCode.SHOW_GALLERY_PICKER_FOR_LEFT_WIDGET.value) {
            Settings.leftWidgetParam = if(data != null) getPathFromContentUri(data.data!!) else ""
        } else if(requestCode == RequestCode.SHOW_GALLERY_PICKER_FOR_RIGHT_WIDGET.value) {
            Settings.rightWidgetParam = if(data != null) getPathFromContentUri(data.data!!) else ""
        } else if(requestCode == RequestCode.SHOW_GALLERY_PICKER_FOR_BOTTOM_WIDGET.value) {
            Settings.bottomWidgetParam = if(data != null) getPathFromContentUri(data.data!!) else ""
        } else if(requestCode == RequestCode.SHOW_GALLERY_PICKER_FOR_AD_VIDEO.value) {
            Settings.adVideo = if(data != null) getPathFromContentUri(data.data!!) else ""
            settings.edit().putString("ad_video", Settings.adVideo).apply()
        } else if(requestCode == RequestCode.SHOW_GALLERY_PICKER_FOR_BACKGROUND_VIDEO.value) {
            // Stored under "background_video" so the next load of Settings plays the same file.
            Settings.backgroundVideo = if(data != null) getPathFromContentUri(data.data!!) else ""
            Log.d("ALlo", "Allo "+ Settings.backgroundVideo)
            settings.edit().putString("background_video", Settings.backgroundVideo).apply()
            // The video playing makes way, so that the next layout plays the new one.
            supportFragmentManager.findFragmentById(R.id.background_fragment)?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }

    }

    override fun onStart() {
        super.onStart()
        // The four subscriptions share one pattern. Each filters the shared publisher down to its
        // event type, casts it, and observes on the main thread, because every handler changes
        // views or fragments.
        showSettingsSubscription = EventBus.publisher
            .filter{ it is ShowSettingsEvent }
            .map{ it as ShowSettingsEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Log.d("dd", "Coucou")
                showSettings()}
        exitSubscription = EventBus.publisher
            .filter{ it is ExitEvent }
            .map{ it as ExitEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                finishAndRemoveTask()
            }
        settingsChangedSubscription = EventBus.publisher
            .filter {it is SettingsChangedEvent}
            .map { it as SettingsChangedEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{
                updateLayout()
            }
        videoAdFinishedSubscription = EventBus.publisher
            .filter {it is VideoAdFinished}
            .map { it as VideoAdFinished }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{
                // A finished ad is closed the same way the user would close it: the full-screen
                // slot is hidden and its back-stack entry is popped.
                onBackPressed()
            }
    }

    override fun onStop() {
        // Disposing here mirrors onStart, so the next onStart subscribes afresh and no handler
        // runs twice.
        videoAdFinishedSubscription.dispose()
        showSettingsSubscription.dispose()
        exitSubscription.dispose()
        settingsChangedSubscription.dispose()
        super.onStop()

    }

    override fun onDestroy() {
        webServer.stop()
        // The ad timer would otherwise keep posting ads to the destroyed activity.
        executor?.shutdown()
        // A null token drops every pending post, including ad ticks that were queued before the
        // executor stopped.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key releases are published, so one press yields one KeyPressedEvent. The event
        // still goes on to normal dispatch.
        if(event.action == KeyEvent.ACTION_UP ){
            EventBus.post(KeyPressedEvent(event.keyCode))

        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns a new fragment on every call. NONE gives null, which updateFragment takes as the
     * order to empty and hide the slot.
     */
    private fun getFragmentForWidget(widget: Widget, location: WidgetLocation): Fragment? {
        return when (widget) {
            Widget.CURRENT_ORDER -> CurrentOrderFragment()
            Widget.MENU_BOARD -> MenuBoardFragment()
            Widget.ORDERS_LIST -> OrdersListFragment()
            Widget.WEB_VIEW -> WebFragment.newInstance(location)
            Widget.PHOTO_VIEW -> PhotoFragment.newInstance(location)
            Widget.VIDEO_VIEW -> VideoFragment.newInstance(location, false)
            Widget.VIDEO_VIEW_STRETCHED -> VideoFragment.newInstance(location, true)
            Widget.NONE -> null
        }
    }

    /**
     * All five slots change in one transaction and commit together. The secondary main slot is
     * also created with the MAIN location.
     */
    private fun updateLayout() {
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        updateFragment(Settings.mainWidget, R.id.main_fragment, WidgetLocation.MAIN, transaction)
        updateFragment(Settings.secondaryMainWidget, R.id.secondary_main_fragment, WidgetLocation.MAIN, transaction)
        updateFragment(Settings.leftWidget, R.id.left_fragment, WidgetLocation.LEFT, transaction)
        updateFragment(Settings.rightWidget, R.id.right_fragment, WidgetLocation.RIGHT, transaction)
        updateFragment(Settings.bottomWidget, R.id.bottom_fragment, WidgetLocation.BOTTOM, transaction)
        transaction.commit()

        // The old timer stops before a new one may start, so repeated layout updates never leave
        // two ad timers running.
        if(executor != null) {
            Log.d("dd", "shutting down executor")
            executor?.shutdown()
            executor = null
        }

        // With adInterval at 60000, for instance, the first ad is attempted after 60 s and then
        // every 60 s, in milliseconds as the unit below states.
        if(Settings.adVideo != "") {
            Log.d("ee", "new executor" + Settings.adInterval.toLong())
            executor = Executors.newScheduledThreadPool(1)
            executor?.scheduleAtFixedRate(
                Runnable {
                    // The tick fires on the executor's own thread. Posting through handler moves
                    // playAdVideo onto the main thread, where fragment transactions are allowed.
                    this.handler.post {
                        playAdVideo()
                    }
                },
                Settings.adInterval.toLong(),
                Settings.adInterval.toLong(),
                TimeUnit.MILLISECONDS
            )
        }

        // Background video needs storage read access. When it is missing, the request's answer
        // arrives in onRequestPermissionsResult, which starts the video if access was granted.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                RequestCode.READ_EXTERNAL_STORAGE_FOR_BACKGROUND_VIDEO.value)
        } else {
            playBackgroundVideo()
            // Permission has already been granted
        }
    }

    /**
     * Because replace always gets a fresh instance, a slot whose widget did not change is still
     * rebuilt on every layout update. The container visibility changes at once, while the
     * transaction applies only after commit.
     */
    private fun updateFragment(
        widget: Widget,
        layoutId: Int,
        location: WidgetLocation,
        transaction: FragmentTransaction) {

        val fragment = getFragmentForWidget(widget, location)
        Log.d("Fragment", fragment.toString())

        if(fragment != null ) {
            transaction.replace(layoutId, fragment)
            val container = findViewById<View>(layoutId)
            container.visibility = View.VISIBLE
            
        } else {
            // An empty slot loses its old fragment and its container is set to GONE, so it takes
            // no space in the layout.
            val oldFragment = supportFragmentManager.findFragmentById(layoutId)
            if(oldFragment != null)
                transaction.remove(oldFragment)
            val container = findViewById<View>(layoutId)
            container.visibility = View.GONE
        }
    }

    /**
     * Back only closes whatever fills the full-screen slot, either settings or an ad, by hiding
     * the container and popping its back-stack entry. With the slot empty, Back does nothing and
     * the activity stays open.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.full_screen_fragment)

        if(fragment != null) {
            val container = findViewById<FrameLayout>(R.id.full_screen_fragment)
            container.visibility = FrameLayout.GONE
            super.onBackPressed()
        }

    }

    /**
     * Resolves a content URI to a file path through the media DATA column. When the resolver
     * returns no cursor, no row or no path, the empty path is returned.
     */
    private fun getPathFromContentUri(contentUri: Uri): String {
        // Stays empty when the resolver returns no cursor, the cursor has no first row, or the
        // DATA value is null.
        var path = ""
        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(contentUri, filePathColumn, null, null, null)
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                path = cursor.getString(columnIndex) ?: ""
            }
            cursor.close()
        }

        return path;
    }

    /**
     * The empty-slot check keeps repeated ShowSettingsEvents from stacking settings screens. The
     * back-stack entry lets onBackPressed remove it.
     */
    private fun showSettings() {
        val fragment = supportFragmentManager.findFragmentById(R.id.full_screen_fragment)

        if(fragment == null) {
            val container = findViewById<FrameLayout>(R.id.full_screen_fragment)
            // Settings get a light grey backdrop, while playAdVideo turns the same container
            // black.
            container.setBackgroundColor(Color.parseColor("#EEEEEE"))
            container.visibility = FrameLayout.VISIBLE
            supportFragmentManager.beginTransaction()
                .add(R.id.full_screen_fragment, SettingsFragment())
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Internal rather than private. It is reached from the timer through handler.
     */
    internal fun playAdVideo() {
        val fragment = supportFragmentManager.findFragmentById(R.id.full_screen_fragment)

        // The full-screen slot is shared with settings, so an ad only starts when that slot is
        // empty. A tick that fires while settings or a previous ad is showing, or while the
        // activity is stopped, is skipped, not queued.
        if(fragment == null && !supportFragmentManager.isStateSaved) {
            val container = findViewById<FrameLayout>(R.id.full_screen_fragment)
            container.setBackgroundColor(Color.BLACK)
            container.visibility = FrameLayout.VISIBLE
            supportFragmentManager.beginTransaction()
                .add(R.id.full_screen_fragment, AdFragment())
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * An existing background fragment is kept, so each layout update leaves the current video
     * playing. A new picker result removes it first, and that lets a fresh one be added here.
     */
    private fun playBackgroundVideo() {
        val fragment = supportFragmentManager.findFragmentById(R.id.background_fragment)

        if(fragment == null) {
            // Not on the back stack: Back only pops the full-screen slot.
            supportFragmentManager.beginTransaction()
                .add(R.id.background_fragment, BackgroundFragment())
                .commit()
        }
    }

}
