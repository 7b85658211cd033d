/*
 * AppState is a single shared holder for cached concerts, festivals, genres, favorite concert ids
 * and the streaming quality. The replace methods clear and refill the existing lists, so code
 * holding a reference to a list sees the new contents. The lookups scan one list in order and
 * match ids without regard to case. hasPendingChanges is recomputed whenever isInitialized or
 * isSynced is set.
 */
package se.garvera.play.util2

import android.content.Context
import android.util.Log
import se.garvera.play.model.Concert
import se.garvera.play.model.Festival
import se.garvera.play.model.Genre
import java.util.ArrayList

class AppState private constructor() {

    companion object {
        /**
         * Created eagerly; getInstance builds a new instance only if this is null.
         */
        private var instance: AppState? = AppState()

        @JvmStatic
        fun getInstance(): AppState? {
            if (instance == null) {
                instance = AppState()
            }
            return instance
        }
    }

    private val TAG = AppState::class.java.simpleName


    var favoriteConcertIds: MutableList<String> = ArrayList()
    var allConcerts: MutableList<Concert> = ArrayList()
    var recentConcerts: MutableList<Concert> = ArrayList()
    var featuredConcerts: MutableList<Concert> = ArrayList()
    var festivals: MutableList<Festival> = ArrayList()
    var genres: MutableList<Genre> = ArrayList()
    var hasPendingChanges: Boolean = false

    /**
     * Negative means not yet read, so getStreamingQuality loads the stored preference on first
     * use.
     */
    var streamingQuality: Int = -1

    fun addFavoriteConcertId(concertId: String) {
        favoriteConcertIds.add(concertId)
    }

    var isInitialized: Boolean = false
        set(value) {
            field = value
            // hasPendingChanges stays true unless both flags are true: with isInitialized true and
            // isSynced false it is true.
            hasPendingChanges = !value || !isSynced
        }

    var isSynced: Boolean = false
        set(value) {
            field = value
            hasPendingChanges = !isInitialized || !value
        }

    fun replaceGenres(list: List<Genre>) {
        this.genres.clear()
        this.genres.addAll(list)
        Log.d(TAG, "Genres " + this.genres)
    }

    fun replaceRecentConcerts(list: List<Concert>) {
        this.recentConcerts.clear()
        this.recentConcerts.addAll(list)
    }

    fun replaceFestivals(list: List<Festival>) {
        this.festivals.clear()
        this.festivals.addAll(list)
    }

    /**
     * Compares objectId, ignoring case. A null argument matches nothing.
     */
    fun findConcertById(id: String?): Concert? {
        for (concert in allConcerts) {
            // The first match in list order wins; a null id equals no objectId, so null is
            // returned.
            if (concert.objectId.equals(id, ignoreCase = true)) return concert
        }
        return null
    }

    fun findRecentConcertById(id: String?): Concert? {
        for (concert in recentConcerts) {
            if (concert.objectId.equals(id, ignoreCase = true)) return concert
        }
        return null
    }

    fun findFestivalById(id: String?): Festival? {
        for (festival in festivals) {
            if (festival.objectId.equals(id, ignoreCase = true)) return festival
        }
        return null
    }

    fun getStreamingQuality(context: Context?): Int {
        if (this.streamingQuality < 0) {
            // The stored "STREAMING_QUALITY" value, or 2 if none, is cached here; later preference
            // changes are not re-read.
            this.streamingQuality = PreferenceHelper.getIntFromPreference(context, "STREAMING_QUALITY", 2)
        }
        return this.streamingQuality
    }

    fun removeFavoriteConcertAt(index: Int) {
        // Indexes outside the list are ignored rather than throwing.
        if (index in 0 until this.favoriteConcertIds.size) {
            this.favoriteConcertIds.removeAt(index)
        }
    }
}
