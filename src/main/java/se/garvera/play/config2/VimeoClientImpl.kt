/*
 * Implements VimeoClient on top of two Retrofit services, turning any exception thrown inside
 * either call into Result.failure instead of letting it propagate.
 */
package se.garvera.play.config2

import se.garvera.play.vimeo.model.VimeoLiveUrlDto

class VimeoClientImpl(private val vimeoAPI: VimeoLiveService, private val vimeoPlayerAPI: VimeoPlayerApi): VimeoClient {
    override suspend fun getVimeoLiveUrl(liveEventId: String, apiKey: String): Result<VimeoLiveUrlDto> {
        return try {
            val header = HashMap<String, String>()
            header["Accept"] = "application/json"
            header["x-api-key"] = apiKey

            Result.success(vimeoAPI.getLiveUrl(header, liveEventId))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getVimeoVideoUrl(videoId: String): Result<String> {
        return try {
            // Takes the url of the first progressive file; a null anywhere along the chain, or an
            // empty progressive list, gives null.
            val response = vimeoPlayerAPI.getConfig(videoId).request?.files?.progressive?.firstOrNull()?.url
            if(response != null) {
                Result.success(response)
            } else {
                // The catch just below catches this exception, so a missing url reaches the caller
                // as Result.failure.
                throw NullPointerException("No url found")
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


}
