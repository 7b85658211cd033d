/*
 * Carries one URL lookup result: on success a type and URL, otherwise an error message.
 */
package se.garvera.play.ui.player.vimeo

data class UrlData(
    val success: Boolean,
    val type: VideoType = VideoType.HLS,
    val url: String = "",
    val errorMessage: String = ""
) {
    override fun toString(): String {
        return "UrlDataEvent(isSucess=$success, type=$type, url=$url, errorMessage=$errorMessage)"
    }
}
