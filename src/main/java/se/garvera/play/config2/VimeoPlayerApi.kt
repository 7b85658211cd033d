/*
 * Retrofit GET of a video's player config, decoded by id into VimeoVideoDTO.
 */
package se.garvera.play.config2

import retrofit2.http.GET
import retrofit2.http.Path
import se.garvera.play.vimeo.model.VimeoVideoDTO

interface VimeoPlayerApi {

    @GET("/video/{videoId}/config")
    suspend fun getConfig(@Path("videoId") videoId: String): VimeoVideoDTO

}
