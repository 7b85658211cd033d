package se.garvera.play.network.api

import android.content.Context
import com.parse.ParseFile
import se.garvera.play.model.Concert
import se.garvera.play.model.Festival
import se.garvera.play.model.Genre
import se.garvera.play.model.Partner
import se.garvera.play.network.callback.ResultCallback

/**
 * Every call reports its outcome through the given ResultCallback instead of a return value; ids
 * and keys may be passed as null.
 */
interface PlayApi {
    fun isPremiumUser(callback: ResultCallback<Boolean>)

    fun connect()

    fun disconnect()

    fun getAllConcerts(callback: ResultCallback<List<Concert>>)

    fun getFestivals(callback: ResultCallback<List<Festival>>)

    fun getGenres(callback: ResultCallback<List<Genre>>)

    fun getPartner(partnerId: String?, callback: ResultCallback<Partner>)

    fun activatePartner(partnerId: String?, key: String?, partner: Partner?, context: Context?, callback: ResultCallback<Boolean>)

    fun getConcert(concertId: String?, created: Boolean, callback: ResultCallback<Concert>)

    fun getFeaturedConcerts(callback: ResultCallback<List<Concert>>)

    fun downloadImage(image: ParseFile?, callback: ResultCallback<ByteArray>)

    fun getPartnerByKey(key: String?, callback: ResultCallback<Partner>)

    fun reset()

    fun getRecentConcerts(callback: ResultCallback<List<Concert>>)

}
