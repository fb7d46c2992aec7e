/*
 * Checks how key presses turn into orders. An EventBus subscription records each NewOrderEvent as
 * its number and type. Each test launches with a NewOrderTrigger stored by its ordinal. With
 * NON_NUMERIC_KEY an order ends on a non-digit key, which also sets its type. With digit triggers
 * an order ends once its count of digits is reached. Passcodes followed by ENTER open the settings
 * or finish the activity instead of making an order.
 */
package fr.brivevio.screencall

import android.view.KeyEvent.KEYCODE_0
import android.view.KeyEvent.KEYCODE_DEL
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_NUMPAD_2
import android.view.KeyEvent.KEYCODE_NUMPAD_ADD
import android.view.KeyEvent.KEYCODE_NUMPAD_SUBTRACT
import fr.brivevio.screencall.enums.NewOrderTrigger
import fr.brivevio.screencall.enums.OrderType
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.fragments.SettingsFragment
import fr.brivevio.screencall.utils.EventBus
import io.reactivex.disposables.Disposable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeypadTest : AppTest() {
    private val orders = ArrayList<String>()
    /**
     * The subscription is made when the instance is built, before launch, so no event of the test
     * is missed; unsubscribe disposes it after each test.
     */
    private val subscription: Disposable = EventBus.subscribe<NewOrderEvent>().subscribe { orders.add("${it.number} ${it.type}") }

    @After
    fun unsubscribe() = subscription.dispose()

    /**
     * Maps each decimal digit to its key code: 428 gives KEYCODE_4, KEYCODE_2, KEYCODE_8.
     */
    private fun digits(number: Int) = "$number".map { KEYCODE_0 + (it - '0') }.toIntArray()

    /**
     * The preference holds the trigger's ordinal as text.
     */
    private fun launchWith(trigger: NewOrderTrigger) = launch(false, "new_order_trigger" to "${trigger.ordinal}")

    @Test
    fun aNonNumericKeyEndsTheOrderAndPicksItsPlatform() {
        launchWith(NewOrderTrigger.NON_NUMERIC_KEY)

        // DEL removes the 8, leaving 42, and NUMPAD_ADD ends the order as UBER_EATS.
        press(*digits(428), KEYCODE_DEL, KEYCODE_NUMPAD_ADD)
        // NUMPAD_2 counts as a digit and NUMPAD_SUBTRACT ends the order as DELIVEROO; ENTER on the
        // next line gives RESTAURANT.
        press(KEYCODE_NUMPAD_2, KEYCODE_NUMPAD_SUBTRACT)
        press(*digits(7), KEYCODE_ENTER)

        assertEquals(listOf("42 ${OrderType.UBER_EATS}", "2 ${OrderType.DELIVEROO}", "7 ${OrderType.RESTAURANT}"), orders)
    }

    @Test
    fun digitTriggersEndTheOrderOnItsLastDigit() {
        launchWith(NewOrderTrigger.TWO_DIGITS)
        // With TWO_DIGITS, 1234 splits into 12 and 34, each sent as soon as its second digit is
        // pressed.
        press(*digits(1234))
        assertEquals(listOf("12 ${OrderType.RESTAURANT}", "34 ${OrderType.RESTAURANT}"), orders)

        // close destroys the first activity so the relaunch reads the new trigger; orders is
        // cleared by hand since the subscription outlives the activity.
        close()
        orders.clear()
        launchWith(NewOrderTrigger.THREE_DIGITS)
        press(*digits(12))
        assertEquals(emptyList<String>(), orders)
        press(*digits(3))
        assertEquals(listOf("123 ${OrderType.RESTAURANT}"), orders)
    }

    @Test
    fun passcodesOpenTheSettingsOrExit() {
        launchWith(NewOrderTrigger.NON_NUMERIC_KEY)
        val passcode1 = activity.resources.getInteger(R.integer.settings_passcode_1)

        // After passcode1 and ENTER, 111 is not a second code, so it becomes a plain order;
        // passcode1 itself makes none.
        press(*digits(passcode1), KEYCODE_ENTER, *digits(111), KEYCODE_ENTER)
        assertEquals(listOf("111 ${OrderType.RESTAURANT}"), orders)

        press(*digits(passcode1), KEYCODE_ENTER,
            *digits(activity.resources.getInteger(R.integer.settings_passcode_2)), KEYCODE_ENTER)
        assertTrue(fragmentIn<Any?>(R.id.full_screen_fragment) is SettingsFragment)
        assertFalse(activity.isFinishing)

        press(*digits(passcode1), KEYCODE_ENTER,
            *digits(activity.resources.getInteger(R.integer.settings_exitcode)), KEYCODE_ENTER)
        assertTrue(activity.isFinishing)
        // Neither passcode sequence added an order, so only 111 is recorded.
        assertEquals(1, orders.size)
    }
}
