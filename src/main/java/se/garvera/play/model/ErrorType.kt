/*
 * Categories a PlaybackError can carry; UNKNOWN is its default.
 */
package se.garvera.play.model

enum class ErrorType {
    UNKNOWN,
    LIVE_CONCERT_NOT_STARTED,
    VIDEO_LOADING_ERROR,
    NO_CONNECTION
}
