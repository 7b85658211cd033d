/*
 * Names the hosts a video can come from, with None for neither.
 */
package se.garvera.play.model;

public enum VideoProvider {
    Vimeo, Youtube, None
}
