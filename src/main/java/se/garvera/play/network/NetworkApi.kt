package se.garvera.play.network

import android.content.Context
import com.parse.ParseFile
import se.garvera.play.model.Concert
import se.garvera.play.model.Festival
import se.garvera.play.model.Genre
import se.garvera.play.model.Partner
import se.garvera.play.network.callback.ResultCallback

/**
 * Every result arrives through the given ResultCallback, not as a return value.
 */
interface NetworkApi {

    fun fetchCategories(response: ResultCallback<List<Genre>>)

    fun checkSession(response: ResultCallback<Boolean>)

    /**
     * Ids, queries and files are nullable and are passed through as given.
     */
    fun fetchUser(id: String?, response: ResultCallback<Partner>)

    fun downloadFile(file: ParseFile?, response: ResultCallback<ByteArray>)

    fun fetchItems(response: ResultCallback<List<Concert>>)

    fun fetchItem(id: String?, isFinder: Boolean, response: ResultCallback<Concert>)

    fun saveUser(name: String?, password: String?, partner: Partner?, context: Context?, response: ResultCallback<Boolean>)

    fun findUser(query: String?, response: ResultCallback<Partner>)

    fun clearCache()

    fun sync()

    fun refresh()

    fun fetchFavorites(response: ResultCallback<List<Concert>>)

    fun fetchPlaylists(response: ResultCallback<List<Festival>>)

    fun fetchRecent(response: ResultCallback<List<Concert>>)
}
