/*
 * Wraps a non-nullable AWSError under the top-level JSON key error.
 */
package se.garvera.play.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class VimeoAWSError(
    @SerializedName("error")
    val error: AWSError
)
