/*
 * Receives the position of the navigation row that was clicked.
 */
package se.garvera.play.ui.navigation

interface NavigationItemListener {
    fun onItemClick(position: Int)
}
