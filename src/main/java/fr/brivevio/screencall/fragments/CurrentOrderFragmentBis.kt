/*
 * Shows the number of the order being called, reacting to NewOrderEvent values published on
 * EventBus. Once the view exists, applySettings reads Settings to decide whether a menu board
 * widget is configured. That flag picks which of two view sets, suffixed a or b, the subscriber
 * fills. Without a menu board the fragment stays visible and its wrapper is tinted with the main
 * block color; with one it starts hidden and appears for six seconds per call, timed by the shared
 * handler. The subscription lives from onCreate to onDestroy, while pending hides are cleared in
 * onDestroyView.
 */
package fr.brivevio.screencall.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.enums.OrderType
import fr.brivevio.screencall.enums.Widget
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.utils.EventBus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class CurrentOrderFragmentBis : Fragment() {
    private lateinit var newOrderSubscription: Disposable
    /**
     * Stays false until applySettings runs; the subscriber reads it to choose between the a and b
     * views.
     */
    internal var hasMenuBoardWidget = false
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; it only carries the delayed hide.
     */
    internal val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
        = inflater.inflate(R.layout.fragment_current_order_bis, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applySettings()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subscribed in onCreate and disposed in onDestroy, so events can arrive while the view is
        // gone; they are ignored.
        newOrderSubscription = EventBus.publisher
            .filter { it is NewOrderEvent }
            .map { it as NewOrderEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // This guard keeps every requireView call below from throwing
                // IllegalStateException when an event lands outside the view's lifetime.
                if (view == null) return@subscribe
                // The flag is set by applySettings in onViewCreated, so it matches the views
                // inflated.
                if (!hasMenuBoardWidget) {
                    // A RESTAURANT order shows the bare number and hides the logo. The two
                    // delivery types show their logo and prefix the number, so "42" becomes "#42".
                    when (it.type) {
                        OrderType.RESTAURANT -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_a).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.current_order_a).text = it.number
                        }
                        OrderType.UBER_EATS -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_a).visibility = View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.delivery_service_a).setImageResource(R.drawable.uber_eats)
                            requireView().findViewById<TextView>(R.id.current_order_a).text = "#${it.number}"
                        }
                        OrderType.DELIVEROO -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_a).visibility = View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.delivery_service_a).setImageResource(R.drawable.deliveroo)
                            requireView().findViewById<TextView>(R.id.current_order_a).text = "#${it.number}"
                        }
                    }
                } else {
                    when (it.type) {
                        OrderType.RESTAURANT -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_b).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.current_order_b).text = it.number
                        }
                        OrderType.UBER_EATS -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_b).visibility = View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.delivery_service_b).setImageResource(R.drawable.uber_eats)
                            requireView().findViewById<TextView>(R.id.current_order_b).text = "#${it.number}"
                        }
                        OrderType.DELIVEROO -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_b).visibility = View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.delivery_service_b).setImageResource(R.drawable.deliveroo)
                            requireView().findViewById<TextView>(R.id.current_order_b).text = "#${it.number}"
                        }
                    }

                    // The client name falls back to an empty string first; the null check below
                    // then sets the real text and decides visibility.
                    requireView().findViewById<TextView>(R.id.client_name).text = it.client ?: ""
                    if (it.client != null) {
                        requireView().findViewById<TextView>(R.id.client_name).text = it.client
                        requireView().findViewById<TextView>(R.id.client_name).visibility = View.VISIBLE
                    } else requireView().findViewById<TextView>(R.id.client_name).visibility = View.GONE

                    // The phone is shown only when present; otherwise the view is hidden, and any
                    // earlier caller's text stays in it unseen.
                    if (it.phone != null) {
                        requireView().findViewById<TextView>(R.id.client_phone).text = it.phone
                        requireView().findViewById<TextView>(R.id.client_phone).visibility = View.VISIBLE
                    } else requireView().findViewById<TextView>(R.id.client_phone).visibility = View.GONE

                    // Show the called order, then hide it again after six seconds
                    requireView().visibility = View.VISIBLE
                    // The hide is posted six seconds after the latest call, replacing any
                    // earlier pending hide; the view going away removes it.
                    handler.removeCallbacksAndMessages(null)
                    // For example, calls at 0 s and 4 s leave a single pending hide, which fires
                    // at 10 s.
                    handler.postDelayed({ requireView().visibility = View.GONE }, 6000)
                }
            }
    }

    override fun onDestroyView() {
        // Drops the pending hide so its lambda cannot run requireView after the view is destroyed,
        // where it would throw.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Assigned in onCreate, so the lateinit field is set by now; disposing stops events from
        // reaching this fragment.
        newOrderSubscription.dispose()
        super.onDestroy()
    }

    private fun applySettings() {
        // Either the main or the secondary main widget being MENU_BOARD is enough to switch to the
        // b views.
        hasMenuBoardWidget = Settings.mainWidget == Widget.MENU_BOARD || Settings.secondaryMainWidget == Widget.MENU_BOARD
        // With a menu board the fragment starts hidden, and only a call shows it; the early return
        // then skips the tint, which applies only to the a wrapper.
        requireView().visibility = if (hasMenuBoardWidget) View.GONE else View.VISIBLE
        if (hasMenuBoardWidget) return

        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // sharing the same background resource.
        val drawable = DrawableCompat.wrap(requireView()
            .findViewById<LinearLayout>(R.id.current_order_wrapper_a)
            .background
        ).mutate()
        DrawableCompat.setTint(drawable, Settings.mainBlockColor)
    }
}
