/*
 * Acts as the PlaylistView for a PlaylistCategorizer and as the listener for playlist clicks.
 * onActivityCreated creates the presenter, starts loadCategories and attaches a CategoryAdapter
 * over the fragment's own categories list. The presenter then answers through showCategories or
 * showEmptyMessage, which rely on textViewEmpty and adapter being set there. onResume reloads only
 * while the presenter reports an empty library, and a selected playlist opens
 * PlaylistDetailActivity.
 */
package se.garvera.play.ui.category

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.framework.CastButtonFactory
import se.garvera.play.CastDialogFactory
import se.garvera.play.config.AccountType
import se.garvera.play.model.Festival
import se.garvera.play.ui.BaseFragment
import se.garvera.play.ui.playlist.playlistDetail.PlaylistDetailActivity
import se.garvera.play.util2.UserHelper
import se.kh.play.R

class PlaylistFragment : BaseFragment(), PlaylistView, PlaylistSelectListener {

    /**
     * CategoryAdapter holds a reference to this same list, so it is changed in place and never
     * reassigned.
     */
    private var categories = ArrayList<Pair<PlaylistCategorizer.PlaylistTier, List<Festival>>>()
    private lateinit var adapter: CategoryAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var textViewEmpty: TextView
    private lateinit var rootView: View
    /**
     * Stays null if no activity is attached in onActivityCreated, and showCategories then skips
     * every tier.
     */
    private var presenter: PlaylistCategorizer? = null

    /**
     * View interface
     */
    override fun showCategories() {
        // Clearing first keeps repeated calls, such as the one from onResume, from adding the same
        // tiers twice. A message from an earlier failed fetch goes.
        categories.clear()
        textViewEmpty.visibility = View.GONE

        // Tiers are added in enum declaration order. FREEMIUM is always eligible, PREMIUM needs
        // needsUpgrade() or a partner account, and PARTNER needs a partner account. A partner user
        // can see all three tiers, while a user who needs no upgrade and is not a partner sees
        // only FREEMIUM. An empty or missing tier is always skipped.
        for (tier in PlaylistCategorizer.PlaylistTier.values()) {
            when (tier) {
                PlaylistCategorizer.PlaylistTier.FREEMIUM -> {
                    val presenter = presenter ?: continue
                    // categories is null until the presenter has loaded, and in that case no tier
                    // is added.
                    val presenterCategories = presenter.categories ?: continue
                    val playlists = presenterCategories[tier]
                    if (playlists.isNullOrEmpty()) continue
                    categories.add(Pair(tier, playlists))
                }
                PlaylistCategorizer.PlaylistTier.PREMIUM -> {
                    if (!UserHelper.needsUpgrade() &&
                            !UserHelper.hasUserType(AccountType.PARTNER)) {
                        continue
                    }

                    val presenter = presenter ?: continue
                    val presenterCategories = presenter.categories ?: continue
                    val playlists = presenterCategories[tier]
                    if (playlists.isNullOrEmpty()) continue
                    categories.add(Pair(tier, playlists))
                }
                PlaylistCategorizer.PlaylistTier.PARTNER -> {
                    if (!UserHelper.hasUserType(AccountType.PARTNER)) continue
                    val presenter = presenter ?: continue
                    val presenterCategories = presenter.categories ?: continue
                    val playlists = presenterCategories[tier]
                    if (playlists.isNullOrEmpty()) continue
                    categories.add(Pair(tier, playlists))
                }
            }
        }

        // A full refresh is used because the list can shrink or grow between calls.
        adapter.notifyDataSetChanged()
    }

    /**
     * Stays visible until a later fetch succeeds and showCategories hides it.
     */
    override fun showEmptyMessage() {
        textViewEmpty.visibility = View.VISIBLE
        textViewEmpty.setText(R.string.playlist_unavailable)
    }

    /**
     * There is no loading indicator to hide, so this is a no-op.
     */
    override fun hideLoading() {}

    override fun onPlaylistSelected(playlist: Festival) {
        val intent = Intent(activity, PlaylistDetailActivity::class.java)
        // The playlist is passed by its objectId under the extra name "key".
        intent.putExtra("key", playlist.objectId)
        activity?.startActivity(intent)
    }

    /**
     * BaseFragment override
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // rootView is kept because onActivityCreated looks up its views from it.
        rootView = inflater.inflate(R.layout.fragment_playlist, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without this call onCreateOptionsMenu is not invoked, and no cast button appears.
        setHasOptionsMenu(true)
        textViewEmpty = rootView.findViewById(R.id.fragment_playlist_textView_empty)

        // With no activity, the presenter, the recycler and the adapter all stay unset.
        activity?.let { activity ->
            presenter = PlaylistCategorizer(activity, this)
            presenter?.loadCategories()

            // Setup recyclerview
            recyclerView = rootView.findViewById(R.id.fragment_playlist_reyclerview)
            recyclerView.setHasFixedSize(false)
            val layoutManager = LinearLayoutManager(activity)
            recyclerView.layoutManager = layoutManager

            // Setup itemClickListener and itemWidth
            val activityDisplay = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(activityDisplay)
            val screenWidth = activityDisplay.widthPixels
            adapter = CategoryAdapter(activity,
                categories,
                this,
                (screenWidth.toDouble() / 2.5).toInt())

            recyclerView.adapter = adapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.main, menu)

        // Setup MediaRouteButton
        context?.let { context ->
            val mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(
                context,
                menu,
                R.id.media_route_menu_item
            )
            (mediaRouteMenuItem.actionView as MediaRouteButton).dialogFactory = CastDialogFactory()
        }
    }

    override fun onResume() {
        super.onResume()
        // Comparing with true also covers a null presenter, and then nothing reloads.
        if (presenter?.isLibraryEmpty() == true) {
            presenter?.loadCategories()
        }
    }
}
