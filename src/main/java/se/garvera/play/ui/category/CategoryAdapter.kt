/*
 * Shows one row per playlist tier, and each row holds its own vertical list of that tier's
 * playlists. The fragment passes in the tier list it owns. Each bind builds a new layout manager
 * and a PlaylistAdapter for the tier, and hands down the shared click listener and item width.
 */
package se.garvera.play.ui.category

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import se.garvera.play.model.Festival
import se.garvera.play.util2.PlayConfig
import se.kh.play.R

internal class CategoryAdapter(
    private val context: Context,
    private val categories: List<Pair<PlaylistCategorizer.PlaylistTier, List<Festival>>>,
    var itemClickListener: PlaylistSelectListener,
    var itemWidth: Int
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        // On free access, the tier title is blanked and set to GONE, so each row shows only its
        // playlists and takes no space for a header.
        val isFreeAccess = PlayConfig.playAccess == PlayConfig.PriceTier.free
        holder.titleView.text = if (isFreeAccess) "" else category.first.toString()
        holder.titleView.visibility = if (isFreeAccess) View.GONE else View.VISIBLE

        // A fresh layout manager and adapter are set on every bind, so a recycled holder drops the
        // previous tier's playlists instead of showing them.
        holder.playlistsRecycler.setHasFixedSize(false)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        holder.playlistsRecycler.layoutManager = layoutManager

        val adapter = PlaylistAdapter(
            context,
            category.second,
            itemClickListener,
            itemWidth
        )
        holder.playlistsRecycler.adapter = adapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.playlist_category, parent, false)
        return CategoryViewHolder(itemView)
    }

    override fun getItemCount() = categories.size

    class CategoryViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val titleView = view.findViewById<TextView>(R.id.playlist_category_textview_title)
        val playlistsRecycler =
            view.findViewById<RecyclerView>(R.id.playlist_category_recyclerview_playlists)
    }
}
