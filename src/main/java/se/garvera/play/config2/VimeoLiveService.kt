/*
 * Retrofit GET to /prod/live/{live_event_id} that sends a fixed JSON Content-Type plus the
 * caller's headers and decodes the body into VimeoLiveUrlDto.
 */
package se.garvera.play.config2

import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.Path
import se.garvera.play.vimeo.model.VimeoLiveUrlDto

interface VimeoLiveService {
    @Headers("Content-Type: application/json")
    @GET("/prod/live/{live_event_id}")
    suspend fun getLiveUrl(
        @HeaderMap headerMap: Map<String, String>,
        @Path("live_event_id") liveEventId: String
    ): VimeoLiveUrlDto
}
