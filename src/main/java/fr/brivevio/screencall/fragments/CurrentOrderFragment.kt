/*
 * Shows the order number currently being called, on one of two layouts, styled from Settings and
 * updated by NewOrderEvent messages from the shared EventBus. onCreate subscribes to the bus.
 * onCreateView picks layout 'b' when either main widget slot is MENU_BOARD and layout 'a'
 * otherwise, then onViewCreated applies colours, header text and logo to that view. The
 * hasMenuBoardWidget flag is shared by inflation, styling and event handling, and it decides which
 * '_a' or '_b' view ids are looked up, so it must match the inflated layout. In layout 'b' the
 * view starts hidden and each event shows it for six seconds.
 */
package fr.brivevio.screencall.fragments

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.enums.OrderType
import fr.brivevio.screencall.enums.Widget
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.utils.EventBus

import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Displays the order currently being called, using layout 'a' or 'b'
 * depending on whether a menu board widget is configured.
 */
class CurrentOrderFragment : Fragment() {
    /**
     * Created with the fragment and shared by the event handler, which queues the delayed hide,
     * and onDestroyView, which clears it.
     */
    val handler = Handler()
    /**
     * Assigned in onCreate and disposed in onDestroy, so onDestroy relies on onCreate having run
     * first.
     */
    private lateinit var newOrderSubscription: Disposable
    /**
     * Set in onCreateView and again in applySettings from the same two Settings fields; the event
     * handler reads it to choose between the '_a' and '_b' views.
     */
    private var hasMenuBoardWidget = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Either slot is enough; for example, a secondary main widget of MENU_BOARD alone selects
        // fragment_current_order_b.
        hasMenuBoardWidget =
            Settings.mainWidget == Widget.MENU_BOARD || Settings.secondaryMainWidget == Widget.MENU_BOARD

        // Inflate the layout for this fragment
        return if(hasMenuBoardWidget)
            inflater.inflate(R.layout.fragment_current_order_b, container, false)
        else inflater.inflate(R.layout.fragment_current_order_a, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Styling needs the inflated view, so it runs here rather than inside onCreateView.
        applySettings()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subscribed in onCreate, before any view exists, and disposed only in onDestroy; an event
        // that arrives while the view is absent is ignored.
        newOrderSubscription = EventBus.publisher
            .filter { it is NewOrderEvent }
            .map { it as NewOrderEvent }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                if (view == null) return@subscribe
                // This branch mirrors the layout choice, so '_a' ids are looked up only when
                // layout 'a' was inflated.
                if (!hasMenuBoardWidget) {
                    when (event.type) {
                        // Restaurant orders show the bare number with no service icon; delivery
                        // orders show the service icon and a '#' prefix, so number "42" from
                        // UBER_EATS reads "#42".
                        OrderType.RESTAURANT -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_a).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.current_order_a).text =
                                event.number
                        }
                        OrderType.UBER_EATS -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_a).visibility =
                                View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.delivery_service_a)
                                .setImageResource(R.drawable.uber_eats)
                            requireView().findViewById<TextView>(R.id.current_order_a).text =
                                "#" + event.number
                        }
                        OrderType.DELIVEROO -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_a).visibility =
                                View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.delivery_service_a)
                                .setImageResource(R.drawable.deliveroo)
                            requireView().findViewById<TextView>(R.id.current_order_a).text =
                                "#" + event.number
                        }
                    }

                }
                else { //if hasMenuBoardWidget
                    when (event.type) {
                        // Same rules as layout 'a', applied to the '_b' views.
                        OrderType.RESTAURANT -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_b).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.current_order_b).text =
                                event.number
                        }
                        OrderType.UBER_EATS -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_b).visibility =
                                View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.delivery_service_b)
                                .setImageResource(R.drawable.uber_eats)
                            requireView().findViewById<TextView>(R.id.current_order_b).text =
                                "#" + event.number
                        }
                        OrderType.DELIVEROO -> {
                            requireView().findViewById<ImageView>(R.id.delivery_service_b).visibility =
                                View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.delivery_service_b)
                                .setImageResource(R.drawable.deliveroo)
                            requireView().findViewById<TextView>(R.id.current_order_b).text =
                                "#" + event.number
                        }
                    }



                    // This sets the name or an empty string; when a client is present it is set
                    // again just below, and when absent the view is hidden anyway.
                    requireView().findViewById<TextView>(R.id.client_name).text =
                        event.client ?: ""

                    // The name and phone lines are shown or hidden independently, so an event with
                    // a phone but no client shows only the phone.
                    if (event.client != null) {
                        requireView().findViewById<TextView>(R.id.client_name).text =
                            event.client
                        requireView().findViewById<TextView>(R.id.client_name).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.client_name).visibility =
                            View.GONE
                    }

                    if (event.phone != null) {
                        requireView().findViewById<TextView>(R.id.client_phone).text =
                            event.phone
                        requireView().findViewById<TextView>(R.id.client_phone).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.client_phone).visibility =
                            View.GONE
                    }

                    // Show the called order, then hide it again after 6 seconds
                    requireView().visibility = View.VISIBLE
                    // Each event replaces the pending hide, so the view stays six seconds after
                    // the latest call; the view going away removes it.
                    handler.removeCallbacksAndMessages(null)
                    // The hide calls requireView(), which throws once the view is destroyed;
                    // onDestroyView clears this callback before that can happen.
                    handler.postDelayed({
                        requireView().visibility = View.GONE
                    }, 6000)

                }

            }
    }

    override fun onDestroyView() {
        // Dropping any pending six-second hide here keeps it from running against a view that no
        // longer exists.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Ends the bus subscription started in onCreate; without this, events would still reach
        // the handler after the fragment is destroyed.
        newOrderSubscription.dispose()
        super.onDestroy()
    }


    /**
     * Recomputes the flag, then styles the shared header and background before the parts specific
     * to the chosen layout.
     */
    private fun applySettings() {
        hasMenuBoardWidget =
            Settings.mainWidget == Widget.MENU_BOARD || Settings.secondaryMainWidget == Widget.MENU_BOARD

        // Layout 'b' starts hidden and is shown only by an order event, for six seconds; layout
        // 'a' stays visible.
        requireView().visibility = if(hasMenuBoardWidget) View.GONE else View.VISIBLE

        requireView().findViewById<ConstraintLayout>(R.id.background)
            .setBackgroundColor(Settings.mainBackgroundColor)
        requireView().findViewById<TextView>(R.id.order_ready).text = Settings.headerText
        requireView().findViewById<TextView>(R.id.order_ready).setTextColor(Settings.headerTextColor)

        if(!hasMenuBoardWidget) {
           requireView().findViewById<TextView>(R.id.current_order_a).setTextColor(Settings.mainTextColor)
            val layout = requireView().findViewById<LinearLayout>(R.id.current_order_wrapper_a)
            // mutate() gives this background its own drawable state, so the tint does not spread
            // to other views sharing the same resource.
            var drawableWrap = DrawableCompat.wrap(layout.background).mutate()
            DrawableCompat.setTint(drawableWrap, Settings.mainBlockColor)

            if (Settings.logo != "") {
                requireView().findViewById<ImageView>(R.id.logo).setImageURI(Uri.parse("file://" + Settings.logo))
                requireView().findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.logo).visibility = View.INVISIBLE
            }



            // The four bars take the same block colour as the tinted order wrapper.
            requireView().findViewById<FrameLayout>(R.id.bar1)
                .setBackgroundColor(Settings.mainBlockColor)
            requireView().findViewById<FrameLayout>(R.id.bar2)
                .setBackgroundColor(Settings.mainBlockColor)
            requireView().findViewById<FrameLayout>(R.id.bar3)
                .setBackgroundColor(Settings.mainBlockColor)
            requireView().findViewById<FrameLayout>(R.id.bar4)
                .setBackgroundColor(Settings.mainBlockColor)
        } else {
            // Layout 'b' has no logo or bars; it styles the order block and the client lines
            // instead.
            requireView().findViewById<TextView>(R.id.current_order_b).setTextColor(Settings.mainTextColor)
            val layout = requireView().findViewById<LinearLayout>(R.id.current_order_wrapper_b)
            var drawableWrap = DrawableCompat.wrap(layout.background).mutate()
            DrawableCompat.setTint(drawableWrap, Settings.mainBlockColor)

            // Client name and phone use the header text colour, not the main text colour used for
            // the order number.
            requireView().findViewById<TextView>(R.id.client_name).setTextColor(Settings.headerTextColor)
            requireView().findViewById<TextView>(R.id.client_phone).setTextColor(Settings.headerTextColor)

        }
    }
}
