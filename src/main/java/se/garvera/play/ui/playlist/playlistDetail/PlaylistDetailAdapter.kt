/*
 * Binds a list of concerts to rows that show each concert's localized title and reports taps to a
 * PlaylistItemListener by row position. The list is read on every bind and count call, so any
 * change to it needs a matching adapter notification from the owner.
 */
package se.garvera.play.ui.playlist.playlistDetail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.garvera.play.model.Concert
import se.kh.play.R

class PlaylistDetailAdapter(
  private val context: Context,
  private val delegate: PlaylistItemListener,
  private val concertItems: List<Concert>
) : RecyclerView.Adapter<PlaylistDetailAdapter.PlaylistDetailViewHolder>() {

  override fun onBindViewHolder(holder: PlaylistDetailViewHolder, position: Int) {
    val selectedMovie: Concert = concertItems[position]
    holder.titleTextView.text = selectedMovie.getLocalizedTitle()

    // The listener captures the position at bind time; a row that moves without rebinding reports
    // its old position.
    holder.rowView.setOnClickListener {
      delegate.onItemClick(position)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistDetailViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    val view: View = inflater.inflate(R.layout.playlist_detail_concert_row, parent, false)
    return PlaylistDetailViewHolder(view)
  }

  override fun getItemCount(): Int {
    return concertItems.size
  }

  /**
   * Finds the title view once per holder so that binds avoid repeated lookups.
   */
  class PlaylistDetailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var rowView: View = view
    val titleTextView = view.findViewById<TextView>(R.id.playlist_detail_concert_textview_title)
  }
}
