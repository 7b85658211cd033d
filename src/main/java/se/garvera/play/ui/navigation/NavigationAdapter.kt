/*
 * Lists InfoItem names, one row each. A click on a row's row_layout reports that row's position to
 * an optional listener. Callers fill or replace items themselves, because the adapter never
 * notifies on changes.
 */
package se.garvera.play.ui.navigation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import se.garvera.play.ui.info.InfoItem
import se.kh.play.R

class NavigationAdapter(var listener: NavigationItemListener?) :
    RecyclerView.Adapter<NavigationAdapter.NavigationViewHolder>() {

    var items = ArrayList<InfoItem>()

    override fun onBindViewHolder(holder: NavigationViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item.name
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.custom_row, parent, false)

        // Each holder keeps the listener it was created with, so reassigning listener later does
        // not reach rows that already exist.
        return NavigationViewHolder(itemView, listener)
    }

    override fun getItemCount(): Int = items.size

    class NavigationViewHolder(view: View, var listener: NavigationItemListener?) :
        RecyclerView.ViewHolder(view),
        View.OnClickListener {

        var rowLayout: View = view.findViewById(R.id.row_layout)
        var textView = view.findViewById<TextView>(R.id.textview)

        init {
            rowLayout.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // With a null listener the click does nothing. layoutPosition is the row's current
            // place in the list.
            listener?.onItemClick(layoutPosition)
        }
    }
}
