/*
 * Keeps this device's settings in step with a Firebase Realtime Database node, and locks or
 * unlocks the screen from a license node. onCreate reuses the signed-in user or signs in, then
 * init builds both references from the device's ANDROID_ID and attaches a listener to each. Remote
 * settings go through loadSettingsFromFirebase into Settings and out on the EventBus. A local
 * SettingsChangedEvent received while the fragment is resumed goes through saveSettingsToFirebase
 * back to the database. The flags hasJustUpdatedSettings and ignoreEvent stop each direction from
 * echoing into the other.
 */
package fr.brivevio.screencall.fragments

import android.os.Bundle
import android.util.Log

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.dialogs.LockDialog
import fr.brivevio.screencall.events.SettingsChangedEvent
import fr.brivevio.screencall.utils.EventBus

import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers

class FirebaseFragment : Fragment() {

    companion object {
        const val TAG = "FirebaseFragment"
    }

    private val database: FirebaseDatabase = Firebase.database
    /**
     * Set just before each write so that the settings listener skips the write's own echo instead
     * of reloading what was just saved.
     */
    private var hasJustUpdatedSettings = false
    private lateinit var settingsRef: DatabaseReference
    private lateinit var licensesRef: DatabaseReference
    private lateinit var settingsChangedSubscription: Disposable

    /**
     * Set just before loadSettingsFromFirebase posts its event, so that the subscriber drops that
     * one event and does not write the loaded values back.
     */
    private var ignoreEvent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If sign-in fails, init never runs, so settingsRef stays uninitialized and
        // saveSettingsToFirebase returns early.
        FirebaseAuth.getInstance().apply {
            if (currentUser != null) {
                Log.e("ZZZ", "Is already signed in ${currentUser?.email}")
                init()
            } else {
                // Sign in
                signInWithEmailAndPassword("device@mail.example", "PASSWORD_PLACEHOLDER")
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Log.e("ZZZ", "Signed in successfully")
                            init()
                        }
                    }
            }
        }
    }

    private fun init() {
        // The same device id keys both paths, giving for example settings/<id> and licenses/<id>.
        val firebaseKey =
            android.provider.Settings.Secure.getString(
                requireContext().contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
        settingsRef = database.getReference("settings/$firebaseKey")
        licensesRef = database.getReference("licenses/$firebaseKey")

        // A value listener fires once with the current data and then on every change, so the first
        // onDataChange here delivers the initial settings while hasJustUpdatedSettings is still
        // false.
        settingsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // An absent or empty node returns before the flag check, so hasJustUpdatedSettings
                // keeps whatever value it had.
                if (!dataSnapshot.hasChildren()) {
                    return
                }
                Log.d("TAG", "hasJustUpdatedSettings: $hasJustUpdatedSettings")
                // The echo of the device's own save only clears the flag; settings written by
                // another client are applied.
                if (hasJustUpdatedSettings) {
                    hasJustUpdatedSettings = false
                } else {
                    loadSettingsFromFirebase(dataSnapshot)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.w("TAG", "Failed to read value.", error.toException())
            }
        })

        licensesRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                Log.d("TAG", "License is: $dataSnapshot")
                // Only the direct children are flattened, and each value is whatever
                // snapshot.value returns.
                val map = HashMap<String, Any?>()
                for (snapshot in dataSnapshot.children) {
                    val key = snapshot.key.toString()
                    val value = snapshot.value
                    map[key] = value
                }

                val authorized = map["authorized"]

                // A missing key or false locks the screen. Any other value, for example true or
                // the string "yes", dismisses a LockDialog found by its tag.
                if (authorized == null || authorized == false) {
                    requireActivity().supportFragmentManager.beginTransaction()
                        .add(LockDialog(), LockDialog.TAG)
                        .commit()
                } else {
                    (requireActivity().supportFragmentManager.findFragmentByTag(LockDialog.TAG) as DialogFragment?)?.dismiss()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.w("TAG", "Failed to read value.", error.toException())
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Events are received only between onResume and onPause and are handled on the main
        // thread. The Firebase callbacks that touch the same flags also run there.
        settingsChangedSubscription = EventBus.publisher
            .filter { it is SettingsChangedEvent }
            .map { it as SettingsChangedEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (!ignoreEvent) {
                    saveSettingsToFirebase()
                } else {
                    ignoreEvent = false
                }
            }
    }

    override fun onPause() {
        // This relies on onResume having assigned the subscription first, which the lifecycle
        // order guarantees.
        settingsChangedSubscription.dispose()
        super.onPause()
    }

    private fun loadSettingsFromFirebase(dataSnapshot: DataSnapshot) {
        val map = HashMap<String, Any?>()
        for (snapshot in dataSnapshot.children) {
            val key = snapshot.key.toString()
            val value = snapshot.value
            Log.d("dd", "key, value:$key|$value")
            map[key] = value
        }
        Log.d("dd", "alright, time to load!")
        // ignoreEvent is set after the load and before the post, so the flag is already in place
        // when the subscriber receives the event.
        Settings.load(map, requireContext())
        ignoreEvent = true
        EventBus.post(SettingsChangedEvent())
    }

    private fun saveSettingsToFirebase() {
        Log.d("TAG", "saveSettingsToFirebase!")
        // Until sign-in has set the reference up, changes stay on the device only.
        if (!::settingsRef.isInitialized) return
        // The whole key set is rebuilt on every save. updateChildren writes only these keys and
        // leaves other children of the node as they are.
        val map = HashMap<String, Any?>()
        map["play_sound"] = Settings.playSound
        map["read_tts"] = Settings.readTTS
        map["suffix_tts"] = Settings.suffixTTS.toString()
        // The enum is stored as its ordinal in string form, so the third constant becomes "2". The
        // !! throws if newOrderTrigger is null.
        map["new_order_trigger"] = Settings.newOrderTrigger!!.ordinal.toString()
        map["orders_list_scroll_speed"] = Settings.scrollSpeed
        map["orders_list_num_block_visible"] = Settings.numBlocksVisible
        map["main_widget"] = Settings.mainWidget.value
        map["secondary_main_widget"] = Settings.secondaryMainWidget.value
        map["left_widget"] = Settings.leftWidget.value
        map["right_widget"] = Settings.rightWidget.value
        map["bottom_widget"] = Settings.bottomWidget.value
        map["orders_list_block_height"] = Settings.ordersListBlockHeight
        map["header_text"] = Settings.headerText.toString()
        map["header_text_color"] = Settings.headerTextColor
        map["main_background_color"] = Settings.mainBackgroundColor
        map["main_block_color"] = Settings.mainBlockColor
        map["main_text_color"] = Settings.mainTextColor
        map["orders_list_background_color"] = Settings.ordersListBackgroundColor
        map["orders_list_block_color"] = Settings.ordersListBlockColor
        map["orders_list_text_color"] = Settings.ordersListTextColor
        map["orders_list_persistence_time"] = Settings.ordersListPersistenceTime
        map["left_widget_param"] = Settings.leftWidgetParam.toString()
        map["right_widget_param"] = Settings.rightWidgetParam.toString()
        map["bottom_widget_param"] = Settings.bottomWidgetParam.toString()
        map["video_menu_board"] = Settings.videoMenuBoard.toString()
        map["stretch_menu_board"] = Settings.stretchMenuBoard
        map["logo"] = Settings.logo.toString()
        map["ad_interval"] = Settings.adInterval
        map["ad_video"] = Settings.adVideo.toString()

        // The flag must be set before the write. The local write fires the settings listener,
        // which then clears the flag instead of calling loadSettingsFromFirebase.
        hasJustUpdatedSettings = true
        settingsRef.updateChildren(map)
    }
}
