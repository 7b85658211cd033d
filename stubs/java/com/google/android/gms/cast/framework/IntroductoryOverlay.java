// Stand-in for the Google Cast framework (com.google.android.gms.cast.framework), which needs
// Google Play services and a Cast device. The overlay is a dimmed layer over the activity with
// the title and an OK button; OK dismisses it. With setSingleTime() it shows only once per
// installation (remembered in shared preferences).
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntroductoryOverlay {

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private static final String PREFS = "cast_introductory_overlay";
    private static final String KEY_SHOWN = "shown";

    private final Activity activity;
    private final String titleText;
    private final boolean singleTime;
    private final OnOverlayDismissedListener listener;
    private View overlayView;

    private IntroductoryOverlay(Builder builder) {
        this.activity = builder.activity;
        this.titleText = builder.titleText;
        this.singleTime = builder.singleTime;
        this.listener = builder.listener;
    }

    public void show() {
        if (overlayView != null || activity.isFinishing()) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (singleTime && prefs.getBoolean(KEY_SHOWN, false)) {
            return;
        }
        if (singleTime) {
            prefs.edit().putBoolean(KEY_SHOWN, true).apply();
        }

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);

        TextView title = new TextView(activity);
        title.setText(titleText);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        Button ok = new Button(activity);
        ok.setText("OK");
        ok.setOnClickListener(v -> dismiss());
        content.addView(ok);

        FrameLayout layer = new FrameLayout(activity);
        layer.setBackgroundColor(0xCC000000);
        layer.setClickable(true);
        layer.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView = layer;
    }

    /** Takes the overlay off the screen without telling the dismiss listener. */
    public void remove() {
        if (overlayView != null) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
            overlayView = null;
        }
    }

    private void dismiss() {
        remove();
        if (listener != null) {
            listener.onOverlayDismissed();
        }
    }

    public static class Builder {
        private final Activity activity;
        private String titleText = "";
        private boolean singleTime;
        private OnOverlayDismissedListener listener;

        /** The menu item (the Cast button) is what the overlay introduces. */
        public Builder(Activity activity, MenuItem menuItem) {
            // The menu item is ignored here; the library's overlay uses it to find and highlight
            // the Cast button, while this stub only dims the whole window.
            this.activity = activity;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setSingleTime() {
            this.singleTime = true;
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(this);
        }
    }
}
