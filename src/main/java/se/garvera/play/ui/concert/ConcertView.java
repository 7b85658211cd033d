package se.garvera.play.ui.concert;

import android.graphics.Bitmap;

import se.garvera.play.model.Concert;

/**
 * Display callbacks for one concert screen: content, image, message, loading and empty state.
 */
public interface ConcertView {
    void showConcert(Concert theConcert);
    void showImage(Bitmap image);
    void showMessage(String message);
    void hideLoading();
    void showEmpty();
}
