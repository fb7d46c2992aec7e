package fr.brivevio.screencall

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.preference.EditTextPreference
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.dialogs.LockDialog
import fr.brivevio.screencall.enums.Widget
import fr.brivevio.screencall.fragments.MenuBoardFragment
import fr.brivevio.screencall.fragments.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteSettingsTest : AppTest() {
    private val remote get() = FirebaseDatabase.getInstance().getReference("settings/$androidId")

    private fun remoteValue(): Map<*, *>? {
        var value: Map<*, *>? = null
        remote.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) { value = dataSnapshot.value as Map<*, *>? }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    @Test
    fun aChangeOnTheDeviceIsSavedAndNotLoadedBack() {
        launch(true, "background_video" to "/sdcard/fond.mp4")

        fragmentIn<SettingsFragment>(R.id.full_screen_fragment)
            .findPreference<EditTextPreference>("header_text")!!.text = "Servi !"
        idle()

        val saved = remoteValue()!!
        assertEquals("Servi !", saved["header_text"])
        assertEquals(5L, saved["orders_list_scroll_speed"])
        // The save does not hold the background video: loading the echo would have cleared it.
        assertEquals("/sdcard/fond.mp4", Settings.backgroundVideo)
    }

    @Test
    fun settingsWrittenByAnotherClientAreAppliedAndNotSavedBack() {
        launch()

        remote.updateChildren(mapOf("main_widget" to Widget.MENU_BOARD.value, "header_text" to "Distant"))
        idle()

        assertEquals(Widget.MENU_BOARD, Settings.mainWidget)
        assertEquals("Distant", Settings.headerText)
        assertTrue(fragmentIn<Any?>(R.id.main_fragment) is MenuBoardFragment)
        assertEquals(setOf("main_widget", "header_text"), remoteValue()!!.keys)
    }

    @Test
    fun aDeviceWithoutLicenceIsLocked() {
        launch()

        val lock = activity.supportFragmentManager.findFragmentByTag(LockDialog.TAG) as LockDialog
        assertTrue(lock.requireView().findViewById<ImageView>(R.id.qrCode).drawable is BitmapDrawable)
        lock.requireDialog().onBackPressed()
        idle()
        assertTrue(lock.requireDialog().isShowing)
        assertFalse(lock.isCancelable)
    }
}
