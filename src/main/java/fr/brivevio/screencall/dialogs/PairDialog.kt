/*
 * Shows a pairing dialog with the device's Wi-Fi address as text and a QR code carrying that
 * address and the Android ID. In onStart it is sized to 60% of the screen's width and 90% of its
 * height. Unlike LockDialog, it keeps the default cancelable setting. The address is computed once
 * in onViewCreated and used for both the label and the QR payload.
 */
package fr.brivevio.screencall.dialogs

import android.content.Context
import android.graphics.Point
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidmads.library.qrgenearator.QRGContents
import androidmads.library.qrgenearator.QRGEncoder
import androidx.fragment.app.DialogFragment
import fr.brivevio.screencall.R
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteOrder
import org.json.JSONObject

class PairDialog : DialogFragment() {
    companion object {
        const val TAG = "PairDialog"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_pair, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the address cannot be built, getIPAddress returns an empty string, so both the label
        // and the QR ip field are empty.
        val ip = getIPAddress()
        view.findViewById<TextView>(R.id.ipText).text = ip

        val androidID = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)

        val data = JSONObject()
        data.put("ip", ip)
        data.put("id", androidID)
        // The payload is screencall: followed by a JSON object with ip and id keys.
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
        val width = displayRectangle.x * 0.6
        val height = displayRectangle.y  * 0.9

        requireDialog().window!!.setLayout(width.toInt(), height.toInt())
    }

    /**
     * Reads the current Wi-Fi connection's address as an int, puts its bytes in network order and
     * formats it in dotted form through InetAddress.
     */
    private fun getIPAddress(): String {
        val wifiManager = requireContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo

        var ipAddressInt = wifiInfo.ipAddress

        // The Wi-Fi address is stored little-endian; InetAddress expects network order
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            // For example, 0x0A01A8C0 becomes 0xC0A8010A, with the first octet now in the high
            // byte.
            ipAddressInt = Integer.reverseBytes(ipAddressInt)
        }

        val ipByteArray: ByteArray = BigInteger.valueOf(ipAddressInt.toLong()).toByteArray()
        var ipAddressString: String

        try {
            // getByAddress accepts only 4- or 16-byte arrays and throws UnknownHostException for
            // any other length.
            ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress()
        } catch (ex: UnknownHostException) {
            Log.e("WIFIIP", "Unable to get host address.")
            ipAddressString = ""
        }

        return ipAddressString
    }
}
