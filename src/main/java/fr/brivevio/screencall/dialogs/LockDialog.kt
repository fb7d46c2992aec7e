/*
 * Shows a dialog the user cannot dismiss, holding a QR code built from the device's Android ID.
 * The view is inflated first, the QR code is drawn once the view exists, and the window size is
 * applied in onStart.
 */
package fr.brivevio.screencall.dialogs

import android.graphics.Point
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidmads.library.qrgenearator.QRGContents
import androidmads.library.qrgenearator.QRGEncoder
import androidx.fragment.app.DialogFragment
import fr.brivevio.screencall.R
import org.json.JSONObject

class LockDialog : DialogFragment() {
    companion object {
        const val TAG = "LockDialog"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Title removal must be requested before the dialog's content is set, which is why it
        // happens while the view is still being created.
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        return inflater.inflate(R.layout.dialog_lock, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val androidID = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)

        val data = JSONObject()
        data.put("id", androidID)
        // The payload is the prefix screencall: followed by a JSON object, for example
        // screencall:{"id":"<android id>"}.
        val dataString = "screencall:$data"

        val encoder = QRGEncoder(dataString, null, QRGContents.Type.TEXT, 250)

        try {
            val bitmap = encoder.getBitmap();
            view.findViewById<ImageView>(R.id.qrCode).setImageBitmap(bitmap)
        } catch (e: Exception) {
            Log.v(TAG, e.toString())
        }
    }

    override fun onStart() {
        super.onStart()

        val displayRectangle = Point()
        val display = requireActivity().windowManager.defaultDisplay

        display.getSize(displayRectangle)
        // On a 1920 by 1080 screen this gives a 1152 by 972 dialog window.
        val width = displayRectangle.x * 0.6
        val height = displayRectangle.y  * 0.9

        requireDialog().window!!.setLayout(width.toInt(), height.toInt())
    }
}
