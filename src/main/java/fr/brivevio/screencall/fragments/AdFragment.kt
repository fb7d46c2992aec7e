package fr.brivevio.screencall.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.events.NewOrderEvent
import fr.brivevio.screencall.events.VideoAdFinished
import fr.brivevio.screencall.utils.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_video.view.*

/**
 * This fragment manages the playing advert video.
 * It plays the advert video and stops when a new order is received or when the video finishes.
 */

class AdFragment : Fragment(R.layout.fragment_video) {
	// Keeps the video from being reloaded and restarted from the beginning on every return to the
	// started state.
	private var firstStart = true
	// Recreated in each onStart and disposed in onStop, so exactly one subscription is live while
	// started.
	private lateinit var newOrderSubscription: Disposable
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		// Notify when the video reaches its end
		this.view!!.videoview.setOnCompletionListener {
			EventBus.post(VideoAdFinished())
		}
	}
	
	override fun onStart() {
		super.onStart()
		// Load and start the video on the first start only
		if (firstStart) {
			firstStart = false
			// The stored setting is a filesystem path, so the file scheme is prefixed to form the
			// URI.
			view!!.videoview.setVideoPath("file://${Settings.adVideo}")
			view!!.videoview.start()
		}
		
		// Listen to events
		newOrderSubscription = EventBus.publisher.filter {
			it is NewOrderEvent
		}.map { it as NewOrderEvent }
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe {
				// Stop the video immediately if a new remote client order is received
				view!!.videoview.stopPlayback()
				EventBus.post(VideoAdFinished()) // Yield event to notify that the video is finished
			}
	}
	
	override fun onResume() {
		super.onResume()
		
		// Resume playing the video
		view!!.videoview.start()
	}
	
	override fun onStop() {
		// Disposing before super stops order events from touching the view once the fragment is
		// stopped.
		newOrderSubscription.dispose() // It is important to unsubscribe
		super.onStop()
	}
}
