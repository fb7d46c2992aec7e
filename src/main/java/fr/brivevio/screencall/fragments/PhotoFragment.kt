/*
 * Shows a picture for one screen position in a single ImageView. newInstance stores the
 * WidgetLocation ordinal in the arguments, and onViewCreated maps it back through
 * WidgetLocation.get to load the path held in the matching Settings field as a file URI.
 */
package fr.brivevio.screencall.fragments

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment

import fr.brivevio.screencall.R
import fr.brivevio.screencall.data.Settings
import fr.brivevio.screencall.enums.WidgetLocation

class PhotoFragment : Fragment(R.layout.fragment_photo) {

    companion object {
        fun newInstance(location: WidgetLocation): PhotoFragment {
            val fragment = PhotoFragment()
            val args = Bundle()
            // Stored as an ordinal, so reading it back depends on the enum keeping the same order.
            args.putInt("location", location.ordinal)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // -1 when the fragment has no arguments, as when it is not built through newInstance; the
        // image then stays empty.
        val location = arguments?.getInt("location") ?: -1

        if (location != -1) {
            when (WidgetLocation.get(location)) {
                WidgetLocation.LEFT -> {
                    requireView().findViewById<ImageView>(R.id.imageview).setImageURI(Uri.parse("file://" + Settings.leftWidgetParam))
                }
                WidgetLocation.RIGHT -> {
                    requireView().findViewById<ImageView>(R.id.imageview).setImageURI(Uri.parse("file://" + Settings.rightWidgetParam))
                }
                WidgetLocation.BOTTOM -> {
                    requireView().findViewById<ImageView>(R.id.imageview).setImageURI(Uri.parse("file://" + Settings.bottomWidgetParam))
                }
                else -> {
                }
            }
        }
    }
}
