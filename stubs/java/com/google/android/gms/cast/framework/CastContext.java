// Stand-in for the Google Cast framework (com.google.android.gms.cast.framework), which needs
// Google Play services and a Cast device. There is no device here: the state is
// NO_DEVICES_AVAILABLE until a test's own call to startSession() connects a session, and
// endSession() ends it. Listeners hear every change, on the calling thread.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static CastContext sharedInstance;

    private final Context context;
    private final List<CastStateListener> listeners = new ArrayList<>();
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext(Context context) {
        this.context = context;
    }

    /**
     * One instance per application; a new application (a new process, or a new test) gets a new
     * one with no session.
     */
    public static CastContext getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sharedInstance == null || sharedInstance.context != appContext) {
            sharedInstance = new CastContext(appContext);
        }
        return sharedInstance;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    /** Stand-in only: the application context, used by the CastPlayer stand-in. */
    public Context getContext() {
        return context;
    }

    /** Stand-in only (tests): a session with a Cast device is connected. */
    public void startSession() {
        setCastState(CastState.CONNECTED);
    }

    /** Stand-in only (tests): the session ends; the device stays in reach. */
    public void endSession() {
        setCastState(CastState.NOT_CONNECTED);
    }

    private void setCastState(int newState) {
        if (newState == castState) {
            return;
        }
        castState = newState;
        for (CastStateListener listener : new ArrayList<>(listeners)) {
            listener.onCastStateChanged(newState);
        }
    }
}
