package se.garvera.play.vimeo.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The parts of the player config (VimeoPlayerApi.getConfig) that are read, parsed by Gson:
 * request.files.progressive[].url.
 */
@Keep
data class VimeoVideoDTO(
    @SerializedName("request")
    val request: VimeoRequestDTO? = null
)

@Keep
data class VimeoRequestDTO(
    @SerializedName("files")
    val files: VimeoFilesDTO? = null
)

@Keep
data class VimeoFilesDTO(
    @SerializedName("progressive")
    val progressive: List<VimeoProgressiveDTO>? = null
)

@Keep
data class VimeoProgressiveDTO(
    @SerializedName("url")
    val url: String? = null
)
