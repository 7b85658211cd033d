/*
 * Receives the playlist picked by a row click, and PlaylistFragment implements it.
 */
package se.garvera.play.ui.category

import se.garvera.play.model.Festival

interface PlaylistSelectListener {
    fun onPlaylistSelected(playlist: Festival)
}
