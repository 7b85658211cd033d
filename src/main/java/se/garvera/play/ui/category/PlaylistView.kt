/*
 * Screen callbacks that PlaylistFragment implements and hands to PlaylistCategorizer.
 */
package se.garvera.play.ui.category

interface PlaylistView {

    fun showCategories()

    fun showEmptyMessage()

    fun hideLoading()
}
