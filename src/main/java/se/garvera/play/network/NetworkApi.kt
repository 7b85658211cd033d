/*
 * Declares the app's backend operations as asynchronous calls. Each fetch, download, sign-up or
 * ACL update hands its outcome to a ResultCallback typed to the value it produces. The clear and
 * refresh calls return nothing and report no result.
 */
package se.garvera.play.network

import android.content.Context
import com.parse.ParseFile
import se.garvera.play.model.Concert
import se.garvera.play.model.Festival
import se.garvera.play.model.Genre
import se.garvera.play.model.Partner
import se.garvera.play.network.callback.ResultCallback

interface NetworkApi {

    fun fetchGenres(response: ResultCallback<List<Genre>>)

    fun updateUserAcl(response: ResultCallback<Boolean>)

    /**
     * Ids, keys and files are nullable and are passed through as given.
     */
    fun fetchPartnerByKey(key: String?, response: ResultCallback<Partner>)

    fun downloadFile(file: ParseFile?, response: ResultCallback<ByteArray>)

    fun fetchPartnerConcerts(response: ResultCallback<List<Concert>>)

    /**
     * The fromLocal flag is the only parameter that chooses where the concert comes from, and it
     * reaches the implementation unchanged.
     */
    fun fetchConcert(concertId: String?, fromLocal: Boolean, response: ResultCallback<Concert>)

    fun signUpUser(username: String?, password: String?, partner: Partner?, context: Context?, response: ResultCallback<Boolean>)

    fun fetchPartnerById(partnerId: String?, response: ResultCallback<Partner>)

    /**
     * Clear calls take no callback, so callers get no signal when they finish.
     */
    fun clearLocalConcerts()

    fun refreshCurrentUser()

    fun clearLocalPlaylists()

    fun fetchConcerts(response: ResultCallback<List<Concert>>)

    fun fetchPlaylists(response: ResultCallback<List<Festival>>)

    fun fetchCalendar(response: ResultCallback<List<Concert>>)
}
