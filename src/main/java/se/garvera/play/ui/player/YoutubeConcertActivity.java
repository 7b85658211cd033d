/*
 * Shows one concert's details and a play button that hands the video to another app. onCreate
 * looks the concert up by its id, fills the text views and cover image, and disables play for
 * premium-restricted concerts on any tier but free. onClick checks the trial, builds a view intent
 * for the YouTube app or for the concert's video URL, and starts it. The concert field is set
 * before the click listener is attached, because an unknown id finishes the activity first.
 */
package se.garvera.play.ui.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import se.garvera.play.model.Concert;
import se.garvera.play.util2.AppState;
import se.garvera.play.util2.IconProvider;
import se.garvera.play.util2.PlayConfig;
import se.garvera.play.util2.UserHelper;
import se.garvera.play.util2.Utils;
import se.kh.play.R;

/**
 * Concert page for a concert whose video is on YouTube. Same extras as ConcertDetailActivity:
 * "key" (concert id), "title" (screen title) and "image_url". Play opens the video in the YouTube
 * app where it is installed, otherwise the concert's video URL in the browser. The same trial and
 * premium checks as on the concert page apply.
 */
public class YoutubeConcertActivity extends AppCompatActivity implements View.OnClickListener {

    private Concert concert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_concert);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        concert = AppState.getInstance().findConcertById(intent.getStringExtra("key"));
        if (concert == null) {
            Toast.makeText(this, R.string.error_wrong_data, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ((TextView) findViewById(R.id.youtube_concert_title)).setText(concert.getLocalizedTitle());
        ((TextView) findViewById(R.id.youtube_concert_composer)).setText(concert.getLocalizedComposer());
        ((TextView) findViewById(R.id.youtube_concert_duration)).setText(concert.formatDuration(this));
        ((TextView) findViewById(R.id.youtube_concert_description)).setText(concert.getLocalizedDescription());

        // A present image_url extra wins. An empty or absent extra falls back to the concert's own
        // image, and with neither, no image load starts.
        String imageUrl = intent.getStringExtra("image_url");
        if (imageUrl == null || imageUrl.isEmpty()) {
            imageUrl = concert.getImageUrl();
        }
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(this)
                    .load(imageUrl)
                    .centerCrop()
                    .placeholder(new IconProvider().getPlaceholderResId())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into((ImageView) findViewById(R.id.youtube_concert_coverart));
        }

        Button playButton = findViewById(R.id.youtube_concert_button_play);
        playButton.setOnClickListener(this);
        // Premium-restricted concerts don't play on a paid tier, as on the concert page.
        playButton.setEnabled(!(concert.isPremiumRestricted() && PlayConfig.getTier() != PlayConfig.PriceTier.free));
    }

    @Override
    public void onClick(View view) {
        // An expired trial stops play with an alert before any intent is built.
        if (UserHelper.INSTANCE.isTrialExpired(this)) {
            Utils.showAlertDialog(this, getString(R.string.login_to_play));
            return;
        }
        Intent intent;
        // The vnd.youtube: scheme with the concert's YouTube id targets the installed YouTube app.
        // Otherwise the concert's video URL goes to whatever app handles that URL.
        if (Utils.isYoutubeInstalled(this)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + concert.getYoutubeId()));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(concert.getVideoStreamUrl()));
        }
        // When no app can handle the intent, startActivity throws and a generic error toast shows
        // instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
