/*
 * Checks the spoken announcement of orders. After launch the activity must have started the
 * voice-data check, and answerSpeechCheck answers it with a pass or fail code. On a pass, the
 * AudioFragment found by tag is expected to play the ding at once and speak a second later. On a
 * fail, the activity must ask to install voice data and add no AudioFragment.
 */
package fr.brivevio.screencall

import android.media.SoundPool
import android.speech.tts.TextToSpeech
import fr.brivevio.screencall.enums.OrderType
import fr.brivevio.screencall.enums.RequestCode
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.fragments.AudioFragment
import fr.brivevio.screencall.utils.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

class AnnouncementTest : AppTest() {
    private fun answerSpeechCheck(result: Int) {
        // Drains the started activities up to the first one with the check action; the test fails
        // if there is none.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .any { it.intent.action == TextToSpeech.Engine.ACTION_CHECK_TTS_DATA })
        // The answer carries RequestCode.CHECK_TTS_DATA, not the request code read from the
        // started intent.
        shadowOf(activity).callOnActivityResult(RequestCode.CHECK_TTS_DATA.value, result, null)
        idle()
    }

    @Test
    fun aPassingCheckRingsThenSpeaksTheOrderASecondLater() {
        launch(false, "suffix_tts" to "au comptoir")
        answerSpeechCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
        val audio = activity.supportFragmentManager.findFragmentByTag(AudioFragment.TAG) as AudioFragment
        // soundPool is private to AudioFragment, so reflection reads it to reach its shadow.
        val pool = AudioFragment::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(audio) as SoundPool
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

        EventBus.post(NewOrderEvent("42", OrderType.RESTAURANT))
        idle()
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ding))
        // Right after the ding nothing has been spoken; speech comes only once the looper clock
        // moves one second.
        assertNull(tts.lastSpokenText)

        idle(Duration.ofSeconds(1))
        // The text is "Commande", the order number, then suffix_tts: 42 with "au comptoir" gives
        // "Commande 42 au comptoir".
        assertEquals("Commande 42 au comptoir", tts.lastSpokenText)
    }

    @Test
    fun aFailingCheckAsksToInstallVoiceData() {
        launch()
        answerSpeechCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL)

        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).nextStartedActivity.action)
        assertFalse(activity.supportFragmentManager.fragments.any { it is AudioFragment })
    }
}
