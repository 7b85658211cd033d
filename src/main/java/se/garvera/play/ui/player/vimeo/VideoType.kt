/*
 * Chooses the loading path: HLS playlist source or progressive MP4 source.
 */
package se.garvera.play.ui.player.vimeo

enum class VideoType {
    HLS,
    PROGRESSIVE
}
