// Stand-in for ExoPlayer's cast extension (com.google.android.exoplayer2.ext.cast), which is not
// served and needs the Cast framework (Google Play services and a Cast device).
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.MediaQueueItem;

/** Converts between ExoPlayer's MediaItems and the Cast receiver's queue items. */
public interface MediaItemConverter {
    MediaQueueItem toMediaQueueItem(MediaItem mediaItem);

    MediaItem toMediaItem(MediaQueueItem mediaQueueItem);
}
