/*
 * Exposes VimeoClient's live and video URL lookups as suspend calls returning Result. Ids and the
 * token are passed through without caching or mapping.
 */
package se.garvera.play.network

import se.garvera.play.config2.VimeoClient
import se.garvera.play.vimeo.model.VimeoLiveUrlDto

class VimeoRepository(private val vimeoClient: VimeoClient) {
    suspend fun getVimeoLiveUrl(id: String, apiToken: String): Result<VimeoLiveUrlDto?> =
        vimeoClient.getVimeoLiveUrl(id, apiToken)

    suspend fun getVimeoVideoUrl(id: String): Result<String?> =
        vimeoClient.getVimeoVideoUrl(id)
}
