/*
 * Binds a list of LabelPair values to RecyclerView rows, putting the first string in the title
 * view and the second in the details view. The list is held as passed in, so its size sets the row
 * count.
 */
package se.garvera.play.ui.premium;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.garvera.play.model.LabelPair;
import se.kh.play.R;

public class PremiumAdapter extends RecyclerView.Adapter<PremiumAdapter.ItemViewHolder> {
    private List<LabelPair> items;
    private Context context;

    public PremiumAdapter(Context context, List<LabelPair> items) {
        this.context = context;
        this.items = items;
    }

    public LabelPair getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {

        LabelPair item = getItem(position);

        // The null checks let a row layout leave out either text view without crashing during
        // binding.
        if (itemViewHolder.titleView != null)
            itemViewHolder.titleView.setText(item.getFirst());

        if (itemViewHolder.detailsView != null)
            itemViewHolder.detailsView.setText(item.getSecond());
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup group, int i) {
        // attachToRoot is false because RecyclerView attaches rows itself; the parent still
        // provides the layout parameters.
        View itemView = LayoutInflater.from(group.getContext()).inflate(R.layout.premium_recycler_view_item, group, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the two text views once per row, so binding does not repeat findViewById.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView detailsView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.premium_recycler_view_item_textview_title);
            detailsView = (TextView) itemView.findViewById(R.id.premium_recycler_view_item_textview_details);
        }
    }

}
