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
     * Each delegate builds its own ParseDataSource, and every method forwards to it.
     */
    private val dataSource: PlayApi = ParseDataSource()

    override fun fetchCategories(response: ResultCallback<List<Genre>>) {
        dataSource.fetchGenres(response)
    }

    /**
     * The session check is answered by the data source's ACL update.
     */
    override fun checkSession(response: ResultCallback<Boolean>) {
        dataSource.updateUserAcl(response)
    }

    /**
     * fetchUser looks up by key, while findUser below looks up by id.
     */
    override fun fetchUser(id: String?, response: ResultCallback<Partner>) {
        dataSource.fetchPartnerByKey(id, response)
    }

    override fun downloadFile(file: ParseFile?, response: ResultCallback<ByteArray>) {
        dataSource.downloadFile(file, response)
    }

    override fun fetchItems(response: ResultCallback<List<Concert>>) {
        dataSource.fetchPartnerConcerts(response)
    }

    override fun fetchItem(id: String?, isFinder: Boolean, response: ResultCallback<Concert>) {
        dataSource.fetchConcert(id, isFinder, response)
    }

    override fun saveUser(name: String?, password: String?, partner: Partner?, context: Context?, response: ResultCallback<Boolean>) {
        dataSource.signUpUser(name, password, partner, context, response)
    }

    override fun findUser(query: String?, response: ResultCallback<Partner>) {
        dataSource.fetchPartnerById(query, response)
    }

    /**
     * These three map to differently named operations: clearCache to connect, sync to disconnect,
     * refresh to reset.
     */
    override fun clearCache() {
        dataSource.connect()
    }

    override fun sync() {
        dataSource.disconnect()
    }

    override fun refresh() {
        dataSource.reset()
    }

    override fun fetchFavorites(response: ResultCallback<List<Concert>>) {
        dataSource.fetchConcerts(response)
    }

    override fun fetchPlaylists(response: ResultCallback<List<Festival>>) {
        dataSource.fetchPlaylists(response)
    }

    override fun fetchRecent(response: ResultCallback<List<Concert>>) {
        dataSource.fetchCalendar(response)
    }

}
