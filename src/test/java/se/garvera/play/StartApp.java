/*
 * Drives the launcher through each intermediate activity until MainActivity and waits for the
 * concert list to show cards. It then renders the whole window into a bitmap and writes it as a
 * PNG.
 */
package se.garvera.play;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import se.garvera.play.ui.MainActivity;
import se.kh.play.R;

/**
 * The start command's runner (scripts/start.sh): starts the launcher activity under Robolectric, the host here, follows it
 * to the screen it reaches, waits for the concert list and saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = TestSupport.launch();
        while (!(activity instanceof MainActivity)) activity = TestSupport.next(activity);
        Activity main = activity;
        TestSupport.waitFor("the concert list", () -> {
            RecyclerView list = main.findViewById(R.id.fragment_concert_list_recycler_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        View root = main.getWindow().getDecorView();
        // Measuring and laying out the decor view at exactly 1080 by 1920 pixels gives it a size
        // to draw at, matching the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
