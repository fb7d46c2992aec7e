/*
 * Shows called order numbers in a RecyclerView and picks one of two ways to keep them in view
 * through checkWhichSystemToUse. New orders arrive as NewOrderEvent on the UI thread. Each event's
 * number waits in previousOrder and enters the list only when the next event arrives, so the list
 * runs one event behind. While the list fits in Settings.numBlocksVisible, a 2 s timer on a
 * one-thread executor posts removeExpiredOrders to the main thread. Once it overflows, a
 * TimeAnimator scrolls the list back and forth and prunes expired orders when it turns, with
 * isTimeAnimatorRunning and scheduledFuture recording which way is active.
 */
package fr.brivevio.screencall.fragments

import android.animation.TimeAnimator
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fr.brivevio.screencall.R
import fr.brivevio.screencall.adapters.OrdersListAdapter
import fr.brivevio.screencall.data.Order
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.enums.OrderType
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.utils.EventBus

import io.reactivex.disposables.Disposable

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class OrdersListFragment : Fragment(R.layout.fragment_orders_list) {

    private lateinit var adapter: OrdersListAdapter
    /**
     * Starts as five placeholder slots with an empty number; slots 0 to 4 are refilled in place,
     * while later orders are appended and removed.
     */
    private val orders = ArrayList<Order>()
    private val timeAnimator = TimeAnimator()
    private val executor = Executors.newScheduledThreadPool(1)
    private val handler = Handler()
    private var scheduledFuture: ScheduledFuture<*>? = null
    /**
     * Sign passed to canScrollVertically and scrollBy, either 1 or -1, flipped each time the list
     * can't scroll further.
     */
    private var direction = 1
    /**
     * Number from the last event, written into the list when the next event arrives; null means
     * nothing is waiting.
     */
    private var previousOrder: String? = null
    private var previousOrderType: OrderType? = OrderType.RESTAURANT
    private lateinit var newOrderSubscription: Disposable
    private var isTimeAnimatorRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        for (i in 0..4) {
            orders.add(Order("", OrderType.RESTAURANT))
        }

        // Every restart waits 2 s, so the list pauses at each end before scrolling back.
        timeAnimator.startDelay = 2000
        timeAnimator.setTimeListener { animation, totalTime, deltaTime ->
            if (requireView().findViewById<RecyclerView>(R.id.orders_list).canScrollVertically(direction)) {
                // The step is the frame time divided by what remains of the speed: deltaTime 16 ms
                // with Settings.scrollSpeed 6 gives 16 / 4 = 4 px, while 8 ms with speed 1 gives 8
                // / 9 = 0 px because the division is on whole numbers.
                requireView().findViewById<RecyclerView>(R.id.orders_list)
                    .scrollBy(0, ((deltaTime / (10 - Settings.scrollSpeed)).toInt() * direction))
            } else {
                Log.v("TODO", "reverse orders_list")
                // At an end the animator stops and direction flips; pruning only runs when
                // direction turns back to 1, and the animator restarts here only if nothing was
                // removed, because removeExpiredOrders otherwise calls checkWhichSystemToUse,
                // which restarts it or switches to the timer.
                stopTimeAnimator()
                direction = -direction
                if (direction == 1) {
                    Log.v("Bla", "At the top, lets remove")
                    val hasRemovedOrders = removeExpiredOrders()
                    if (!hasRemovedOrders) {
                        startTimeAnimator()
                    }
                } else {
                    startTimeAnimator()
                }
            }
        }

        // Start with a placeholder order unless an order widget is showing.
        previousOrder = if (requireActivity().supportFragmentManager.findFragmentById(R.id.main_fragment) is CurrentOrderFragment
            || requireActivity().supportFragmentManager.findFragmentById(R.id.secondary_main_fragment) is CurrentOrderFragment
        ) {
            null
        } else {
            "0"
        }

        // Each event first commits the waiting previousOrder to the list and then becomes the new
        // waiting order, so with previousOrder "0" the first event adds a "0" order.
        newOrderSubscription = EventBus.subscribeOnUI<NewOrderEvent> {

                if(previousOrder != null) {
                    var isAdded = false
                    // Only slots 0 to 4 are searched; filling an emptied slot leaves the list size
                    // unchanged, so the scrolling mode is not re-evaluated on that path.
                    for (i in 0..4) {
                        // Search for first one empty
                        if (orders[i].number == "") {
                            isAdded = true
                            orders[i].number = previousOrder!!
                            orders[i].creationTime = System.currentTimeMillis()
                            orders[i].type = previousOrderType!!
                            adapter.notifyItemChanged(i)
                            break
                        }
                    }

                    // All five slots hold numbers, so the order is appended; a running animator is
                    // stopped so that checkWhichSystemToUse can restart it, with its start delay,
                    // or switch to the timer for the new size.
                    if (!isAdded) {
                        orders.add(Order(previousOrder!!, previousOrderType!!))
                        if (isTimeAnimatorRunning) {
                            stopTimeAnimator()
                        }

                        adapter.notifyItemInserted(orders.size - 1)

                        if (orders.size > 5) {
                            requireView().findViewById<RecyclerView>(R.id.orders_list)
                                .smoothScrollToPosition(orders.size - 1)
                        }
                        checkWhichSystemToUse()
                    }
                }

                previousOrder = it.number
                previousOrderType = it.type
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // checkWhichSystemToUse runs before the adapter is assigned below; the timer's first run
        // and the animator's start delay are both 2 s, so the adapter is set before either reaches
        // removeExpiredOrders.
        applySettings()

        adapter = OrdersListAdapter(orders, requireActivity())
        requireView().findViewById<RecyclerView>(R.id.orders_list).apply {
            adapter = this@OrdersListFragment.adapter
            // reverseLayout true lays item 0 out at the bottom.
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, true)
            setHasFixedSize(true)
        }
    }

    override fun onStart() {
        super.onStart()
        // Scrolling resumes where a stop ended it.
        checkWhichSystemToUse()
    }

    override fun onStop() {
        // The flag is left false so that the checkWhichSystemToUse in onStart starts the animator
        // again; the timer is not cancelled here and keeps running.
        timeAnimator.end()
        isTimeAnimatorRunning = false
        super.onStop()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a timer run in progress, and disposing the subscription ends
        // event delivery to this fragment.
        executor.shutdownNow()
        newOrderSubscription.dispose()
        super.onDestroy()
    }

    private fun applySettings() {
        requireView().findViewById<RecyclerView>(R.id.orders_list).setBackgroundColor(Color.TRANSPARENT)

        checkWhichSystemToUse()
    }

    /**
     * Returns true if any order has been shown for at least 300000 ms (5 minutes). Expired orders
     * in slots 0 to 4 are blanked so the slot can be reused, and later ones are removed. The first
     * pass records each creationTime, negated for a slot to blank, and the second finds the first
     * order with that time and acts on the sign: an order at index 2 created at 1000 is recorded
     * as -1000 and its number set to "".
     */
    private fun removeExpiredOrders(): Boolean {
        val now = System.currentTimeMillis()

        val ordersToRemove = arrayListOf<Long>()

        for ((index, order) in orders.withIndex()) {
            if (order.number != "") {
                val elapsedTime = now - order.creationTime

                // If order has been displayed during 5 minutes
                if (elapsedTime >= 300000) {
                    // Order is in first 5
                    if (index < 5) {
                        ordersToRemove.add(-order.creationTime)
                    } else {
                        ordersToRemove.add(order.creationTime)
                    }
                }
            }
        }

        if (ordersToRemove.isNotEmpty()) {
            for (creationTime in ordersToRemove) {
                val orderCreationTime = if (creationTime < 0) -creationTime else creationTime
                for ((index, order) in orders.withIndex()) {
                    if (order.creationTime == orderCreationTime) {
                        if (creationTime < 0) {
                            order.number = ""
                            adapter.notifyItemChanged(index)
                        } else {
                            orders.removeAt(index)
                            // The break right after ends the loop before the shifted list is read
                            // again.
                            adapter.notifyItemRemoved(index)
                        }
                        break
                    }
                }
            }

            // Pruning can bring the list back within numBlocksVisible, which switches from
            // scrolling to the timer.
            checkWhichSystemToUse()

            return true
        }

        return false
    }

    /**
     * Up to numBlocksVisible entries, the animator is stopped and the timer prunes every 2 s;
     * beyond that the timer is cancelled and the animator scrolls and prunes at its turns, and an
     * empty list stops both. The null and flag checks stop a second timer from being scheduled and
     * a running animator from being restarted.
     */
    private fun checkWhichSystemToUse() {
        if (orders.isNotEmpty()) {
            if (orders.size <= Settings.numBlocksVisible) {
                if (isTimeAnimatorRunning) {
                    stopTimeAnimator()
                }
                if (scheduledFuture == null) {
                    scheduledFuture = executor.scheduleAtFixedRate(
                        removeExpiredOrdersRunnable,
                        2L,
                        2L,
                        TimeUnit.SECONDS
                    )
                }
            } else {
                if (scheduledFuture != null) {
                    scheduledFuture?.cancel(true)
                    scheduledFuture = null
                }
                if (!isTimeAnimatorRunning) {
                    startTimeAnimator()
                }
            }
        } else {
            if (isTimeAnimatorRunning) {
                stopTimeAnimator()
            }
            if (scheduledFuture != null) {
                scheduledFuture?.cancel(true)
                scheduledFuture = null
            }
        }
    }

    // The timer ticks on the executor thread; the list and its adapter are only touched on the
    // main thread, as new orders are.
    private val removeExpiredOrdersRunnable = Runnable {
        handler.post { removeExpiredOrders() }
    }

    private fun startTimeAnimator() {
        timeAnimator.start()
        isTimeAnimatorRunning = true
    }

    private fun stopTimeAnimator() {
        isTimeAnimatorRunning = false
        timeAnimator.cancel()
    }
}
