package se.garvera.play.ui.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.garvera.play.util2.GenreFilter
import se.garvera.play.util2.GenreState
import se.garvera.play.util2.LanguageManager
import se.kh.play.R

/**
 * Adapter som hanterar checkbox-listan i filterdialogen.
 * Första raden (index 0) är alltid "Välj alla"-raden.
 */
class FilterAdapter(
    val context: Context,
    val list: MutableList<GenreState>
) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        if (position == 0) {
            // "Välj alla"-raden.
            holder.textView.text = context.getString(R.string.select_all)
            holder.checkbox.setImageResource(
                if (list[position].selected) R.drawable.ic_checkbox_checked
                else R.drawable.ic_checkbox_unchecked
            )
        } else {
            // Ordinarie genrerad.
            holder.textView.text = list[position].genre?.getName(LanguageManager.getLanguage())
            holder.checkbox.setImageResource(
                if (list[position].selected) R.drawable.ic_checkbox_checked
                else R.drawable.ic_checkbox_unchecked
            )
        }
        // The listener keeps the position from this bind; notifyDataSetChanged rebinds rows and
        // replaces it.
        holder.rootView.setOnClickListener { onItemClick(position, it) }
    }

    /**
     * Togglar vald rad och hanterar "Välj alla"-logiken i båda riktningarna:
     * - Klick på "Välj alla" → alla rader synkas till samma värde.
     * - Klick på genre → "Välj alla" markeras endast om alla genrer är valda.
     */
    private fun onItemClick(position: Int, view: View) {
        list[position].selected = !list[position].selected

        // Row 0 copies its new value to every row; a genre click marks row 0 only when every genre
        // row is selected and at least one genre exists.
        if (position == 0) {
            // "Välj alla" klickad — synka alla rader.
            for (item in list) {
                // Here list[position] is row 0, already toggled, so all rows, row 0 included, take
                // its new value.
                item.selected = list[position].selected
            }
        } else {
            // Enskild genre klickad — uppdatera "Välj alla" status.
            list[0].selected = list.drop(1).count { !it.selected } == 0 && list.size > 1
        }
        // A single click can change row 0 and every other row, so the whole list is rebound.
        notifyDataSetChanged()
    }

    /**
     * Kopierar radernas val tillbaka till GenreFilter.
     * Index 0 ("Välj alla") hoppas över.
     */
    fun syncWithSource() {
        list.forEachIndexed { index: Int, item: GenreState ->
            if (index > 0) {
                // Row i pairs with GenreFilter.genreStates[i - 1] because row 0 is the "Select
                // all" row, so row 3 writes genreStates[2]; both lists must keep the same order
                // and length.
                GenreFilter.genreStates[index - 1].selected = item.selected
            }
        }
    }

    /**
     * Avmarkerar alla rader, inklusive "Välj alla".
     */
    fun clearSelection() {
        for (item in list) {
            item.selected = false
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): FilterViewHolder {
        // attachToRoot is false because RecyclerView attaches row views itself.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.filter_list_row, parent, false)
        return FilterViewHolder(itemView)
    }

    /**
     * Håller referenser till de tre vyerna i rad-layouten.
     */
    class FilterViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        var rootView: View = view.findViewById(R.id.filter_list_row_root)
        var textView: TextView = view.findViewById(R.id.filter_list_row_textView)
        var checkbox: ImageView = view.findViewById(R.id.filter_list_row_checkbox_imageView)
    }
}
