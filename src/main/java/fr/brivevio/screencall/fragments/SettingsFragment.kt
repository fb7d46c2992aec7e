package fr.brivevio.screencall.fragments

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.dialogs.PairDialog
import fr.brivevio.screencall.enums.NewOrderTrigger
import fr.brivevio.screencall.enums.RequestCode
import fr.brivevio.screencall.events.SettingsChangedEvent
import fr.brivevio.screencall.utils.EventBus

/**
 * Settings screen over the default SharedPreferences that Settings.load reads. Each change reloads
 * Settings and posts SettingsChangedEvent. Files are picked in the gallery through the activity,
 * whose onActivityResult resolves the path; the pick is stored here when the screen comes back.
 */
class SettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    // --- Choix dans la galerie : clé du réglage, codes de la permission et du sélecteur, type
    private class Pick(
        val key: String,
        val permissionCode: RequestCode,
        val pickerCode: RequestCode,
        val type: String,
        val value: () -> String?
    )

    /**
     * Each key names both the preference that holds the path and the "pick_<key>" entry that opens
     * the gallery. Permission codes must differ between entries, since a permission result finds
     * its entry by that code alone.
     */
    private val picks = listOf(
        Pick("logo", RequestCode.READ_EXTERNAL_STORAGE_FOR_LOGO,
            RequestCode.SHOW_GALLERY_PICKER_FOR_LOGO, "image/*") { Settings.logo },
        Pick("video_menu_board", RequestCode.READ_EXTERNAL_STORAGE_FOR_MENU_BOARD,
            RequestCode.SHOW_GALLERY_PICKER_FOR_MENU_BOARD, "video/*") { Settings.videoMenuBoard },
        Pick("left_widget_param", RequestCode.READ_EXTERNAL_STORAGE_FOR_LEFT_WIDGET,
            RequestCode.SHOW_GALLERY_PICKER_FOR_LEFT_WIDGET, "*/*") { Settings.leftWidgetParam },
        Pick("right_widget_param", RequestCode.READ_EXTERNAL_STORAGE_FOR_RIGHT_WIDGET,
            RequestCode.SHOW_GALLERY_PICKER_FOR_RIGHT_WIDGET, "*/*") { Settings.rightWidgetParam },
        Pick("bottom_widget_param", RequestCode.READ_EXTERNAL_STORAGE_FOR_BOTTOM_WIDGET,
            RequestCode.SHOW_GALLERY_PICKER_FOR_BOTTOM_WIDGET, "*/*") { Settings.bottomWidgetParam },
        Pick("ad_video", RequestCode.READ_EXTERNAL_STORAGE_FOR_AD_VIDEO,
            RequestCode.SHOW_GALLERY_PICKER_FOR_AD_VIDEO, "video/*") { Settings.adVideo },
        Pick("background_video", RequestCode.READ_EXTERNAL_STORAGE_FOR_BACKGROUND_VIDEO,
            RequestCode.SHOW_GALLERY_PICKER_FOR_BACKGROUND_VIDEO, "video/*") { Settings.backgroundVideo }
    )

    // --- Choix en cours dans la galerie, enregistré au retour sur l'écran
    private var pendingPick: Pick? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        // Labels follow NewOrderTrigger's declaration order, and a trigger is stored by its
        // ordinal, so reordering the enum changes what each stored value means.
        findPreference<ListPreference>("new_order_trigger")!!.entries =
            NewOrderTrigger.values().map { it.toString() }.toTypedArray()

        for (pick in picks) {
            // The !! throws at creation if the preference XML lacks this "pick_<key>" entry.
            findPreference<Preference>("pick_${pick.key}")!!.setOnPreferenceClickListener {
                // The gallery needs storage read permission; without it, it is asked first.
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                    // The answer comes back in onRequestPermissionsResult with this entry's
                    // permission code, which opens the gallery once granted.
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), pick.permissionCode.value)
                } else {
                    showGallery(pick)
                }
                true
            }
        }

        findPreference<Preference>("pair")!!.setOnPreferenceClickListener {
            PairDialog().show(parentFragmentManager, PairDialog.TAG)
            true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Codes that belong to no entry are ignored. Empty grantResults means the prompt was
        // cancelled, and then nothing opens.
        val pick = picks.firstOrNull { it.permissionCode.value == requestCode }
        if (pick != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showGallery(pick)
        }
    }

    private fun showGallery(pick: Pick) {
        // This must be set before leaving the screen, because onResume only knows which setting to
        // store through it.
        pendingPick = pick
        // Started from the activity, so MainActivity.onActivityResult gets the code as it is.
        requireActivity().startActivityForResult(
            Intent(Intent.ACTION_PICK).setType(pick.type),
            pick.pickerCode.value
        )
    }

    override fun onResume() {
        super.onResume()
        val prefs = preferenceManager.sharedPreferences

        // MainActivity keeps some picks only in memory: they are stored here so that a later
        // Settings.load keeps them, then the layout follows.
        pendingPick?.let { pick ->
            pendingPick = null
            val field = findPreference<EditTextPreference>(pick.key)
            // If the key has no EditTextPreference, the value is written straight to prefs.
            // apply() updates the in-memory values at once, so the reload below already sees them.
            if (field != null) field.text = pick.value() else prefs.edit().putString(pick.key, pick.value()).apply()
            // The listener is registered only after this point, so the write above doesn't reach
            // it. This call gives exactly one reload.
            onSharedPreferenceChanged(prefs, pick.key)
        }
        // The listener is registered only while the screen is resumed; onPause removes it again.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        // Every key triggers a full reload, including a null key, which is sent when the
        // preferences are cleared.
        Settings.load(prefs, requireContext())
        EventBus.post(SettingsChangedEvent())
    }
}
