// Stand-in for ExoPlayer's cast extension (com.google.android.exoplayer2.ext.cast), which is not
// served and needs the Cast framework (Google Play services and a Cast device). The "receiver"
// is an ExoPlayer in this process: media set here is converted to a Cast queue item and back, as
// a receiver would get it, and played there. The session comes and goes with the CastContext
// stand-in's state (a test's startSession()/endSession()); when it ends, playback stops.
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

public final class CastPlayer extends ForwardingPlayer {
    private final CastContext castContext;
    private final MediaItemConverter mediaItemConverter;
    private final CastStateListener castStateListener;
    private SessionAvailabilityListener sessionAvailabilityListener;
    private boolean sessionAvailable;

    public CastPlayer(CastContext castContext) {
        this(castContext, new DefaultMediaItemConverter());
    }

    public CastPlayer(CastContext castContext, MediaItemConverter mediaItemConverter) {
        super(new ExoPlayer.Builder(castContext.getContext()).build());
        this.castContext = castContext;
        this.mediaItemConverter = mediaItemConverter;
        sessionAvailable = castContext.getCastState() == CastState.CONNECTED;
        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                setSessionAvailable(newState == CastState.CONNECTED);
            }
        };
        castContext.addCastStateListener(castStateListener);
    }

    public boolean isCastSessionAvailable() {
        return sessionAvailable;
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        super.setMediaItem(mediaItemConverter.toMediaItem(mediaItemConverter.toMediaQueueItem(mediaItem)));
    }

    @Override
    public void release() {
        castContext.removeCastStateListener(castStateListener);
        super.release();
    }

    private void setSessionAvailable(boolean available) {
        if (available == sessionAvailable) {
            return;
        }
        sessionAvailable = available;
        if (!available) {
            stop();
        }
        if (sessionAvailabilityListener != null) {
            if (available) {
                sessionAvailabilityListener.onCastSessionAvailable();
            } else {
                sessionAvailabilityListener.onCastSessionUnavailable();
            }
        }
    }
}
