// Stand-in for the Google Cast framework (com.google.android.gms.cast), which needs Google Play
// services and a Cast device. An item of a Cast receiver's queue; ExoPlayer's cast extension
// (also a stand-in) converts MediaItems to and from these.
package com.google.android.gms.cast;

public final class MediaQueueItem {
    private final MediaInfo media;

    private MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public static class Builder {
        private final MediaInfo media;

        public Builder(MediaInfo media) {
            this.media = media;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(media);
        }
    }
}
