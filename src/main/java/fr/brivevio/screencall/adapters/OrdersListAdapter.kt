/*
 * Turns a list of Order objects into RecyclerView rows, inflating one row layout per holder and
 * filling in its number and delivery logo by order type. It keeps the caller's list, not a copy,
 * so the count and binding always read its current contents.
 */
package fr.brivevio.screencall.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Order
import fr.brivevio.screencall.enums.OrderType

class OrdersListAdapter(
    private val items: ArrayList<Order>,
    private val context: Context
) : RecyclerView.Adapter<ViewHolder>() {
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent with attachToRoot false lets the row take its layout parameters from the
        // list without being attached twice.
        val view = LayoutInflater.from(context).inflate(
            R.layout.orders_list_item,
            parent,
            false
        )
        return ViewHolder(view)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = items[position]

        // Every branch sets the logo's visibility, so a recycled row never keeps a logo from an
        // earlier order; platform orders get a # prefix, so number "42" shows as "#42".
        when (order.type) {
            OrderType.RESTAURANT -> {
                holder.deliveryService.visibility = View.GONE
                holder.orderNumber.text = order.number
            }
            OrderType.UBER_EATS -> {
                holder.deliveryService.visibility = View.VISIBLE
                holder.deliveryService.setImageResource(R.drawable.uber_eats)
                holder.orderNumber.text = "#${order.number}"
            }
            OrderType.DELIVEROO -> {
                holder.deliveryService.visibility = View.VISIBLE
                holder.deliveryService.setImageResource(R.drawable.deliveroo)
                holder.orderNumber.text = "#${order.number}"
            }
        }
    }
}
