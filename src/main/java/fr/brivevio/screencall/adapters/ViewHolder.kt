/*
 * Looks up a row's wrapper, delivery logo and order number views once when the holder is made, so
 * binding only sets their content.
 */
package fr.brivevio.screencall.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.brivevio.screencall.R

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val wrapper: View = view.findViewById<LinearLayout>(R.id.order_wrapper)
    val deliveryService: ImageView = view.findViewById(R.id.delivery_service)
    val orderNumber: TextView = view.findViewById(R.id.order_number)
}
