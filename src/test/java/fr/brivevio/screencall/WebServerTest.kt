package fr.brivevio.screencall

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import fr.brivevio.screencall.fragments.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebServerTest : AppTest() {
    @Test
    fun newOrderIsShownAsTheCurrentOrder() {
        launch()

        assertEquals(200, get("/new_order?number=12&type=1&client=A&phone=B").first)

        assertEquals("#12", activity.findViewById<TextView>(R.id.current_order_a).text)
        val service = activity.findViewById<ImageView>(R.id.delivery_service_a)
        assertEquals(View.VISIBLE, service.visibility)
        assertEquals(R.drawable.uber_eats, shadowOf(service.drawable).createdFromResId)
    }

    @Test
    fun settingsExitAndUnknownPaths() {
        launch()

        assertEquals(400, get("/unknown").first)
        get("/settings")
        assertTrue(fragmentIn<Any?>(R.id.full_screen_fragment) is SettingsFragment)
        get("/exit")
        assertTrue(activity.isFinishing)
    }
}
