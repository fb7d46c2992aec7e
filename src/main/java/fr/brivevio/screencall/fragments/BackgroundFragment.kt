/*
 * Shows a looping background video from the file path held in Settings. The path is set and
 * started only on the first start, and playback is restarted on every resume.
 */
package fr.brivevio.screencall.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.VideoView
import androidx.fragment.app.Fragment
import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings

class BackgroundFragment : Fragment(R.layout.fragment_video) {
    /**
     * Keeps later starts from setting the path again, which would reload the video from its
     * beginning.
     */
    private var firstStart = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Looping is set once the player is prepared, since its MediaPlayer is only handed over
        // then.
        requireView().findViewById<VideoView>(R.id.videoview).setOnPreparedListener { mp -> mp.isLooping = true }
    }

    override fun onStart() {
        super.onStart()

        if (firstStart) {
            firstStart = false
            Log.d("ZZZ2", "file://${Settings.backgroundVideo}")
            requireView().findViewById<VideoView>(R.id.videoview).setVideoPath("file://${Settings.backgroundVideo}")
            requireView().findViewById<VideoView>(R.id.videoview).start()
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback after a pause; on the first start this follows the start call in
        // onStart.
        requireView().findViewById<VideoView>(R.id.videoview).start()
    }


}
