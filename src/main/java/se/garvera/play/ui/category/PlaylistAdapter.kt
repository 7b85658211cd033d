/*
 * Lists one tier's playlists, each row with an image and a localized title, and reports row clicks
 * to the listener. Images are read from DownloadCacheManager, or downloaded through
 * NetworkApiDelegate on a cache miss. PlaylistImageCallback then stores the full image and a
 * scaled thumbnail, and shows the thumbnail only if the image view's tag still holds that
 * playlist's id.
 */
package se.garvera.play.ui.category

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.config.Partner
import se.garvera.play.model.Festival
import se.garvera.play.network.NetworkApiDelegate
import se.garvera.play.network.callback.NetworkError
import se.garvera.play.network.callback.ResultCallback
import se.garvera.play.util2.Utils
import se.kh.play.R
import java.util.Locale

internal class PlaylistAdapter(
    private val context: Context,
    private val playlists: List<Festival>,
    var itemClickListener: PlaylistSelectListener,
    var itemWidth: Int
) : RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>() {

    /**
     * One delegate per adapter serves the image downloads of all its rows.
     */
    val playlistLoader = NetworkApiDelegate()

    fun loadThumbnail(playlist: Festival, imageView: ImageView) {
        // Cache keys come from objectId, so "abc" gives "abc.png" and "abc_thumb.png".
        // PlaylistImageCallback writes under the same two names, which lets later binds hit the
        // cache.
        val imageName = playlist.objectId + ".png"
        val thumbName = playlist.objectId + "_thumb.png"

        // Large screens use the full image, others the thumbnail
        val thumbnail = if (Utils.isLargeScreen(context)) {
            DownloadCacheManager.getInstance().getImage(imageName)
        } else {
            DownloadCacheManager.getInstance().getBanner(thumbName)
        }

        // A row rebound to another playlist before the download ends ignores the late image.
        imageView.tag = playlist.objectId
        if (thumbnail != null) {
            imageView.setImageBitmap(thumbnail)
        } else {
            // On a cache miss the image is downloaded. The callback fills both caches, so either
            // screen size hits the cache next time. Until then the row shows no image.
            imageView.setImageDrawable(null)
            playlistLoader.downloadFile(
                playlist.image,
                PlaylistImageCallback(playlist, imageView)
            )
        }
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        val playlist = playlists[position]

        loadThumbnail(playlist, holder.imageView)
        var title = playlist.getLocalizedName()
        // The title is upper-cased in the default locale only when Partner.KHPLAY's code equals
        // "khplay".
        if ("khplay" == Partner.KHPLAY.code) {
            title = title.toUpperCase(Locale.getDefault())
        }

        holder.titleView.text = title
    }

    override fun getItemCount() = playlists.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.playlist_item, parent, false)
        // The holder gets the same list the adapter binds from, so a click position indexes the
        // playlist shown in that row.
        return PlaylistViewHolder(itemView, itemClickListener, playlists)
    }

    internal class PlaylistViewHolder(
        var view: View,
        var itemClickListener: PlaylistSelectListener,
        var playlists: List<Festival>
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val imageView = view.findViewById<ImageView>(R.id.playlist_item_imageview)
        val titleView = view.findViewById<TextView>(R.id.playlist_item_textview_title)

        override fun onClick(v: View?) {
            // layoutPosition is the row's current place in the layout, used as an index into
            // playlists.
            itemClickListener.onPlaylistSelected(playlists[layoutPosition])
        }

        init {
            view.setOnClickListener(this)
        }
    }

    internal class PlaylistImageCallback(
        private val playlist: Festival,
        private val imageView: ImageView
    ) : ResultCallback<ByteArray>() {
        /**
         * When data is null or cannot be decoded, nothing is cached and the row stays blank. The
         * next bind then downloads again.
         */
        override fun onSuccess(data: ByteArray?) {
            val bitmap = if (data != null) Utils.decodeBitmap(data) else null
            if (bitmap != null) {
                // Cache the full image and a scaled thumbnail
                val imageName = playlist.objectId + ".png"
                DownloadCacheManager.getInstance().putImage(imageName, bitmap)

                val thumbName = playlist.objectId + "_thumb.png"
                val scaledBitmap = Utils.scaleBitmapToScreen(bitmap)
                scaledBitmap?.let { bitmapToSave ->
                    DownloadCacheManager.getInstance().putBanner(thumbName, bitmapToSave)
                    // The row gets the scaled bitmap even on large screens, and only while its tag
                    // still matches this playlist.
                    if (imageView.tag == playlist.objectId) imageView.setImageBitmap(bitmapToSave)
                }
            }
        }

        /**
         * Errors are ignored, so the row keeps no image and the next bind retries the download,
         * since the cache is still empty.
         */
        override fun onError(error: NetworkError) {}
    }
}
