/*
 * Plays a chime and speaks an announcement whenever a NewOrderEvent reaches the shared EventBus,
 * each gated by its own Settings flag. onCreate builds the TextToSpeech engine, the event
 * subscription and a one-stream SoundPool, and onDestroy releases them. When both outputs are on,
 * speech is delayed through the Handler so it follows the chime.
 */
package fr.brivevio.screencall.fragments

import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import androidx.fragment.app.Fragment
import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.utils.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Locale

class AudioFragment : Fragment() {
    private lateinit var tts: TextToSpeech
    private lateinit var newOrderSubscription: Disposable
    private lateinit var soundPool: SoundPool
    /**
     * Stays 0 until load below returns the pool's id for the chime.
     */
    private var soundId: Int = 0
    /**
     * A Handler built without a looper binds to the thread that constructs it, so delayed
     * announcements run on that thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tts = TextToSpeech(activity, TextToSpeech.OnInitListener { status ->
            if (status != TextToSpeech.ERROR) {
                // isLanguageAvailable returns LANG_COUNTRY_AVAILABLE when the country matches too
                // and LANG_AVAILABLE when only the language does; anything else falls back to US
                // English.
                if (tts.isLanguageAvailable(Locale.FRANCE) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    tts.language = Locale.FRANCE
                } else {
                    if (tts.isLanguageAvailable(Locale.FRANCE) == TextToSpeech.LANG_AVAILABLE) {
                        tts.language = Locale.FRENCH
                    } else {
                        tts.language = Locale.US
                    }
                }
            }
        })

        // Delivery is moved to the main thread, where onCreate itself runs, so no event is handled
        // before soundPool is assigned further down.
        newOrderSubscription = EventBus.publisher
            .filter { it is NewOrderEvent }
            .map { it as NewOrderEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (Settings.playSound) {
                    // Both volumes full, priority 1, loop 0 (play once), normal rate.
                    soundPool.play(soundId, 1F, 1F, 1, 0, 1F)
                }

                if (Settings.readTTS) {
                    // For order number 42 with suffix "au comptoir" the text becomes "Commande 42
                    // au comptoir"; an empty suffix leaves "Commande 42".
                    var text = "Commande ${it.number}"
                    if (Settings.suffixTTS != "") {
                        text = "$text ${Settings.suffixTTS}"
                    }

                    if (!Settings.playSound) {
                        readTTS(text)
                    } else {
                        // Let the sound play before the announcement starts
                        handler.postDelayed({
                            readTTS(text)
                        }, 1000L)
                    }
                }
            }


        // With one stream, a new chime takes the place of one still playing.
        soundPool = SoundPool.Builder().setMaxStreams(1).build()
        soundId = soundPool.load(activity, R.raw.ding, 1)
    }

    override fun onDestroy() {
        // Disposing first, and dropping a pending announcement, stops events from touching the
        // pool or engine after they are released.
        newOrderSubscription.dispose()
        handler.removeCallbacksAndMessages(null)
        soundPool.unload(soundId)
        soundPool.release()
        tts.shutdown()

        super.onDestroy()
    }

    fun readTTS(text: String) {
        // QUEUE_FLUSH drops whatever is being spoken or queued, so a newer order cuts off an older
        // announcement.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
    }

    companion object {
        const val TAG = "AudioFragment"
    }
}
