/*
 * Shows a looping video in one widget slot, choosing a stretched or normal layout from its
 * arguments. newInstance packs the slot ordinal and the stretch flag into the argument bundle.
 * onCreateView reads the flag to pick the layout, onViewCreated maps the slot to a file path held
 * in Settings and starts playback, and onResume restarts it.
 */
package fr.brivevio.screencall.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.fragment.app.Fragment
import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.enums.WidgetLocation

class VideoFragment : Fragment() {

    companion object {
        /**
         * The location is stored as its ordinal, and onViewCreated turns it back into an enum
         * through WidgetLocation.get.
         */
        fun newInstance(location: WidgetLocation, stretch: Boolean): VideoFragment {
            val fragment = VideoFragment()
            val args = Bundle()
            args.putInt("location", location.ordinal)
            args.putBoolean("stretch", stretch)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // getBoolean yields false for a missing key, so the true fallback applies only when no
        // arguments bundle was set at all.
        val stretch = arguments?.getBoolean("stretch") ?: true

        return if (stretch) {
            inflater.inflate(R.layout.fragment_video_stretched, container, false)
        } else {
            inflater.inflate(R.layout.fragment_video, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is registered before any path is set, so the first preparation already
        // loops the clip.
        requireView().findViewById<VideoView>(R.id.videoview).setOnPreparedListener { mp ->
            mp.isLooping = true
        }

        // getInt returns 0 for a missing key, so -1 is seen only when arguments is null.
        val location = arguments?.getInt("location") ?: -1

        if (location != -1) {
            when (WidgetLocation.get(location)) {
                WidgetLocation.LEFT -> {
                    if (Settings.leftWidgetParam != "") {
                        requireView().findViewById<VideoView>(R.id.videoview).setVideoPath(("file://" + Settings.leftWidgetParam))
                        requireView().findViewById<VideoView>(R.id.videoview).start()
                    }
                }
                WidgetLocation.RIGHT -> {
                    if (Settings.rightWidgetParam != "") {
                        requireView().findViewById<VideoView>(R.id.videoview).setVideoPath(("file://" + Settings.rightWidgetParam))
                        requireView().findViewById<VideoView>(R.id.videoview).start()
                    }
                }
                WidgetLocation.BOTTOM -> {
                    if (Settings.bottomWidgetParam != "") {
                        requireView().findViewById<VideoView>(R.id.videoview).setVideoPath(("file://" + Settings.bottomWidgetParam))
                        requireView().findViewById<VideoView>(R.id.videoview).start()
                    }
                }
                else -> {}
            }
        }


    }

    override fun onResume() {
        super.onResume()
        // This resumes playback when the fragment returns to the foreground; onViewCreated has
        // already run by then, so the view exists.
        requireView().findViewById<VideoView>(R.id.videoview).start()
    }
}
