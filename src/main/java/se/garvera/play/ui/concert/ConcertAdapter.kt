/*
 * Shows concerts as cards in a RecyclerView, filtered by the genres selected in GenreFilter.
 * updateConcerts replaces the backing list with the concerts that pass matchesFilter and redraws
 * every row. Each bound card fills its texts and labels from the concert, then starts a network
 * download of its image, which is cached in DownloadCacheManager both at full size and as a
 * screen-scaled thumbnail. The image view's tag ties a card to the concert it shows, so results
 * for a recycled card are dropped. Taps go to listener with the card's adapter position.
 */
package se.garvera.play.ui.concert

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.config.Partner
import se.garvera.play.model.Concert
import se.garvera.play.network.NetworkApiDelegate
import se.garvera.play.network.callback.NetworkError
import se.garvera.play.network.callback.ResultCallback
import se.garvera.play.util2.GenreFilter
import se.garvera.play.util2.IconProvider
import se.garvera.play.util2.ImageAspectSizer
import se.garvera.play.util2.PlayConfig
import se.garvera.play.util2.PreferenceHelper
import se.garvera.play.util2.Utils
import se.kh.play.R

/**
 * concertList is cleared and refilled in place by updateConcerts, so the list object passed in
 * here changes with it.
 */
class ConcertAdapter(private val context: Context, private val concertList: MutableList<Concert>) :
        RecyclerView.Adapter<ConcertAdapter.ConcertViewHolder>() {

    private var unusedCount: Int = 0
    var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun getItemCount(): Int {
        return concertList.size
    }

    /**
     * Throws IndexOutOfBoundsException when position is outside the current list.
     */
    fun getConcert(position: Int): Concert {
        return concertList[position]
    }

    override fun onBindViewHolder(holder: ConcertViewHolder, position: Int) {
        val concert = concertList[position]
        // The premium label appears only for concerts whose availability has passed while the
        // access tier is anything other than free.
        val archived = concert.isPastAvailability() && PlayConfig.playAccess != PlayConfig.PriceTier.free
        val conductorName = concert.getLocalizedConductor()

        val availabilityText = concert.getAvailabilityText(context)

        // This compares the code of Partner.HKO with "khplay": when equal the time line shows the
        // conductor name, otherwise the availability text.
        if (Partner.HKO.code == "khplay") {
            holder.timeText.text = conductorName
        } else {
            holder.timeText.text = availabilityText
        }
        holder.titleText.text = IconProvider.toUpperCaseSafe(concert.getLocalizedTitle())
        holder.conductorText.text = concert.getLocalizedComposer()

        if (concert.isLive()) {
            holder.bannerImage.visibility = View.VISIBLE
        } else {
            holder.bannerImage.visibility = View.GONE
        }

        holder.premiumText.visibility = if (archived) View.VISIBLE else View.GONE

        loadThumbnail(concert, holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConcertViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.concert_card, parent, false)
        return ConcertViewHolder(itemView)
    }

    /**
     * A null argument leaves the list and the view untouched; either way the size after the call
     * is returned, so a caller can tell when the filter left nothing.
     */
    fun updateConcerts(concerts: List<Concert>?): Int {
        if (concerts != null) {
            this.concertList.clear()
            // filter concerts
            this.concertList.addAll(concerts.filter { matchesFilter(it.genres) })
            notifyDataSetChanged()
        }
        return this.concertList.size
    }

    /**
     * With no genre selected every concert passes; otherwise a concert passes when one of its
     * genre ids equals the objectId of a selected genre, e.g. genres ["a", "b"] pass when the
     * state for "b" is selected, and a concert with no genres never passes.
     */
    private fun matchesFilter(categories: List<String>?): Boolean {
        if (GenreFilter.isNoneSelected) return true
        if (categories.isNullOrEmpty()) return false
        for (gs in GenreFilter.genreStates) {
            for (cat in categories) {
                if (cat == gs.genre?.objectId && gs.selected) return true
            }
        }
        return false
    }

    inner class ConcertViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView), View.OnClickListener {
        var concertImage: ImageView = rootView.findViewById(R.id.concert_card_imageViewConcert)
        var bannerImage: ImageView = rootView.findViewById(R.id.concert_card_imageViewBanner)
        var conductorText: TextView = rootView.findViewById(R.id.concert_card_textViewDiregent)
        var titleText: TextView = rootView.findViewById(R.id.concert_card_textViewTitle)
        var timeText: TextView = rootView.findViewById(R.id.concert_card_textViewTime)
        var premiumText: TextView = rootView.findViewById(R.id.concert_card_textview_premium)

        init {
            rootView.setOnClickListener(this)
        }

        /**
         * Without a listener the tap is ignored.
         */
        override fun onClick(view: View) {
            if (listener != null) {
                listener!!.onItemClick(view, adapterPosition)
            }
        }
    }

    private fun setPlaceholder(holder: ConcertViewHolder) {
        val placeholder = IconProvider().getDrawableFromAttr(context, R.attr.drawable_playlist_placeholder)
        holder.concertImage.setImageDrawable(placeholder)
    }

    /**
     * imageUrl is resolved through PreferenceHelper first; only a result that passes isLongEnough
     * is loaded with Glide, which shows a 38% size thumbnail before the full image, and anything
     * else gets the theme placeholder.
     */
    private fun bindImage(holder: ConcertViewHolder, imageUrl: String?) {
        val urlPreference = PreferenceHelper.getUrlFromPreference(context, imageUrl)
        if (PreferenceHelper.isLongEnough(urlPreference)) {
            Glide.with(context)
                    .load(urlPreference)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .crossFade()
                    .thumbnail(0.38f)
                    .centerCrop()
                    .placeholder(IconProvider().getPlaceholderResId())
                    .into(holder.concertImage)
            adjustHeight(holder)
        } else {
            setPlaceholder(holder)
        }
    }

    /**
     * On large screens the card's height is set to the image view's layout height; on other
     * screens the card keeps its own height.
     */
    private fun adjustHeight(holder: ConcertViewHolder) {
        if (Utils.isLargeScreen(context)) {
            val height = holder.concertImage.layoutParams.height
            holder.rootView.layoutParams.height = height
        }
    }

    private fun loadThumbnail(concert: Concert, holder: ConcertViewHolder) {
        // A row rebound to another concert before the download ends ignores the late result.
        holder.concertImage.tag = concert.objectId
        NetworkApiDelegate().downloadFile(
                concert.image,
                object : ResultCallback<ByteArray>() {
                    override fun onSuccess(bytes: ByteArray?) {
                        if (holder.concertImage.tag != concert.objectId) return
                        if (bytes != null) {
                            val image = Utils.decodeBitmap(bytes)
                            // A failed decode falls back to bindImage, passing the concert's
                            // objectId as the key for PreferenceHelper's lookup.
                            if (image != null) {
                                // store full image
                                val fullSize = concert.objectId + ".png"
                                // The full decoded bitmap is cached as "<objectId>.png" before any
                                // scaling, so it stays cached even when the thumbnail step yields
                                // null.
                                DownloadCacheManager.getInstance().putImage(fullSize, image)

                                // prepare thumbnail image
                                val thumbFile = concert.objectId + "_thumb.png"
                                val thumbImage = Utils.scaleBitmapToScreen(image)
                                // When scaling returns null nothing new is shown, and the image
                                // view keeps whatever it held before.
                                if (thumbImage != null) {
                                    DownloadCacheManager.getInstance().putBanner(thumbFile, thumbImage)
                                    holder.concertImage.setImageBitmap(thumbImage)
                                    ImageAspectSizer.adjustImageHeight(context, thumbImage, holder.concertImage, R.drawable.concert)
                                }
                            } else {
                                bindImage(holder, concert.objectId)
                            }
                        } else {
                            // A null payload is treated like a failed download and shows the
                            // placeholder.
                            setPlaceholder(holder)
                        }
                    }

                    override fun onError(error: NetworkError) {
                        // Errors for a card that has since been rebound are dropped, the same as
                        // late successes.
                        if (holder.concertImage.tag != concert.objectId) return
                        setPlaceholder(holder)
                    }
                })
    }
}
