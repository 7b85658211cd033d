/*
 * Binds a fixed item position to a click listener, so one handler can serve many views and still
 * learn which index was tapped.
 */
package se.garvera.play.ui.click;

import android.view.View;

public final class IndexedClickListener implements View.OnClickListener {
    public interface ItemClickHandler {
        void onItemClick(int position, View view);
    }

    final int index;
    final ItemClickHandler listener;

    /**
     * listener must not be null, because onClick calls it without a check.
     */
    public IndexedClickListener(ItemClickHandler listener, int index) {
        this.listener = listener;
        this.index = index;
    }

    @Override public void onClick(View v) {
        listener.onItemClick(index, v);
    }
}
