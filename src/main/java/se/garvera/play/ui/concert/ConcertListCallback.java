/*
 * Callbacks that report loading start, a loaded concert list or an empty result.
 */
package se.garvera.play.ui.concert;

public interface ConcertListCallback {
    void showLoading();
    void onConcertsLoaded();
    void onConcertsEmpty();
}
