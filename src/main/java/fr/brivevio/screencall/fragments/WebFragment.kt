/*
 * Shows a web page in one widget slot using a WebView. newInstance stores the slot ordinal in the
 * arguments, and onViewCreated maps it back to a URL held in Settings and loads it.
 */
package fr.brivevio.screencall.fragments

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.enums.WidgetLocation

class WebFragment : Fragment(R.layout.fragment_web) {


    companion object {
        /**
         * The same location key as VideoFragment is used, but there is no stretch flag because the
         * layout is fixed in the constructor.
         */
        fun newInstance(location: WidgetLocation): WebFragment {
            val fragment = WebFragment()
            val args = Bundle()
            args.putInt("location", location.ordinal)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The client is set before loading, so links followed inside the page stay in this WebView
        // instead of opening another app.
        requireView().findViewById<WebView>(R.id.webview).webViewClient = WebViewClient()

        // getInt gives 0 for a missing key, so -1 appears only when arguments is null.
        val location = arguments?.getInt("location") ?: -1

        if (location != -1) {
            when (WidgetLocation.get(location)) {
                WidgetLocation.LEFT -> {
                    // The setting is passed to loadUrl exactly as stored, with no empty check or
                    // prefix.
                    requireView().findViewById<WebView>(R.id.webview).loadUrl(Settings.leftWidgetParam)
                }
                WidgetLocation.RIGHT -> {
                    requireView().findViewById<WebView>(R.id.webview).loadUrl(Settings.rightWidgetParam)
                }
                WidgetLocation.BOTTOM -> {
                    requireView().findViewById<WebView>(R.id.webview).loadUrl(Settings.bottomWidgetParam)
                }
                else -> {}
            }
        }


    }

}
