package fr.brivevio.screencall

import android.view.View
import fr.brivevio.screencall.fragments.CurrentOrderFragment
import fr.brivevio.screencall.fragments.SettingsFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun firstLaunchShowsTheSettingsScreenFullScreen() {
        launch(firstLaunch = true)

        assertTrue(fragmentIn<Any?>(R.id.full_screen_fragment) is SettingsFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.full_screen_fragment).visibility)
    }

    @Test
    fun laterLaunchShowsTheCurrentOrderAndAnswersTheHandshake() {
        launch()

        assertTrue(fragmentIn<Any?>(R.id.main_fragment) is CurrentOrderFragment)
        val (code, body) = get("/handshake")
        assertEquals(200, code)
        val json = JSONObject(body)
        assertEquals("ok", json.getString("error"))
        assertEquals(androidId, json.getString("id"))
    }
}
