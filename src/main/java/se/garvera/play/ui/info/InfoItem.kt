/*
 * Holds one list entry's display name and URL for the adapter.
 */
package se.garvera.play.ui.info

class InfoItem {
    var name: String? = null
    var url: String? = null
}
