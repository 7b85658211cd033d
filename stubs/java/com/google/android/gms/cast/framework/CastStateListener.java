// Stand-in for the Google Cast framework (com.google.android.gms.cast.framework), which needs
// Google Play services and a Cast device.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
