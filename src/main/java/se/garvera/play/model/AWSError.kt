/*
 * Models an error payload with four nullable fields, mapped to snake_case JSON keys for Gson, and
 * also readable through kotlinx.serialization.
 */
package se.garvera.play.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class AWSError(
    @SerializedName("developer_message")
    val developer_message: String?,
    @SerializedName("error")
    val error: String?,
    @SerializedName("error_code")
    val error_code: Int?,
    @SerializedName("link")
    val link: String?
)
