/*
 * Inflates the banner layout into the given parent and exposes its image, text and play button for
 * the caller to fill. The banner's only behaviour of its own is toggling the play button.
 */
package se.garvera.play.ui.info

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import se.kh.play.R

class InfoBannerView(context : Context?, viewGroup: ViewGroup) : View(context) {
    /**
     * Because a parent is passed, the layout is attached to viewGroup and that parent is returned.
     * The lookups below therefore search the whole parent.
     */
    var view: View = inflate(context, R.layout.banner_layout, viewGroup)
    var imageView = view.findViewById<ImageView>(R.id.banner_imageview)
    var infoTextView = view.findViewById<TextView>(R.id.banner_text)
    var playButton : ImageButton = view.findViewById(R.id.banner_play_button)

    fun setPlayButtonVisible(visible: Boolean) {
        if (visible)
            playButton.visibility = View.VISIBLE
        else
            playButton.visibility = View.GONE
    }
}
