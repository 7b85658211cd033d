/*
 * Callback that receives the position of a tapped playlist row.
 */
package se.garvera.play.ui.playlist.playlistDetail

interface PlaylistItemListener {
  fun onItemClick(position: Int)
}
