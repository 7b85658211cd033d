/*
 * Fetches a playable video URL from the repository inside viewModelScope and posts the outcome to
 * liveData as an Event wrapping UrlData. Live lookups give HLS URLs, and the fixed video lookup
 * gives progressive ones. Each failure branch still posts a UrlData with success false and an
 * error message.
 */
package se.garvera.play.ui.player.vimeo

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import se.garvera.play.model.PlaybackError
import se.garvera.play.network.VimeoRepository

class VimeoLiveViewModel(
    private val repository: VimeoRepository,
    private val context: Context

) : ViewModel() {

    /**
     * Assigned through value from viewModelScope, which runs on the main dispatcher.
     */
    val liveData = MutableLiveData<Event<UrlData>>()
    /**
     * A null id skips the network call and posts PlaybackError's message built from an empty code.
     */
    fun loadVideoLiveUrl(id: String?) {
        id?.let {
            viewModelScope.launch {
                val result = repository.getVimeoLiveUrl(it, se.kh.play.BuildConfig.VIMEO_LIVE_API_KEY)
                when {
                    // A successful result whose body or url is null still posts a failure with
                    // "Invalid url".
                    result.isSuccess -> liveData.value = result.getOrNull()?.url?.let { url -> Event(UrlData(true, VideoType.HLS, url)) } ?: run {
                        Event(UrlData(false, errorMessage = "Invalid url"))
                    }
                    else -> {
                        // Only an HttpException yields a body. For other exceptions the chain is
                        // null, and toString passes the text "null" to PlaybackError as its code.
                        val e = result.exceptionOrNull() as? HttpException
                        val code = e?.response()?.errorBody()?.string().toString()
                        val error = PlaybackError(context, code).message
                        liveData.value = Event(UrlData(false, errorMessage = error))
                    }
                }
            }
        } ?: run {
            liveData.value = Event(UrlData(false, errorMessage = PlaybackError(context,  "").message))
        }
    }

    fun loadVideoUrl() {
        viewModelScope.launch {
            val result = repository.getVimeoVideoUrl("124747")
            when {
                // Here the successful value is itself the URL string, not an object with a url
                // field.
                result.isSuccess -> liveData.value = result.getOrNull()?.let { url -> Event(UrlData(true, VideoType.PROGRESSIVE, url)) } ?: run {
                    Event(UrlData(false, errorMessage = "Invalid url"))
                }
                else -> {
                    val error = result.exceptionOrNull()
                    // Falls back to "Unknown error" when the exception or its message is null.
                    liveData.value = Event(UrlData(false, errorMessage = error?.message?: "Unknown error"))
                }
            }
        }

    }
}
