/*
 * Implements NetworkApi by forwarding every call, with the same arguments in the same order, to
 * one PlayApi instance created as a ParseDataSource. It adds no caching, threading, validation or
 * error handling of its own. Callback timing, null handling and failure reporting are therefore
 * whatever ParseDataSource provides. Callers depend only on the interface, so this field
 * initializer is the single place that names the concrete backend.
 */
package se.garvera.play.network

import android.content.Context
import com.parse.ParseFile
import se.garvera.play.model.Concert
import se.garvera.play.model.Festival
import se.garvera.play.model.Genre
import se.garvera.play.model.Partner
import se.garvera.play.network.api.ParseDataSource
import se.garvera.play.network.api.PlayApi
import se.garvera.play.network.callback.ResultCallback

class NetworkApiDelegate: NetworkApi {
    /**
     * The field is typed as PlayApi, so only this initializer names ParseDataSource. Each
     * NetworkApiDelegate builds its own instance.
     */
    private val dataSource: PlayApi = ParseDataSource()

    override fun fetchGenres(response: ResultCallback<List<Genre>>) {
        dataSource.fetchGenres(response)
    }

    override fun updateUserAcl(response: ResultCallback<Boolean>) {
        dataSource.updateUserAcl(response)
    }

    override fun fetchPartnerByKey(key: String?, response: ResultCallback<Partner>) {
        dataSource.fetchPartnerByKey(key, response)
    }

    override fun downloadFile(file: ParseFile?, response: ResultCallback<ByteArray>) {
        dataSource.downloadFile(file, response)
    }

    override fun fetchPartnerConcerts(response: ResultCallback<List<Concert>>) {
        dataSource.fetchPartnerConcerts(response)
    }

    /**
     * A null concertId is not rejected here; it is passed straight through along with fromLocal.
     */
    override fun fetchConcert(concertId: String?, fromLocal: Boolean, response: ResultCallback<Concert>) {
        dataSource.fetchConcert(concertId, fromLocal, response)
    }

    /**
     * The Context is forwarded with the credentials and partner and is not kept by the delegate.
     */
    override fun signUpUser(username: String?, password: String?, partner: Partner?, context: Context?, response: ResultCallback<Boolean>) {
        dataSource.signUpUser(username, password, partner, context, response)
    }

    override fun fetchPartnerById(partnerId: String?, response: ResultCallback<Partner>) {
        dataSource.fetchPartnerById(partnerId, response)
    }

    override fun clearLocalConcerts() {
        dataSource.clearLocalConcerts()
    }

    override fun refreshCurrentUser() {
        dataSource.refreshCurrentUser()
    }

    override fun clearLocalPlaylists() {
        dataSource.clearLocalPlaylists()
    }

    override fun fetchConcerts(response: ResultCallback<List<Concert>>) {
        dataSource.fetchConcerts(response)
    }

    override fun fetchPlaylists(response: ResultCallback<List<Festival>>) {
        dataSource.fetchPlaylists(response)
    }

    override fun fetchCalendar(response: ResultCallback<List<Concert>>) {
        dataSource.fetchCalendar(response)
    }

}
