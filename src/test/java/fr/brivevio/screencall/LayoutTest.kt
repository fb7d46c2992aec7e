/*
 * Checks how preferences lay out the screen's slots. Each test launches with widget or media
 * preferences, finds a slot's fragment by its container id and inspects its views through
 * Robolectric shadows. Native graphics mode lets a real PNG decode into a BitmapDrawable. The
 * tests cover the side widgets, an order shown over the menu board for six seconds, and a
 * background video held until storage is allowed. They also cover the header text and the logo.
 */
package fr.brivevio.screencall

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import fr.brivevio.screencall.enums.OrderType
import fr.brivevio.screencall.enums.Widget
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.events.SettingsChangedEvent
import fr.brivevio.screencall.fragments.BackgroundFragment
import fr.brivevio.screencall.fragments.CurrentOrderFragment
import fr.brivevio.screencall.fragments.MenuBoardFragment
import fr.brivevio.screencall.utils.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LayoutTest : AppTest() {
    /**
     * A PNG from the app's own resources, given by absolute path so the widgets decode a real
     * file.
     */
    private val picture = File("src/main/res/drawable/uber_eats.png").absolutePath

    /**
     * This throws if the slot holds no fragment or the fragment has no view.
     */
    private fun <T : View> viewIn(slot: Int, id: Int): T = fragmentIn<androidx.fragment.app.Fragment>(slot).requireView().findViewById(id)

    @Test
    fun sideWidgetsLoadTheirParameter() {
        // Each side slot gets a widget type and its parameter: a URL for the web view, and a file
        // path for the picture and for the video.
        launch(false,
            "left_widget" to Widget.WEB_VIEW.value, "left_widget_param" to "http://localhost/carte",
            "right_widget" to Widget.PHOTO_VIEW.value, "right_widget_param" to picture,
            "bottom_widget" to Widget.VIDEO_VIEW.value, "bottom_widget_param" to "/sdcard/promo.mp4")

        assertEquals("http://localhost/carte", shadowOf(viewIn<WebView>(R.id.left_fragment, R.id.webview)).lastLoadedUrl)
        assertTrue(viewIn<ImageView>(R.id.right_fragment, R.id.imageview).drawable is BitmapDrawable)
        val video = viewIn<VideoView>(R.id.bottom_fragment, R.id.videoview)
        assertEquals("file:///sdcard/promo.mp4", shadowOf(video).videoPath)
        assertTrue(video.isPlaying)
        for (slot in listOf(R.id.left_fragment, R.id.right_fragment, R.id.bottom_fragment)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(slot).visibility)
        }
    }

    @Test
    fun anOrderShowsOverTheMenuBoardForSixSeconds() {
        launch(false, "main_widget" to Widget.CURRENT_ORDER.value, "secondary_main_widget" to Widget.MENU_BOARD.value)
        val currentOrder = fragmentIn<CurrentOrderFragment>(R.id.main_fragment).requireView()
        val menuBoard = fragmentIn<MenuBoardFragment>(R.id.secondary_main_fragment).requireView()
        // Before any order, the current-order view is hidden.
        assertEquals(View.GONE, currentOrder.visibility)

        // client and phone are set after construction and must appear in their own fields.
        EventBus.post(NewOrderEvent("7", OrderType.RESTAURANT).apply { client = "Ana"; phone = "0601020304" })
        idle()
        assertEquals(View.VISIBLE, currentOrder.visibility)
        assertEquals(View.GONE, menuBoard.visibility)
        assertEquals("7", currentOrder.findViewById<TextView>(R.id.current_order_b).text)
        assertEquals("Ana", currentOrder.findViewById<TextView>(R.id.client_name).text)
        assertEquals("0601020304", currentOrder.findViewById<TextView>(R.id.client_phone).text)

        // Six seconds on the looper clock end the call: the order hides and the menu board shows
        // again.
        idle(Duration.ofSeconds(6))
        assertEquals(View.GONE, currentOrder.visibility)
        assertEquals(View.VISIBLE, menuBoard.visibility)

        // Settings saved within the six seconds of a call lay the slots out anew; the old views'
        // timers go with them.
        EventBus.post(NewOrderEvent("8", OrderType.RESTAURANT))
        idle()
        EventBus.post(SettingsChangedEvent())
        idle(Duration.ofSeconds(6))
        // After the six seconds the new secondary slot's video view is visible, so no timer from
        // order 8 hid it.
        assertEquals(View.VISIBLE, viewIn<View>(R.id.secondary_main_fragment, R.id.videoview).visibility)
    }

    @Test
    fun theChosenBackgroundVideoPlaysOnceStorageIsAllowed() {
        launch(false, "background_video" to "/sdcard/fond.mp4")
        // With a background video chosen but storage not yet allowed, the background slot stays
        // empty.
        assertEquals(null, fragmentIn<Any?>(R.id.background_fragment))

        // Allowing the pending storage request is what adds the BackgroundFragment.
        allowPermission()

        val video = viewIn<VideoView>(R.id.background_fragment, R.id.videoview)
        assertTrue(fragmentIn<Any?>(R.id.background_fragment) is BackgroundFragment)
        assertEquals("file:///sdcard/fond.mp4", shadowOf(video).videoPath)
        assertTrue(video.isPlaying)
    }

    @Test
    fun theCurrentOrderShowsTheHeaderTextAndTheLogo() {
        launch(false, "header_text" to "Bon appétit", "logo" to picture)

        assertEquals("Bon appétit", viewIn<TextView>(R.id.main_fragment, R.id.order_ready).text)
        val logo = viewIn<ImageView>(R.id.main_fragment, R.id.logo)
        // A readable logo file makes the logo visible, holding the decoded bitmap.
        assertEquals(View.VISIBLE, logo.visibility)
        assertTrue(logo.drawable is BitmapDrawable)
    }
}
