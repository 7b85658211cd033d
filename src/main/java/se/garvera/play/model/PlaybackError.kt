/*
 * Turns a playback failure into an ErrorType plus a user-facing message from string resources.
 * Three constructors take a JSON error body, a numeric code or an ErrorType. The first two map
 * code 10008 to a concert that has not started and 5000 to a video loading error, and any other
 * code keeps type UNKNOWN with a server-connection message.
 */
package se.garvera.play.model

import android.content.Context
import android.util.Log
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import se.kh.play.R

class PlaybackError {
    var errorType: ErrorType = ErrorType.UNKNOWN
    /**
     * Kept only when the JSON body fails to decode, since every other path assigns a resource
     * string.
     */
    var message: String = "Unknown error"

    constructor(context: Context, awsErrorMessage: String?) {
        if (awsErrorMessage != null && awsErrorMessage.isNotEmpty()) {
            try {
                // Any decode failure, such as text that is not JSON of the VimeoAWSError shape, is
                // caught below and only logged, leaving UNKNOWN and the default message.
                val awsError = Json.decodeFromString<VimeoAWSError>(awsErrorMessage)
                val errorCode = awsError.error.error_code
                if (errorCode == 10008) {
                    errorType = ErrorType.LIVE_CONCERT_NOT_STARTED
                    message = context.getString(R.string.not_started_concert)
                } else if (errorCode == 5000) {
                    errorType = ErrorType.VIDEO_LOADING_ERROR
                    message = context.getString(R.string.video_error_unknown_error)
                } else {
                    message = context.getString(R.string.problem_connect_our_server)
                }
            } catch (e: Exception) {
                Log.d("Error", e.message.toString())
            }
        } else {
            message = context.getString(R.string.problem_connect_our_server)
        }
    }

    constructor(context: Context, errorCode: Int) {
        if (errorCode == 10008) {
            errorType = ErrorType.LIVE_CONCERT_NOT_STARTED
            message = context.getString(R.string.not_started_concert)
        } else if (errorCode == 5000) {
            errorType = ErrorType.VIDEO_LOADING_ERROR
            message = context.getString(R.string.video_error_unknown_error)
        } else {
            message = context.getString(R.string.problem_connect_our_server)
        }
    }

    constructor(context: Context, errorType: ErrorType) {
        this.errorType = errorType
        when (errorType) {
            ErrorType.LIVE_CONCERT_NOT_STARTED -> message = context.getString(R.string.not_started_concert)
            // For VIDEO_LOADING_ERROR this constructor uses a different message resource than code
            // 5000 gets in the other two constructors.
            ErrorType.VIDEO_LOADING_ERROR -> message = context.getString(R.string.problem_connect_vimeo)
            else -> message = context.getString(R.string.problem_connect_our_server)
        }
    }
}
