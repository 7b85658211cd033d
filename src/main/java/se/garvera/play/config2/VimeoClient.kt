/*
 * Suspending Vimeo lookups that return a live-event DTO or a video URL, each wrapped in Result.
 */
package se.garvera.play.config2

import se.garvera.play.vimeo.model.VimeoLiveUrlDto

interface VimeoClient {

    suspend fun getVimeoLiveUrl(liveEventId: String, apiKey: String): Result<VimeoLiveUrlDto>

    suspend fun getVimeoVideoUrl(videoId: String): Result<String>

}
