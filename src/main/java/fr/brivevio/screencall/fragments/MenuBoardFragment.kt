/*
 * Plays a looping menu-board video from a local file path held in Settings, picking a stretched or
 * normal layout. When the main or secondary widget shows the current order, it hides the whole
 * view on each new-order event from the EventBus and shows it again six seconds after the latest
 * one. The subscription lives from onStart to onStop, and the pending reshow is dropped in
 * onDestroyView.
 */
package fr.brivevio.screencall.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.fragment.app.Fragment
import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.enums.Widget
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.utils.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class MenuBoardFragment : Fragment() {

    /**
     * Set in onViewCreated and read in onStart, so the new-order subscription is only created when
     * a current-order widget is configured.
     */
    private var hasCurrentOrderWidget: Boolean = false
    private var newOrderSubscription: Disposable? = null
    /**
     * Shared so each new order can cancel the reshow still pending from the previous one.
     */
    val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val layoutID: Int
        if (Settings.stretchMenuBoard) {
            layoutID = R.layout.fragment_video_stretched
        } else {
            layoutID = R.layout.fragment_video
        }
        return inflater.inflate(layoutID, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        hasCurrentOrderWidget =
            Settings.mainWidget == Widget.CURRENT_ORDER ||
                    Settings.secondaryMainWidget == Widget.CURRENT_ORDER

        /// Loop
        requireView().findViewById<VideoView>(R.id.videoview).setOnPreparedListener { mp ->
            mp.isLooping = true
        }

        /// Source Path
        if (Settings.videoMenuBoard != "") {
            requireView().findViewById<VideoView>(R.id.videoview).setVideoPath("file://" + Settings.videoMenuBoard)
            requireView().findViewById<VideoView>(R.id.videoview).start()
        }

    }

    override fun onStart() {
        super.onStart()
        if (hasCurrentOrderWidget) {
            newOrderSubscription = EventBus.publisher
                .filter{ event -> event is NewOrderEvent }
                .map{ event -> event as NewOrderEvent }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    requireView().findViewById<VideoView>(R.id.videoview).pause()
                    requireView().visibility = View.GONE

                    // --- Réaffichage 6 secondes après la dernière commande
                    handler.removeCallbacksAndMessages(null)
                    // Clearing every pending callback first restarts the countdown, so orders at 0
                    // s and 4 s bring the view back at 10 s, not 6 s.
                    handler.postDelayed(Runnable {
                        requireView().visibility = View.VISIBLE
                        requireView().findViewById<VideoView>(R.id.videoview).start()
                    }, 6 * 1000)
                }
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<VideoView>(R.id.videoview).start()
    }

    override fun onStop() {
        // Null-safe because no subscription exists when hasCurrentOrderWidget is false.
        newOrderSubscription?.dispose()
        super.onStop()
    }

    override fun onDestroyView() {
        // Dropped here so a delayed Runnable cannot call requireView after the view is gone, where
        // it would throw IllegalStateException.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
