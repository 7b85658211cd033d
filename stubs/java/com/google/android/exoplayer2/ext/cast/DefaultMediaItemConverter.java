// Stand-in for ExoPlayer's cast extension (com.google.android.exoplayer2.ext.cast), which is not
// served and needs the Cast framework (Google Play services and a Cast device).
package com.google.android.exoplayer2.ext.cast;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.common.images.WebImage;

/**
 * Carries the URI, MIME type, title, subtitle and artwork. Like the real converter it needs the
 * item's MIME type, which a Cast receiver must be told.
 */
public final class DefaultMediaItemConverter implements MediaItemConverter {

    @Override
    public MediaQueueItem toMediaQueueItem(MediaItem mediaItem) {
        if (mediaItem.localConfiguration == null) {
            throw new NullPointerException("The item must have a URI");
        }
        if (mediaItem.localConfiguration.mimeType == null) {
            throw new IllegalArgumentException("The item must specify its mimeType");
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (mediaItem.mediaMetadata.title != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, mediaItem.mediaMetadata.title.toString());
        }
        if (mediaItem.mediaMetadata.subtitle != null) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, mediaItem.mediaMetadata.subtitle.toString());
        }
        if (mediaItem.mediaMetadata.artworkUri != null) {
            metadata.addImage(new WebImage(mediaItem.mediaMetadata.artworkUri));
        }
        // Unlike the library's converter, which also packs the item into the MediaInfo's custom
        // data as JSON and reads it back from there, this stub sets no custom data, so only the
        // fields copied here survive the trip through toMediaItem.
        MediaInfo mediaInfo = new MediaInfo.Builder(mediaItem.localConfiguration.uri.toString())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mediaItem.localConfiguration.mimeType)
                .setMetadata(metadata)
                .build();
        return new MediaQueueItem.Builder(mediaInfo).build();
    }

    @Override
    public MediaItem toMediaItem(MediaQueueItem mediaQueueItem) {
        MediaInfo mediaInfo = mediaQueueItem.getMedia();
        MediaMetadata metadata = mediaInfo.getMetadata();
        com.google.android.exoplayer2.MediaMetadata.Builder itemMetadata =
                new com.google.android.exoplayer2.MediaMetadata.Builder();
        if (metadata != null) {
            itemMetadata.setTitle(metadata.getString(MediaMetadata.KEY_TITLE))
                    .setSubtitle(metadata.getString(MediaMetadata.KEY_SUBTITLE));
            if (!metadata.getImages().isEmpty()) {
                itemMetadata.setArtworkUri(metadata.getImages().get(0).getUrl());
            }
        }
        return new MediaItem.Builder()
                .setUri(Uri.parse(mediaInfo.getContentId()))
                .setMimeType(mediaInfo.getContentType())
                .setMediaMetadata(itemMetadata.build())
                .build();
    }
}
