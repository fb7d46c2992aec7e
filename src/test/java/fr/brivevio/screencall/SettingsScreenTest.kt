package fr.brivevio.screencall

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.dialogs.PairDialog
import fr.brivevio.screencall.enums.RequestCode
import fr.brivevio.screencall.enums.Widget
import fr.brivevio.screencall.fragments.BackgroundFragment
import fr.brivevio.screencall.fragments.MenuBoardFragment
import fr.brivevio.screencall.fragments.SettingsFragment
import fr.brivevio.screencall.start.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

class SettingsScreenTest : AppTest() {
    private val screen get() = fragmentIn<SettingsFragment>(R.id.full_screen_fragment)

    @Test
    fun changesOnTheScreenReloadSettingsAndLayOutTheMainSlot() {
        launch(firstLaunch = true)

        screen.findPreference<ListPreference>("main_widget")!!.value = Widget.MENU_BOARD.value
        screen.findPreference<EditTextPreference>("header_text")!!.text = "Bonjour"
        idle()

        assertEquals(Widget.MENU_BOARD, Settings.mainWidget)
        assertEquals("Bonjour", Settings.headerText)
        assertTrue(fragmentIn<Any?>(R.id.main_fragment) is MenuBoardFragment)
    }

    @Test
    fun backClosesTheScreenOnceTheLayoutHasPlayedTheBackground() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        launch(firstLaunch = true)
        screen.findPreference<EditTextPreference>("header_text")!!.text = "Bonjour"
        idle()

        activity.onBackPressed()
        idle()
        assertEquals(null, fragmentIn<Any?>(R.id.full_screen_fragment))
        assertTrue(fragmentIn<Any?>(R.id.background_fragment) is BackgroundFragment)
    }

    @Test
    fun aGalleryPickIsStoredAndTakesEffect() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        launch(true, "main_widget" to Widget.MENU_BOARD.value)

        screen.findPreference<Preference>("pick_video_menu_board")!!.performClick()
        allowPermission()
        val gallery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        assertEquals(RequestCode.SHOW_GALLERY_PICKER_FOR_MENU_BOARD.value, gallery.requestCode)

        // Android stops the app while the gallery shows, and gives the answer as it comes back.
        controller.pause().stop().restart()
        shadowOf(activity).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK,
            Intent().setData(MediaStoreStandIn.uriFor("/sdcard/Movies/menu.mp4")))
        controller.resume()
        idle()

        assertEquals("/sdcard/Movies/menu.mp4",
            PreferenceManager.getDefaultSharedPreferences(app).getString("video_menu_board", null))
        val menuBoard = fragmentIn<MenuBoardFragment>(R.id.main_fragment)
        assertEquals("file:///sdcard/Movies/menu.mp4",
            shadowOf(menuBoard.requireView().findViewById<VideoView>(R.id.videoview)).videoPath)
    }

    @Test
    fun aPickGoneFromTheGalleryClearsTheSetting() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        launch(true, "logo" to "/sdcard/logo.png")

        screen.findPreference<Preference>("pick_logo")!!.performClick()
        allowPermission()
        val gallery = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://${MediaStore.AUTHORITY}/external/file/999999")))
        idle()

        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("logo", null))
    }

    @Test
    fun thePairingEntryShowsTheAddressAndAQrCode() {
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        launch(firstLaunch = true)

        screen.findPreference<Preference>("pair")!!.performClick()
        idle()

        val dialog = activity.supportFragmentManager.findFragmentByTag(PairDialog.TAG) as PairDialog
        assertEquals("127.0.0.1", dialog.requireView().findViewById<TextView>(R.id.ipText).text)
        val qrCode = dialog.requireView().findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable
        assertEquals(250, qrCode.bitmap.width)
    }
}
