/*
 * Carries a movie's display metadata and image URIs and converts them to and from a Bundle with
 * the public key constants, so they can pass between components. toBundle always writes content
 * type "video/mp4" instead of the field, and position is never written to or read from a Bundle.
 */
package se.garvera.play.util2;

import android.os.Bundle;

import java.util.ArrayList;

public class MovieDetails {
    public static final String TITLE_KEY = "title";
    public static final String SUBTITLE_KEY = "subtitle";
    public static final String STUDIO_KEY = "studio";
    public static final String MOVIE_URLS_KEY = "movie-urls";
    public static final String IMAGES_KEY = "images";
    public static final String CONTENT_TYPE_KEY = "content-type";

    private String title;
    private String subtitle;
    private String studio;
    private String movieUrls;
    private ArrayList<String> images;
    private String contentType;
    private int position;

    public MovieDetails() {
        images = new ArrayList<>();
    }

    public static final MovieDetails fromBundle(Bundle b) {
        // A null bundle gives null rather than an empty object.
        if (b == null) {
            return null;
        }
        MovieDetails details = new MovieDetails();
        details.setMovieUrls(b.getString(MOVIE_URLS_KEY));
        details.setTitle(b.getString(TITLE_KEY));
        details.setSubtitle(b.getString(SUBTITLE_KEY));
        details.setStudio(b.getString(STUDIO_KEY));
        // Appends to the list the constructor created; the bundle must hold an IMAGES_KEY list,
        // because addAll throws on null.
        details.images.addAll(b.getStringArrayList(IMAGES_KEY));
        details.setContentType(b.getString(CONTENT_TYPE_KEY));
        return details;
    }

    public void addImage(String uri) {
        images.add(uri);
    }

    public void replaceImage(String uri, int pos) {
        // Positions at or past the end are ignored, but a negative position reaches set and
        // throws.
        if (pos < images.size()) {
            images.set(pos, uri);
        }
    }

    public String getContentType() {
        return contentType;
    }

    public int getPosition() {
        return position;
    }

    public String getImage(int pos) {
        // Out of range at the top gives null, e.g. with two images getImage(2) returns null; a
        // negative pos throws.
        if (pos < images.size()) {
            return images.get(pos);
        }
        return null;
    }

    public ArrayList<String> getImages() {
        // Returns the live list, so changes made by a caller show up in this object.
        return images;
    }

    public String getStudio() {
        return studio;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getMovieUrls() {
        return movieUrls;
    }

    public boolean hasImages() {
        return !images.isEmpty();
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStudio(String studio) {
        this.studio = studio;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMovieUrls(String movieUrls) {
        this.movieUrls = movieUrls;
    }

    /**
     * Uses the same keys that fromBundle reads, so a round trip keeps title, subtitle, studio,
     * URLs and images.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString(TITLE_KEY, title);
        b.putString(SUBTITLE_KEY, subtitle);
        b.putString(MOVIE_URLS_KEY, movieUrls);
        b.putString(STUDIO_KEY, studio);
        b.putStringArrayList(IMAGES_KEY, images);
        b.putString(CONTENT_TYPE_KEY, "video/mp4");
        return b;
    }
}
