package se.garvera.play.vimeo.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Answer of the live API (VimeoLiveService.getLiveUrl), read by Gson: the HLS url of the event.
 */
@Keep
data class VimeoLiveUrlDto(
    @SerializedName("url")
    val url: String? = null
)
