/*
 * Fills one list row per Concert for a calendar list, built on ArrayAdapter. getView inflates
 * calendar_cell only when no recycled row is offered and caches its child views in a ViewHolder
 * kept as the row's tag. It then writes the title, the localized composer and an availability
 * line, and shows the live banner only for live concerts. setLiveMargin then sets the title's
 * right margin to match. The count, the items and the ids all come from the adapter's own copy of
 * the list.
 */
package se.garvera.play.ui.calendar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.util.ArrayList

import se.garvera.play.model.Concert
import se.garvera.play.util2.Utils
import se.kh.play.R

class CalendarCellAdapter(context: Context, resource: Int, objects: MutableList<Concert>) :
    ArrayAdapter<Concert>(context, resource, objects) {

    private val simpleName: String = CalendarCellAdapter::class.java.simpleName
    /**
     * A copy of the list given to the superclass. getItem and getCount read only this copy, so
     * changing either list afterwards lets the two drift apart.
     */
    var data: ArrayList<Concert> = ArrayList(objects)
    private var inflater: LayoutInflater? = null

    init {
        // Looked up once here and reused for every row that has to be inflated.
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Per-row cache of child views, so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        var imageViewIcon: ImageView? = null
        var imageViewBanner: ImageView? = null
        var textViewConductor: TextView? = null
        var textViewTitle: TextView? = null
        var textViewAvailability: TextView? = null
    }

    override fun getItem(position: Int): Concert = data[position]

    override fun getCount(): Int = data.size

    /**
     * Called for each visible position; convertView is a row scrolled out of sight that can be
     * refilled instead of inflated again.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ViewHolder
        // A null convertView means a fresh row: inflate it and build its holder. Otherwise the
        // holder stored in the tag is reused, so every row must get its tag set on this branch.
        if (view == null) {
            holder = ViewHolder()
            view = inflater?.inflate(R.layout.calendar_cell, null)
            holder.imageViewBanner = view?.findViewById(R.id.calendar_cell_imageViewBanner)
            holder.textViewConductor = view?.findViewById(R.id.calendar_cell_textViewDiregent)
            holder.textViewTitle = view?.findViewById(R.id.calendar_cell_textViewTitle)
            holder.textViewAvailability = view?.findViewById(R.id.calendar_cell_textViewTime)
            view?.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val imageViewBanner = holder.imageViewBanner
        val textViewConductor = holder.textViewConductor
        val textViewTitle = holder.textViewTitle
        val textViewAvailability = holder.textViewAvailability

        val title = data[position].title
        val composer = data[position].getLocalizedComposer()
        val availableFrom = data[position].availableFrom
        val isLive = data[position].isLive()
        // The available_on string, a space, then the date formatted by Utils.formatDateTime, which
        // is also given isLive.
        val date = "${context.getString(R.string.available_on)} ${Utils.formatDateTime(availableFrom, isLive)}"

        textViewTitle?.text = title
        textViewConductor?.text = composer
        textViewAvailability?.text = date
        imageViewBanner?.visibility = if (isLive) View.VISIBLE else View.GONE

        // Runs on every bind, not only on inflation, so a recycled row that was live gets its
        // margin set back to 0.
        setLiveMargin(textViewTitle, isLive)

        return view!!
    }

    /**
     * Sets the title's right margin to the live_banner_width dimension for live concerts and to 0
     * otherwise; a null view is ignored.
     */
    private fun setLiveMargin(aTextview: TextView?, aLive: Boolean) {
        if (aTextview == null) return

        val margin = if (aLive)
            context.resources.getDimensionPixelSize(R.dimen.live_banner_width)
        else
            0

        // New LinearLayout params fill both directions and replace any width, height or margins
        // the title had from its layout XML.
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(0, 0, margin, 0)
        aTextview.layoutParams = layoutParams
    }

    /**
     * The id is just the position, so it shifts whenever the list is reordered.
     */
    override fun getItemId(position: Int): Long = position.toLong()
}
