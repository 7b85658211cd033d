// Stand-in for ExoPlayer's cast extension (com.google.android.exoplayer2.ext.cast), which is not
// served and needs the Cast framework (Google Play services and a Cast device).
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
