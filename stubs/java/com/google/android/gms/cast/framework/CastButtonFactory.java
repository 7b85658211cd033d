// Stand-in for the Google Cast framework (com.google.android.gms.cast.framework), which needs
// Google Play services and a Cast device. It sets up the real androidx MediaRouteActionProvider
// of the menu item, with a remote-playback route selector, always visible so that its button
// opens the app's chooser dialog.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    /**
     * @return the menu item with the given id
     * @throws IllegalArgumentException if the menu has no such item or it has no
     *                                  MediaRouteActionProvider
     */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId + ".");
        }
        Object provider = MenuItemCompat.getActionProvider(item);
        if (!(provider instanceof MediaRouteActionProvider)) {
            throw new IllegalArgumentException("The menu item has no MediaRouteActionProvider.");
        }
        MediaRouteActionProvider actionProvider = (MediaRouteActionProvider) provider;
        actionProvider.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build());
        actionProvider.setAlwaysVisible(true);
        return item;
    }
}
