package fr.brivevio.screencall.fragments

import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.enums.NewOrderTrigger
import fr.brivevio.screencall.enums.OrderType
import fr.brivevio.screencall.events.ExitEvent
import fr.brivevio.screencall.events.KeyPressedEvent
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.events.ShowSettingsEvent
import fr.brivevio.screencall.utils.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Turns key presses from the event bus into order numbers, or into the settings and exit sequences
 * when the first passcode is followed by the second passcode or the exit code.
 */
class KeyFragment : Fragment() {

    // --- Code saisi par l'utilisateur
    private var number = 0

    // --- Code pour ouvrir la page réglages
    private var SETTINGS_PASSCODE_1 = 0
    private var SETTINGS_PASSCODE_2 = 0
    /**
     * Each short code drops the last digit, so with a passcode of 1234 the two-digit trigger
     * compares against 123.
     */
    private var SETTINGS_PASSCODE_1_SHORT = 0
    private var SETTINGS_PASSCODE_2_SHORT = 0
    private var SETTINGS_EXITCODE = 0
    private var SETTINGS_EXITCODE_SHORT = 0

    // --- Premier code réglages déjà saisi
    private var hasTypedFirstSettingsCode = false

    private lateinit var keyPressedSubscription: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SETTINGS_PASSCODE_1 = resources.getInteger(R.integer.settings_passcode_1)
        SETTINGS_PASSCODE_2 = resources.getInteger(R.integer.settings_passcode_2)
        SETTINGS_EXITCODE = resources.getInteger(R.integer.settings_exitcode)

        // à partir structure passcode
        SETTINGS_PASSCODE_1_SHORT = SETTINGS_PASSCODE_1 / 10
        SETTINGS_PASSCODE_2_SHORT = SETTINGS_PASSCODE_2 / 10
        SETTINGS_EXITCODE_SHORT = SETTINGS_EXITCODE / 10
    }

    override fun onResume() {
        // Subscribed only while resumed and disposed in onPause, so presses that arrive while
        // paused are dropped, not queued.
        keyPressedSubscription = EventBus.publisher
            .filter { event -> event is KeyPressedEvent }
            .map { event -> event as KeyPressedEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                val keycode = event.keycode
                // --- Retour / effacement
                if (keycode == KeyEvent.KEYCODE_BACK || keycode == KeyEvent.KEYCODE_DEL) {
                    // Removes the last digit, so 123 becomes 12; at zero nothing changes.
                    if (number != 0) {
                        number /= 10
                    }
                } else {
                    // Set true for any digit key, even one dropped because the number is already
                    // at 1000 or more, so only a non-digit key fires the non-numeric trigger.
                    // The top-row digit keycodes run from KEYCODE_0 to KEYCODE_9, so keycode minus
                    // KEYCODE_0 gives the digit; the numpad digits are handled the same way.
                    val addedNumber = if (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9) {
                        // --- Pavé numérique type téléphone
                        if (number < 1000) number = number * 10 + (keycode - KeyEvent.KEYCODE_0)
                        true
                    } else if (keycode >= KeyEvent.KEYCODE_NUMPAD_0 && keycode <= KeyEvent.KEYCODE_NUMPAD_9) {
                        // --- Pavé numérique
                        if (number < 1000) number = number * 10 + (keycode - KeyEvent.KEYCODE_NUMPAD_0)
                        true
                    } else {
                        false
                    }
                    // --- Validation du code commande
                    if (number != 0 && (Settings.newOrderTrigger == NewOrderTrigger.TWO_DIGITS && number >= 10 ||
                        Settings.newOrderTrigger == NewOrderTrigger.THREE_DIGITS && number >= 100 ||
                        Settings.newOrderTrigger == NewOrderTrigger.NON_NUMERIC_KEY && !addedNumber)) {
                        // --- Code pour valider les réglages
                        if (Settings.newOrderTrigger == NewOrderTrigger.TWO_DIGITS && number == SETTINGS_PASSCODE_1_SHORT || number == SETTINGS_PASSCODE_1) {
                            // The short form applies only under the two-digit trigger; the full
                            // code matches under any trigger that fires.
                            hasTypedFirstSettingsCode = true
                        } else if (hasTypedFirstSettingsCode && (Settings.newOrderTrigger == NewOrderTrigger.TWO_DIGITS && number == SETTINGS_PASSCODE_2_SHORT || number == SETTINGS_PASSCODE_2)) {
                            // The second code counts only right after the first; any other entry
                            // clears the flag first.
                            hasTypedFirstSettingsCode = false
                            // --- Envoi event
                            EventBus.post(ShowSettingsEvent())
                        } else if    (hasTypedFirstSettingsCode && (Settings.newOrderTrigger == NewOrderTrigger.TWO_DIGITS && number == SETTINGS_EXITCODE_SHORT || number == SETTINGS_EXITCODE)) {
                            hasTypedFirstSettingsCode = false
                            // --- Envoi event
                            EventBus.post(ExitEvent())

                            // --- Nouvelle commande
                        } else {
                            // --- Remise à zéro si un commande était peut être sur le point d'être tapé
                            hasTypedFirstSettingsCode = false
                            // --- Détection si Default, Deliveroo ou UberEats
                            // The key that ends entry picks the platform, which only matters under
                            // the non-numeric trigger, since digit triggers end on a digit key.
                            val whichPlatform = if (keycode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT) {
                                OrderType.DELIVEROO
                            } else if (keycode == KeyEvent.KEYCODE_NUMPAD_ADD) {
                                OrderType.UBER_EATS
                            } else {
                                OrderType.RESTAURANT
                            }
                            // --- Envoi Event Bus
                            EventBus.post(NewOrderEvent(number.toString(), whichPlatform))
                        }
                        // --- Remise à zéro du numéro de commande après input
                        number = 0
                    }
                }
            }
        super.onResume()
    }

    override fun onPause() {
        keyPressedSubscription.dispose()
        super.onPause()
    }

    companion object {
        const val TAG = "KeyFragment"
    }
}
