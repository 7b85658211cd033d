package se.garvera.play.ui.concert;

import android.graphics.Bitmap;

import se.garvera.play.model.Concert;

/**
 * Display callbacks for one concert screen: content, details, image, message and loading.
 */
public interface ConcertView {
    void showConcert(Concert theConcert);
    void showImage(Bitmap image);
    void showMessage(String message);
    void hideLoading();
    void showDetails();
}
