// Stand-in for the Google Cast framework (com.google.android.gms.cast), which needs Google Play
// services and a Cast device. One track (text, audio or video) of a media item.
package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * Holds one track's id and type, fixed when it is created, plus optional fields that a Builder
 * fills in. Subtype starts unknown (-1) and the other fields start null. build() returns the same
 * instance the setters wrote to.
 */
public final class MediaTrack {
    public static final int SUBTYPE_UNKNOWN = -1;

    private final long id;
    private final int type;
    private String name;
    private int subtype = SUBTYPE_UNKNOWN;
    private String contentId;
    private String language;
    private JSONObject customData;

    private MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getSubtype() {
        return subtype;
    }

    public String getContentId() {
        return contentId;
    }

    public String getLanguage() {
        return language;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {
        private final MediaTrack track;

        public Builder(long trackId, int trackType) {
            track = new MediaTrack(trackId, trackType);
        }

        public Builder setName(String name) {
            track.name = name;
            return this;
        }

        public Builder setSubtype(int subtype) {
            track.subtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            track.contentId = contentId;
            return this;
        }

        public Builder setLanguage(String language) {
            track.language = language;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            track.customData = customData;
            return this;
        }

        public MediaTrack build() {
            return track;
        }
    }
}
