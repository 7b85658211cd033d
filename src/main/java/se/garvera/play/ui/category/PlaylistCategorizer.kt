/*
 * Sorts fetched festival playlists into three tiers and reports the result to a PlaylistView.
 * loadCategories starts one network fetch at a time, and the loading flag blocks overlapping calls
 * until the callback clears it. On success, each playlist's numeric type picks its tier, its
 * concert names are resolved into Concert objects from AppState, and it is stored only if it ends
 * up with at least one concert. The raw response then replaces AppState's festival list before the
 * view is told to show categories.
 */
package se.garvera.play.ui.category

import android.content.Context
import android.util.Log
import se.garvera.play.model.Concert
import se.garvera.play.model.Festival
import se.garvera.play.network.NetworkApiDelegate
import se.garvera.play.network.callback.NetworkError
import se.garvera.play.network.callback.ResultCallback
import se.garvera.play.util2.AppState
import se.garvera.play.util2.UserHelper

class PlaylistCategorizer(private val context: Context, private val delegate: PlaylistView) {
    /**
     * Holds one list per tier. The init block fills all three, which the cast in
     * addPlaylistToCategory relies on.
     */
    var categories: HashMap<PlaylistTier, List<Festival>> = HashMap()
    val network = NetworkApiDelegate()
    var loading: Boolean = false;

    enum class PlaylistTier(val code: Int) {
        FREEMIUM(0),
        PREMIUM(1),
        PARTNER(2);

        // resolves a tier from its numeric code
        companion object : LookupTable<Int, PlaylistTier>(PlaylistTier.values().associateBy(PlaylistTier::code))
    }

    open class LookupTable<T, V>(private val valueMap: Map<T, V>) {
        fun lookup(code: T): V? {
            return valueMap[code]
        }
    }

    init {
        categories.put(PlaylistTier.FREEMIUM, ArrayList<Festival>())
        categories.put(PlaylistTier.PREMIUM, ArrayList<Festival>())
        categories.put(PlaylistTier.PARTNER, ArrayList<Festival>())
    }

    fun loadCategories() {
        // A call made while a fetch is still pending does nothing. Both callbacks reset the flag.
        if (!loading) {
            loading = true;
            network.fetchPlaylists(object : ResultCallback<List<Festival>>() {
                override fun onError(error: NetworkError) {
                    delegate.showEmptyMessage()
                    loading = false;
                }

                override fun onSuccess(response: List<Festival>) {
                    for (playlist in response) {
                        // Any type with no matching code falls back to FREEMIUM. For example, type
                        // 7 finds no tier and is filed as FREEMIUM.
                        var tier: PlaylistTier? = PlaylistTier.lookup(playlist.type)
                        if (tier == null) {
                            tier = PlaylistTier.FREEMIUM
                        }
                        addPlaylistToCategory(tier, playlist)
                    }
                    val appState: AppState? = AppState.getInstance()
                    // The unfiltered response is stored, including playlists that
                    // addPlaylistToCategory dropped.
                    appState?.replaceFestivals(response)

                    delegate.showCategories()
                    Log.d("dbg", "finish categorizing")
                    loading = false;
                }

            })
        }
    }

    private fun addPlaylistToCategory(tier: PlaylistTier, playlist: Festival) {
        val category: ArrayList<Festival> = categories.get(tier) as ArrayList<Festival>
        val playlistWithConcert: Festival? = resolveConcerts(tier, playlist)
        // Playlists that resolveConcerts rejects, or that end up with null or empty concerts, are
        // left out.
        if (!(null != playlistWithConcert?.concerts) || !(playlistWithConcert.concerts!!.size > 0)) {
            return
        }
        category.add(playlistWithConcert)
        categories.put(tier, category)

    }

    /**
     * Fills playlist.concerts in place and returns the same object, skipping concerts it already
     * holds. A partner playlist is rejected with null when its partnerId does not match the user's
     * related partner id, compared ignoring case.
     */
    private fun resolveConcerts(tier: PlaylistTier, playlist: Festival): Festival? {
        if (playlist.type == PlaylistTier.PARTNER.ordinal) { // if the partner in db is null or not the same with current partner
            if (!playlist.partnerId.equals(UserHelper.getRelatedPartnerId(), true)) {
                return null
            }
        }

        val playlistItems: List<String>? = playlist.concertIds
        if (null != playlistItems) {
            for (name in playlistItems) {
                // Partner playlists resolve names through findRecentConcertById, other tiers
                // through findConcertById.
                if (tier == PlaylistTier.PARTNER) { // special if the tier is partner
                    val concert: Concert? = AppState.getInstance()?.findRecentConcertById(name)
                    if (null != concert) {
                        // When concerts is null, `null == false` is false, so nothing is
                        // added.
                        if (playlist.concerts?.contains(concert) == false) {
                            playlist.concerts?.add(concert)
                        }
                    }
                } else {
                    val concert: Concert? = AppState.getInstance()?.findConcertById(name)
                    if (null != concert) {
                        if (playlist.concerts?.contains(concert) == false) {
                            playlist.concerts?.add(concert)
                        }
                    }
                }
            }
        }
        return playlist;
    }

    fun isLibraryEmpty(): Boolean {
        val appState: AppState? = AppState.getInstance()
        // This is true when AppState has no instance, when its festivals are null, or when the
        // list is empty, because each of those makes the expression something other than false.
        if ((appState?.festivals?.isEmpty() != false)) {
            return true
        }
        return false
    }

}
