/*
 * Callback-based contract for the app's backend: fetching concerts, playlists, genres, partners
 * and a calendar, signing up users, downloading ParseFile contents and clearing local copies.
 * Results come back through ResultCallback rather than as return values.
 */
package se.garvera.play.network.api

import android.content.Context
import com.parse.ParseFile
import se.garvera.play.model.Concert
import se.garvera.play.model.Festival
import se.garvera.play.model.Genre
import se.garvera.play.model.Partner
import se.garvera.play.network.callback.ResultCallback

interface PlayApi {
    fun updateUserAcl(callback: ResultCallback<Boolean>)

    fun clearLocalConcerts()

    fun refreshCurrentUser()

    fun fetchConcerts(callback: ResultCallback<List<Concert>>)

    fun fetchPlaylists(callback: ResultCallback<List<Festival>>)

    fun fetchGenres(callback: ResultCallback<List<Genre>>)

    fun fetchPartnerById(partnerId: String?, callback: ResultCallback<Partner>)

    /**
     * Every argument is nullable, so a null username, password, partner or context can reach the
     * implementation.
     */
    fun signUpUser(username: String?, password: String?, partner: Partner?, context: Context?, callback: ResultCallback<Boolean>)

    fun fetchConcert(concertId: String?, fromLocal: Boolean, callback: ResultCallback<Concert>)

    fun fetchCalendar(callback: ResultCallback<List<Concert>>)

    fun downloadFile(image: ParseFile?, callback: ResultCallback<ByteArray>)

    fun fetchPartnerByKey(key: String?, callback: ResultCallback<Partner>)

    fun clearLocalPlaylists()

    fun fetchPartnerConcerts(callback: ResultCallback<List<Concert>>)

}
