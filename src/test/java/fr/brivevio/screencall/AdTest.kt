/*
 * Checks the full-screen ad slot. Each test launches with an ad video and a 1000 ms ad_interval.
 * nextAd waits just past one interval and expects AdFragment to play that video in a visible slot.
 * assertSlotEmpty expects no fragment and a gone slot. One test expects an ad to stop on a new
 * order or on the end of its video. The other expects an ad that falls due while the activity is
 * stopped to be skipped.
 */
package fr.brivevio.screencall

import android.view.View
import android.widget.VideoView
import fr.brivevio.screencall.enums.OrderType
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.fragments.AdFragment
import fr.brivevio.screencall.utils.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

class AdTest : AppTest() {
    private fun nextAd(): VideoView {
        // 1100 ms of real time is 100 ms past the 1000 ms ad_interval, so one ad is due; idle then
        // runs what was posted to the main looper.
        Thread.sleep(1100)
        idle()
        val video = fragmentIn<AdFragment>(R.id.full_screen_fragment).requireView().findViewById<VideoView>(R.id.videoview)
        assertEquals("file:///sdcard/pub.mp4", shadowOf(video).videoPath)
        assertTrue(video.isPlaying)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.full_screen_fragment).visibility)
        return video
    }

    private fun assertSlotEmpty() {
        // fragmentIn casts to Any?, so an empty slot gives null instead of a cast failure.
        assertNull(fragmentIn<Any?>(R.id.full_screen_fragment))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.full_screen_fragment).visibility)
    }

    @Test
    fun theTimerShowsTheAdUntilANewOrderOrItsEnd() {
        launch(false, "ad_video" to "/sdcard/pub.mp4", "ad_interval" to "1000")

        // The first ad's view is kept so the test can check that a new order stops that very
        // VideoView.
        val stopped = nextAd()
        EventBus.post(NewOrderEvent("5", OrderType.RESTAURANT))
        idle()
        assertEquals(ShadowVideoView.STOP, shadowOf(stopped).currentVideoState)
        assertSlotEmpty()

        // Firing the completion listener by hand ends the second ad as playback would; the slot
        // must then empty.
        shadowOf(nextAd()).onCompletionListener.onCompletion(null)
        idle()
        assertSlotEmpty()
    }

    @Test
    fun anAdDueWhileTheScreenIsStoppedIsSkippedAndTheNextPlays() {
        launch(false, "ad_video" to "/sdcard/pub.mp4", "ad_interval" to "1000")

        // The activity is stopped before the interval elapses, so the ad falls due while it is
        // stopped and must not appear.
        controller.pause().stop()
        Thread.sleep(1100)
        idle()
        assertSlotEmpty()

        controller.restart().resume()
        nextAd()
    }
}
