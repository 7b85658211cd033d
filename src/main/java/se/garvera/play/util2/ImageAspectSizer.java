/*
 * Sets an ImageView's layout height from an image's aspect ratio so the image fills the screen
 * width without distortion. The view must already have layout params, since the height is written
 * into them.
 */
package se.garvera.play.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageAspectSizer {
    /**
     * Always applies the tablet rule that halves the width.
     */
    public static void adjustImageHeight(Context context, Bitmap bitmap, ImageView imageView, int resId) {
        adjustImageHeightForDevice(context, bitmap, imageView, resId, true);
    }

    /**
     * Uses the bitmap's ratio, or resource resId's when bitmap is null. A ratio of exactly 0 leaves
     * the height untouched.
     */
    public static void adjustImageHeightForDevice(Context context, Bitmap bitmap, ImageView imageView, int resId, boolean heightDividedByTwoForTablet) {
        float aspectRatio;
        if (bitmap == null) {
            aspectRatio = Utils.getImageRatioFromResource(context.getResources(), resId);
        } else {
            aspectRatio = Utils.getImageRatio(bitmap);
        }

        // A wider-than-tall image gets height = width / ratio: a 1080-pixel screen with ratio 2.0
        // gives 540, or 270 on a tablet with the flag set, since the width is halved first.
        if (aspectRatio > 1.0f) {
            DeviceSize deviceSize = new DeviceSize(context);
            int screenWidth = deviceSize.isTablet() && heightDividedByTwoForTablet ? Utils.getSystemScreenWidth() / 2 : Utils.getSystemScreenWidth();
            int height = (int) ((float)screenWidth / aspectRatio);
            imageView.getLayoutParams().height = height;
        } else if (aspectRatio == 0.0f) {
            // do nothing
        } else {
            // Any ratio at or below 1 other than 0 ignores the image and uses a fixed 1.77 ratio
            // at full width, e.g. 1080 / 1.77 gives 610.
            int height = (int) ((float)Utils.getSystemScreenWidth() / 1.77);
            imageView.getLayoutParams().height = height;
        }
    }
}
