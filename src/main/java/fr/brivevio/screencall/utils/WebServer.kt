/*
 * Embedded HTTP server on port 8080 that turns request paths into bus events for the rest of the
 * app and answers each request with a JSON object. Its "error" field stays "ok" on success and
 * otherwise carries the status description. init must run before a /handshake request, since the
 * device ID that request returns is only set there.
 */
package fr.brivevio.screencall.utils

import android.content.Context
import android.provider.Settings
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import fr.brivevio.screencall.enums.OrderType
import fr.brivevio.screencall.events.ExitEvent
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.events.ShowSettingsEvent
import org.json.JSONObject

class WebServer : NanoHTTPD(8080) {

    private lateinit var androidID: String

    fun init(context: Context) {
        androidID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
        Log.e("ZZZ", "Android ID: $androidID")

    }

    override fun serve(session: IHTTPSession): Response {
        // Stays BAD_REQUEST for unknown paths and for orders missing number or type.
        var httpCode = Response.Status.BAD_REQUEST
        val response = JSONObject()

        response.put("error", "ok")

        // This is a prefix match, so anything after the name in the path is still accepted.
        if (session.uri.startsWith("/new_order")) {
            val params = session.parms
            val number = params["number"]
            val type = params["type"]
            if (number != null && type != null) {
                val evt = NewOrderEvent(number,  OrderType.get(type));
                // client and phone are optional and stay null when absent.
                evt.client = params["client"]
                evt.phone = params["phone"]
                EventBus.post(evt);
                httpCode = Response.Status.OK
            }
        } else if (session.uri.startsWith("/settings")) {
            EventBus.post(ShowSettingsEvent())
            httpCode = Response.Status.OK
        } else if (session.uri.startsWith("/exit")) {
            EventBus.post(ExitEvent())
            httpCode = Response.Status.OK
        } else if (session.uri.startsWith("/handshake")) {
            response.put("id", androidID)
            httpCode = Response.Status.OK
        }
        if (httpCode != Response.Status.OK) response.put("error", httpCode.description)

        return newFixedLengthResponse(httpCode, "application/json", response.toString())
    }


}
