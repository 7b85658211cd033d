/*
 * Shows one concert and lets the user play it, download or delete its audio or video file, mark it
 * as a favorite, and follow a countdown to a live event. onCreate wires the views and asks
 * ConcertDetailPresenter to load the concert named by the intent's "key" extra. The presenter
 * answers through the ConcertView methods: showConcert stores the model, showDetails fills the
 * text, image, genres and live countdown, and hideLoading recomputes every button from the model,
 * the audio/video selector, the network and the files on the device. Downloads run through the
 * DownloadCacheManager singleton with this activity as its callback, and onDownloadComplete
 * reports the result back here. Playback goes to the music player, the offline video player, the
 * local or cast player, or the Vimeo live player, depending on the selector, local files and the
 * stream URL.
 */
package se.garvera.play.ui.concert;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.mediarouter.app.MediaRouteButton;

import java.util.Date;
import java.util.List;

import se.garvera.play.CastDialogFactory;
import se.garvera.play.component.ChoiceButton;
import se.garvera.play.config.AccountType;
import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.config.Partner;
import se.garvera.play.model.Concert;
import se.garvera.play.network.NetworkUtil;
import se.garvera.play.service.push.NotificationChannels;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.genre.GenreBinder;
import se.garvera.play.ui.player.LocalPlayerActivity;
import se.garvera.play.ui.player.MusicPlayerActivity;
import se.garvera.play.ui.player.OfflineVideoPlayerActivity;
import se.garvera.play.ui.player.vimeo.VimeoLiveActivity;
import se.garvera.play.util2.FavoritesSync;
import se.garvera.play.util2.FileHelper;
import se.garvera.play.util2.IconProvider;
import se.garvera.play.util2.ImageAspectSizer;
import se.garvera.play.util2.MovieDetails;
import se.garvera.play.util2.PlayConfig;
import se.garvera.play.util2.PreferenceHelper;
import se.garvera.play.util2.UserHelper;
import se.garvera.play.util2.Utils;
import se.kh.play.R;

public class ConcertDetailActivity extends AppCompatActivity
        implements View.OnClickListener, DownloadCacheManager.DownloadCallback, ChoiceButton.OnSelectIndexListener, ConcertView {

    static {
        // Runs once when the class loads and applies to the whole app, so vector drawables can be
        // loaded through resources by AppCompat views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    private MenuItem menuItem;
    private FirebaseAnalytics analytics;
    private final short statusIdle = 0;
    private final short statusActive = 1;
    Context context;
    /**
     * Time units in milliseconds: 1000, 60000 and 3600000. The countdown uses them both as its
     * tick interval and to split a remaining time into hours, minutes and seconds.
     */
    long tickMillis = 1000;
    long minuteMillis = tickMillis * 60;
    long hourMillis = minuteMillis * 60;

    private boolean pendingPlay;
    /**
     * True only while a "tmp_audio" download started from the play button is running, so
     * onDownloadComplete knows to open the music player. A download started from the download
     * button sets it back to false.
     */
    private boolean downloadPending = false;
    /**
     * Becomes true after the first like click. From then on, updateLikeVisibility stops reloading
     * the favorite state from FavoritesSync.
     */
    private boolean liked = false;

    Concert concert; // Model

    /**
     * Cover image URL taken from the intent. It is used for the cover art, the cast media info and
     * the music player.
     */
    private String imageUrl;
    private String title;

    private View scrollView;
    private ImageView coverArt;
    private TextView titleView;
    private TextView conductorView;
    private TextView durationView;
    private TextView availabilityView;
    private TextView descriptionView;
    private TextView infoView;
    private ChoiceButton choiceButton;
    private Button downloadButton;
    private Button likeButton;
    private ImageButton playButton;

    // For live player (Vimeo)
    private TextView countdownView;
    private View overlayView;
    private ImageView liveBanner;

    /**
     * Blocking dialog shown while a download runs. It is created in showDownloadProgress and
     * dismissed in onDownloadComplete.
     */
    private ProgressDialog progressDialog;
    private final boolean hasHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    /**
     * Log tag, the runtime simple class name.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Owns loading, favorites, stream selection and permission checks. Every view update here is
     * triggered by its callbacks.
     */
    private ConcertDetailPresenter presenter;

    public ConcertDetailActivity() {

    }

    /**
     * Reads "key", "title" and "image_url" from the intent, binds views and listeners, and
     * registers for download and cast state. Loading is then handed to the presenter. Buttons stay
     * in their layout state until the presenter calls hideLoading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.concert_detail_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.concert_detail_toolbar);
        setSupportActionBar(toolbar);

        context = this;

        analytics = FirebaseAnalytics.getInstance((this));

        // Registers this activity to receive onDownloadComplete for downloads started through the
        // shared manager.
        DownloadCacheManager.getInstance().setCallback(this);

        // Kept so isCastConnected can read the cast state when playback starts.
        castContext = CastContext.getSharedInstance(this);

        final Intent intent = getIntent();
        final String key = intent.getStringExtra("key");
        title = intent.getStringExtra("title");
        imageUrl = intent.getStringExtra("image_url");
        setTitle(title);

        scrollView = findViewById(R.id.activity_concert_detail_scrollview);

        coverArt = (ImageView) findViewById(R.id.media_coverart);
        titleView = (TextView) findViewById(R.id.activity_concert_detail_textview_title);
        conductorView = (TextView) findViewById(R.id.activity_concert_detail_textview_conductor);
        durationView = (TextView) findViewById(R.id.media_duration);
        availabilityView = (TextView) findViewById(R.id.activity_concert_detail_textview_availability);
        infoView = (TextView) findViewById(R.id.activity_concert_detail_textview_info);
        descriptionView = (TextView) findViewById(R.id.activity_concert_detail_textview_description);
        choiceButton = (ChoiceButton) findViewById(R.id.activity_concert_detail_choice_button);
        overlayView = findViewById(R.id.media_overlay);
        countdownView = (TextView) findViewById(R.id.media_countdown);
        liveBanner = (ImageView) findViewById(R.id.live_banner);

        downloadButton = (Button) findViewById(R.id.activity_concert_detail_button_download_delete);
        likeButton = (Button) findViewById(R.id.activity_concert_detail_button_like);
        likeButton.setOnClickListener(this);

        playButton = (ImageButton) findViewById(R.id.media_playbutton);

        downloadButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        choiceButton.setOnSelectIndexListener(this);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        // Up navigation is handled in onOptionsItemSelected by finishing this activity.
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        choiceButton.setVisibility(View.VISIBLE);

        presenter = new ConcertDetailPresenter(context, this);
        // The genre row and the live countdown are set up by showDetails once the concert is there:
        // at once from AppState, or later from the local datastore.
        presenter.loadConcert(key);
    }

    /**
     * Binds the genre chips, or hides the genre row when the concert or its genre list is null.
     * For a Vimeo live event it also prepares the banner and the countdown overlay and starts the
     * countdown thread.
     */
    private void showGenresAndLiveEvent() {
        TextView genre = (TextView) findViewById(R.id.activity_concert_detail_textview_genre);
        ChipGroup chipGroup =  findViewById(R.id.activity_concert_detail_chipGroup);
        LinearLayout genreLayout = (LinearLayout) findViewById(R.id.activity_concert_detail_genre_layout);

        if (concert != null && concert.getGenres() != null) {
            // The presenter maps the concert's genre entries to display names before GenreBinder
            // builds the chips.
            List<String> genres = presenter.resolveGenreNames(concert.getGenres());

            GenreBinder.INSTANCE.bindGenres(this, getLayoutInflater(), genres, durationView, genre, chipGroup, genreLayout);
        } else {
            genreLayout.setVisibility(View.GONE);
        }

        // Vimeo live events
        if (isVimeoEvent()) {
            // Show banner for Vimeo events
            boolean isKhPlay = "khplay".equals(Partner.KHPLAY.code);
            // The banner is shown only when the KHPLAY partner code equals "khplay".
            liveBanner.setVisibility(isKhPlay ? View.VISIBLE : View.GONE);

            Date currentDate = new Date();
            // The event start is the concert's availability start. The countdown thread reads this
            // field on the UI thread.
            eventStartMillis = concert.getAvailableFrom().getTime();
            boolean isBeforeEvent = currentDate.getTime() < eventStartMillis;

            // The overlay and countdown appear only before the start. If the event is already
            // running, they stay hidden, and the thread's first tick hides them again and stops.
            if (isBeforeEvent) {
                overlayView.setVisibility(View.VISIBLE);
                // The overlay uses this activity's onClick. That switch has no case for the
                // overlay id, so taps on it start nothing while it covers the cover art.
                overlayView.setOnClickListener(this);

                countdownView.setVisibility(View.VISIBLE);
            }

            // A Thread may be started only once. This is safe because showDetails runs once per
            // activity instance.
            countdownThread.start();
        }
    }

    /**
     * Start time of the live event in epoch milliseconds. It stays 0 unless showGenresAndLiveEvent
     * sets it.
     */
    long eventStartMillis = 0;

    /**
     * Ticks once per tick interval. Each tick posts the countdown text update to the UI thread.
     * The thread ends when it is interrupted, either by the UI runnable once the start time is
     * reached or by onDestroy.
     */
    Thread countdownThread = new Thread() {
        @Override
        public void run() {
            try {
                // The loop exits when it sees the interrupt flag. If the interrupt arrives during
                // sleep, the InterruptedException below ends the thread instead.
                while (!countdownThread.isInterrupted()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Date now = new Date();

                            // Example: a remaining time of 3,725,000 ms gives 3725000/3600000 = 1
                            // hour, (3725000 % 3600000)/60000 = 2 minutes and (3725000 %
                            // 60000)/1000 = 5 seconds, shown as "01:02:05". More than 99 hours
                            // shows three or more hour digits, because %02d only pads to a minimum
                            // width.
                            long diffMs = eventStartMillis - now.getTime();
                            if (diffMs > 0) {
                                // Put text on overlay view
                                String countdown = String.format("%02d", diffMs / hourMillis);
                                countdown += ":" + String.format("%02d", (diffMs % hourMillis) / minuteMillis);
                                countdown += ":" + String.format("%02d", (diffMs % minuteMillis) / tickMillis);
                                String message = getString(R.string.start_in) + " " + countdown;

                                countdownView.setText(message);
                            } else {
                                // Hide countdown when event has begun
                                overlayView.setVisibility(View.GONE);
                                // Once the start time is reached, the overlay and countdown are
                                // hidden. The interrupt below makes the current or next sleep
                                // throw, which ends the loop.
                                countdownView.setVisibility(View.GONE);

                                // Nothing more to do, interrupt the thread
                                countdownThread.interrupt();
                            }
                        }
                    });

                    // Sleeps after posting, so the first text appears at once and later updates
                    // come about one second apart.
                    Thread.sleep(tickMillis);
                }
            } catch (InterruptedException e) {
                // Exit quietly
            }
        }
    };

    /**
     * Shared cast framework instance, set in onCreate.
     */
    private CastContext castContext;

    /**
     * Inflates the main menu and turns its media route item into a cast button that uses the app's
     * own cast dialogs. Returning true keeps the menu shown.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        final MediaRouteButton mediaRouteButton = (MediaRouteButton) CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu,
                R.id.media_route_menu_item).getActionView();
        mediaRouteButton.setDialogFactory(new CastDialogFactory());
        return true;
    }

    /**
     * Stops the countdown so its thread does not keep posting to a closed screen. It then lets the
     * presenter save any favorite change made on this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown of a live event ends with the screen.
        countdownThread.interrupt();

        presenter.saveFavoriteChange();
    }

    /**
     * The home (Up) item closes this screen. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void clearState() {
    }

    // Delete the local media or start a download of the selected media type
    private void onDownloadDeleteClick() {
        // The file path is taken on the free tier or when the user lacks the NORMAL account type.
        // Other users are sent to startPlayback.
        if(PlayConfig.getTier() == PlayConfig.PriceTier.free || !UserHelper.INSTANCE.hasUserType(AccountType.NORMAL)) {
            // A download started here only stores the file; it does not play when it ends.
            downloadPending = false;

            // Selector index 1 is audio and index 0 is video. An existing file of the selected
            // type is offered for deletion. Otherwise a download starts, and video first asks for
            // a quality.
            if (choiceButton.getSelectedIndex() == 1) {
                if (concert.hasLocalFile(getApplicationContext())) {
                    showDeleteDialog();
                } else {
                    String url = concert.getRemoteFilePathSound();
                    // Download file names are the object id plus a suffix: "AUDIO" here,
                    // "VIDEO_SD" or "VIDEO_HD" for video, and "tmp_audio" for play-then-download.
                    startDownload(concert.getObjectId() + "AUDIO", url);
                }
            } else {
                if (concert.hasLocalVideo(getApplicationContext())) {
                    showDeleteDialog();
                } else {
                    showQualityDialog();
                }
            }
            return;
        }

        // Reached only by users on a paid tier who have the NORMAL account type.
        startPlayback();
    }

    // Selector index (Audio/Video) changed: update media buttons
    @Override
    public void onIndexSelected(int i, ChoiceButton choiceButton) {
        // Each button update reads the selected index, so a selector change recomputes all of them
        // through hideLoading.
        hideLoading();
    }


    /**
     * Shows the like button only when the presenter allows playback. It then draws the button from
     * the favorite state.
     */
    private void updateLikeVisibility() {
        NetworkUtil.getNetworkType(getApplicationContext());

        if(presenter.isPlaybackAllowed()) {
            likeButton.setVisibility(View.VISIBLE);
        } else {
            likeButton.setVisibility(View.GONE);
        }

        // The favorite state is read and drawn only when the like button is shown. After a like
        // click it is not read again, so the change is still saved when the screen closes.
        if (likeButton.getVisibility() == View.VISIBLE) {
            // Seeds the presenter with the stored favorite flag for this concert's object id.
            if (!liked) presenter.initFavorite(FavoritesSync.isFavorite(concert.getObjectId()));

            updateLikeButton();
        }
    }

    /**
     * Hides the audio/video selector when the concert has no remote sound or is not playable here.
     * The zero height also collapses its layout space. Nothing in this class shows it again after
     * onCreate.
     */
    private void updateSelectorVisibility() {
        if (!concert.hasRemoteSound()
                || !concert.isPlayable(this)) {
            choiceButton.setVisibility(View.GONE);
            // Writes the height straight into the existing layout params without calling
            // requestLayout. The GONE visibility set just above is what triggers the layout pass.
            choiceButton.getLayoutParams().height = 0;
        }
    }

    /**
     * Shows a delete icon when the selected media type is already on the device, and a download
     * icon otherwise. The button stays visible offline if there is a file to delete.
     */
    private void updateDownloadButton() {
        // INVISIBLE rather than GONE, so the button still takes its space and the row layout does
        // not shift.
        if (!presenter.canDownload()) {
            downloadButton.setVisibility(View.INVISIBLE);
            return;
        }

        // Defaults are for video: a local video file, or download URLs plus an active connection.
        // Audio overrides both below.
        boolean isLocalMedia = concert.hasLocalVideo(getApplicationContext());
        boolean buttonVisible = concert.hasDownloadUrls() && DownloadCacheManager.getInstance().hasActiveConnection();

        if (choiceButton.getSelectedIndex() == 1) {
            isLocalMedia = concert.hasLocalFile(getApplicationContext());
            buttonVisible = concert.hasRemoteSound() && DownloadCacheManager.getInstance().hasActiveConnection();
        }

        if (isLocalMedia) {
            IconProvider icons = new IconProvider();
            Drawable icon = icons.getDrawable(this, R.drawable.ic_delete, R.attr.action_icon_color);
            downloadButton.setBackground(icon);
        } else {
            IconProvider icons = new IconProvider();
            Drawable icon = icons.getDrawableFromAttr(this, R.attr.drawable_download, R.attr.action_icon_color);
            downloadButton.setBackground(icon);
        }

        // Example: audio selected, no local file, a remote sound and no connection gives false ||
        // false, so the button is invisible.
        boolean visible = isLocalMedia || buttonVisible;
        downloadButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Picks the like or dislike themed drawable, tinted with the action icon color, from the
     * presenter's current favorite value.
     */
    private void updateLikeButton() {
        // This local variable hides the field of the same name. The field only records whether the
        // user has clicked.
        boolean liked = presenter.getFavorite();

        {

            final Integer tintAttr = R.attr.action_icon_color;
            if (liked) {

                IconProvider icons = new IconProvider();
                Drawable icon = icons.getDrawableFromAttr(this, R.attr.drawable_like, tintAttr);

                likeButton.setBackground(icon);
            } else {
                IconProvider icons = new IconProvider();
                Drawable icon = icons.getDrawableFromAttr(this, R.attr.drawable_dislike, tintAttr);

                likeButton.setBackground(icon);
            }
        }
    }

    /**
     * Hides the play button when the selected media type cannot be played from a local file or a
     * reachable stream. It also swaps in a lock icon for premium-restricted concerts.
     */
    private void updatePlayButton() {
        boolean visible = true;

        // Video is hidden when the presenter reports that it matches the current stream, or when
        // there is no local video and either no video at all or no connection.
        if (choiceButton.getSelectedIndex() == 0) {
            if (presenter.matchesCurrentStream()
                    || (!concert.hasLocalVideo(getApplicationContext()) && (!concert.hasAnyVideo() || !DownloadCacheManager.getInstance().hasActiveConnection()))) {
                visible = false;
            }
        } else {
            // Audio is hidden while the presenter reports a video download, or when there is no
            // local audio and either an empty remote sound path or no connection.
            if (presenter.isDownloadingVideo()
                    || (!concert.hasLocalFile(getApplicationContext()) && (concert.getRemoteFilePathSound().length() <= 0 || !DownloadCacheManager.getInstance().hasActiveConnection()))) {
                visible = false;
            }
        }

        playButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Fixup for premium restricted items
        if (concert.isPremiumRestricted()) {
            // The lock icon is only set here and never switched back in this class.
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lock_24dp));
        }
    }

    /**
     * Marks that the user has clicked, flips the favorite in the presenter and redraws the button.
     * The presenter sync call follows in onClick.
     */
    private void onLikeClicked() {
        liked = true;

        presenter.toggleFavorite();

        updateLikeButton();
    }

    /**
     * Shows a toast and posts an ongoing download notification with a 0 of 100 progress bar. The
     * builder is returned so it can be passed to DownloadCacheManager with the download.
     */
    private NotificationCompat.Builder showDownloadNotification() {
        Toast.makeText(getApplicationContext(), getString(R.string.toast_download_started), Toast.LENGTH_LONG).show();

        NotificationChannels notificationChannels = new NotificationChannels(context);
        int smallIcon = notificationChannels.getNotificationIcon();
        int notificationColor = ContextCompat.getColor(context, R.color.cso_tint);

        // Built on the "Audio" channel id. setOnlyAlertOnce means later updates of this
        // notification do not repeat the sound and lights.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Audio")
                .setSmallIcon(smallIcon)
                .setOnlyAlertOnce(true)
                .setColor(notificationColor)
                .setContentTitle(concert.getLocalizedComposer())
                .setContentText(getString(R.string.notification_in_progress))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setOngoing(true)
                .setProgress(100, 0, false);

        // Intent to bring user to application
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the notification opens MainActivity, not this screen.
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the fixed notification id 0, so each new download notification replaces the
        // previous one with that id.
        notificationManager.notify(0, notificationBuilder.build());

        return notificationBuilder;
    }
    /**
     * The dialog cannot be cancelled. It closes only when onDownloadComplete dismisses it.
     */
    private void showDownloadProgress() {
        progressDialog = new ProgressDialog(ConcertDetailActivity.this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setMessage(getString(R.string.downloading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    // Download completed, check result code
    @Override
    public void onDownloadComplete(Integer resultCode) {

        // The download manager can report back after this screen is closed. A destroyed activity
        // must not touch its views or dialogs.
        if (isDestroyed()) { // check if activity is destroyed
            return;
        }

        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        // Result code 1 means success. Any other code goes to showDownloadError, which shows a
        // dialog only for 2 and 4.
        if (resultCode != 1) {
            showDownloadError(resultCode);
            hideLoading();
        } else {
            // Update media button in case download completed and we are still focused
            concert.setHidden(true);
            // Refreshes the buttons so the new local file shows up as a delete icon and a playable
            // item.
            hideLoading();

            // The download was the temporary audio requested by the play button, so playback
            // starts from the temp path.
            if (downloadPending) {
                // Start play when downloaded audio
                String path = FileHelper.getTempAudioFilePath(this, concert.getObjectId());
                playMusic(path);
            }
        }
    }

    /**
     * Shows the notification and the blocking progress dialog, starts the download with that
     * notification, and then refreshes the buttons.
     */
    private void beginDownload(String filename, String url) {
        NotificationCompat.Builder notification = showDownloadNotification();
        showDownloadProgress();

        DownloadCacheManager.getInstance().startDownload(notification, url, filename);
        hideLoading();
    }

    /**
     * Order of checks: an already running download first, then free space, then connectivity. On
     * Wi-Fi the download starts at once. On any other network the user must confirm it.
     */
    private void startDownload(final String filename, final String url) {
        // Only one download can run at a time. This dialog lets the user cancel the running
        // download instead.
        if (DownloadCacheManager.getInstance().isDownloading()) {
            showDownloadRunningDialog();
            return;
        }

        if(!Utils.hasEnoughFreeSpace()) {
            showDialog(getString(R.string.dialog_reminder), getString(R.string.dialog_no_sd_card_download));
            return;
        }

        if (!DownloadCacheManager.getInstance().hasActiveConnection()) {
            showDialog(getString(R.string.error), getString(R.string.dialog_no_internet_try_again));
            return;
        }

        // Outside Wi-Fi, showNoWifiDialog defers beginDownload until the user presses OK.
        if (DownloadCacheManager.getInstance().isOnWifi())
            beginDownload(filename, url);
        else
            showNoWifiDialog(filename, url);
    }

    /**
     * Asks for confirmation before downloading over a non-Wi-Fi connection. The check on
     * isFinishing keeps a popup from being attached to an activity that is going away.
     */
    private void showNoWifiDialog(final String filename, final String url) {
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View alertContent = inflater.inflate(R.layout.popup_window_alert, null);
            // Created focusable, so taps outside it and the back key are handled by the popup.
            final PopupWindow popup = new PopupWindow(alertContent,
                    context.getResources().getDimensionPixelOffset(R.dimen.popup_width),
                    context.getResources().getDimensionPixelOffset(R.dimen.popup_height), true);

            TextView title = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_title);
            title.setText(getString(R.string.menu_information));

            TextView content = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_content);
            content.setText(getString(R.string.dialog_no_wifi));

            TextView ok = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_ok);
            ok.setText(context.getString(R.string.ok));
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK starts the deferred download with the same file name and URL.
                    beginDownload(filename, url);
                    if (popup != null)
                        popup.dismiss();
                }
            });

            TextView close = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup != null)
                        popup.dismiss();
                }
            });

            popup.showAtLocation(coverArt, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Shows a popup alert anchored on the cover art. The context is this activity, so the check
     * amounts to skipping the alert while finishing.
     */
    private void showDialog(String title, String content) {
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            Utils.showPopupAlert(this, title, content, coverArt);
        }
    }

    /**
     * Tells the user a download is already running. OK cancels that download and refreshes the
     * buttons, and Close leaves it running.
     */
    private void showDownloadRunningDialog() {
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View alertContent = inflater.inflate(R.layout.popup_window_alert, null);
            final PopupWindow popup = new PopupWindow(alertContent,
                    context.getResources().getDimensionPixelOffset(R.dimen.popup_width),
                    context.getResources().getDimensionPixelOffset(R.dimen.popup_height), true);

            TextView title = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_title);
            title.setText(getString(R.string.menu_information));

            TextView content = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_content);
            content.setText(getString(R.string.dialog_download_running));

            TextView ok = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_ok);
            ok.setText(context.getString(R.string.ok));
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadCacheManager.getInstance().cancelDownload();
                    hideLoading();
                    if (popup != null)
                        popup.dismiss();
                }
            });

            TextView close = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup != null)
                        popup.dismiss();
                }
            });

            popup.showAtLocation(coverArt, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Routes clicks from the download/delete, like and play buttons. An expired trial blocks
     * download and play with a login prompt.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.activity_concert_detail_button_download_delete:
                if(UserHelper.INSTANCE.isTrialExpired(this)) {
                    Utils.showAlertDialog(this,getResources().getString(R.string.login_to_play));
                } else {
                    onDownloadDeleteClick();
                }
                break;
            case R.id.activity_concert_detail_button_like:
                onLikeClicked();
                // The presenter syncs the new favorite state right after the local toggle and
                // redraw.
                presenter.syncFavorite();
                break;
            case R.id.media_playbutton:
                String playButtonPressed;
                if(UserHelper.INSTANCE.isTrialExpired(this)) {
                    Utils.showAlertDialog(this,getResources().getString(R.string.login_to_play));
                }
                else if(concert.isPremiumRestricted() && PlayConfig.getTier() != PlayConfig.PriceTier.free) {
                    // Premium-restricted concerts on a paid tier go to startPlayback. This path
                    // skips playConcert and the play analytics.
                    startPlayback();
                } else {
                    // Plays the concert, then logs a play event that tells registered users from
                    // anonymous ones.
                    playConcert();
                    if(UserHelper.INSTANCE.isLoggedIn()){
                        playButtonPressed = "registered_play";
                    }
                    else {
                        playButtonPressed = "anonym_play";
                    }
                    analytics.logEvent(playButtonPressed, null);
                }
                break;
        }
    }

    /**
     * Audio plays from the downloaded file, else from a temporary copy, else after downloading
     * one. Video plays from a local file unless a cast session is connected, and otherwise through
     * startPlayerActivity.
     */
    private void playConcert() {
        analytics.logEvent("play_concert", null);
        if (choiceButton.getSelectedIndex() == 1) {
            if (concert.hasLocalFile(getApplicationContext())) {
                analytics.logEvent("play_audio_in_concert", null);
                playMusic(concert.getLocalFile(this));
            } else {
                if(Utils.hasEnoughFreeSpace()) {
                    String path = FileHelper.getTempAudioFilePath(this, concert.getObjectId());
                    // A null or empty temp path means no temporary copy exists yet.
                    if (path == null || path.length() <= 0) {
                        String url = concert.getRemoteFilePathSound();
                        String name = concert.getObjectId() + "tmp_audio";
                        // Set before startDownload so onDownloadComplete plays the file when it
                        // arrives. If startDownload stops at one of its checks, the flag stays set
                        // until the next download request resets it.
                        downloadPending = true;

                        startDownload(name, url);
                        Log.d(tag, "download and play temp audio");
                    } else {
                        playMusic(path);
                        Log.d(tag, "play temp audio: " + path);
                    }
                } else {
                    showDialog(getString(R.string.dialog_reminder), getString(R.string.dialog_no_sd_card));
                }
            }
        } else {
            NetworkUtil.getNetworkType(getApplicationContext());
            // While casting, the local video is skipped and the streaming route is taken.
            if (concert.hasLocalVideo(getApplicationContext()) && !isCastConnected()) { // If there is a local video, play it.
                analytics.logEvent("play_concert" + Utils.sanitizeFileName(concert.getLocalizedTitle()), null);
                Intent intent = new Intent(this, OfflineVideoPlayerActivity.class);
                intent.putExtra("media", concert.getLocalVideoFile(context));
                startActivity(intent);
            } else {
               startPlayerActivity();
            }
        }
    }

    private boolean isCastConnected() {
        return castContext.getCastState() == CastState.CONNECTED;
    }

    /**
     * Chooses the player. With no media info, LocalPlayerActivity opens without media. A Vimeo
     * event opens VimeoLiveActivity. A media info with a non-empty content id opens
     * LocalPlayerActivity with the movie details. Anything else shows a wrong-data error.
     */
    private void startPlayerActivity() {
        // Check for Vimeo streaming events
        boolean isVimeoEvent = isVimeoEvent();

        MediaInfo simpleMedia = Utils.buildSimpleMediaInfo(imageUrl, presenter.getStreamUrl());

        // No media info could be built from the image and stream URLs, so the player is opened
        // with shouldStart false and no "media" extra.
        if (simpleMedia == null) {
            Intent intent = new Intent(this, LocalPlayerActivity.class);
            intent.putExtra("shouldStart", false);

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    Pair.create((View) coverArt, getString(R.string.transition_image)));
            ContextCompat.startActivity(this, intent, options.toBundle());
        } else if ((simpleMedia.getContentId() != null && !simpleMedia.getContentId().isEmpty()) || isVimeoEvent) {
            MovieDetails movieDetails = Utils.createPlaybackSettings(
                    concert.getLocalizedTitle(),
                    concert.getLocalizedComposer(),
                    imageUrl,
                    presenter.getStreamUrl());

            Intent intent;

            if (isVimeoEvent) {
                String videoUrl = concert.getVideoStreamUrl();
                // Removes the event prefix so only the part after it is passed as the id.
                // replaceAll treats the prefix as a regular expression and removes every match. A
                // null stream URL gives an empty id.
                String vimeoId = videoUrl != null ? videoUrl.replaceAll("https://vimeo.com/event/", "") : "";

                // Override intent for Vimeo
                intent = new Intent(this, VimeoLiveActivity.class);
                intent.putExtra(VimeoLiveActivity.EXTRA_VIMEO_ID, vimeoId);
                intent.putExtra(VimeoLiveActivity.EXTRA_TITLE, movieDetails.getTitle());
                intent.putExtra(VimeoLiveActivity.EXTRA_SUBTITLE, movieDetails.getStudio());
                intent.putExtra(VimeoLiveActivity.EXTRA_IMAGE_URL, concert.getImageUrl());
            } else {
                intent = new Intent(this, LocalPlayerActivity.class);
                intent.putExtra("shouldStart", false);
            }

            // Both players receive the same movie details bundle. The cover art is the shared
            // element of the transition.
            intent.putExtra("media", movieDetails.toBundle());

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    Pair.create((View) coverArt, getString(R.string.transition_image)));
            ContextCompat.startActivity(this, intent, options.toBundle());
        } else {
            showMessage(context.getString(R.string.error_wrong_data));
        }
    }

    /**
     * True when the concert's video stream URL contains the Vimeo event prefix. A null concert or
     * URL gives false.
     */
    private boolean isVimeoEvent() {
        return concert != null && concert.getVideoStreamUrl() != null && concert.getVideoStreamUrl().contains("https://vimeo.com/event/");
    }

    /**
     * Opens the music player with the file path and the concert's id, composer, title, duration
     * and cover URL.
     */
    private void playMusic(final String path) {
        Intent intent = new Intent(this, MusicPlayerActivity.class);
        intent.putExtra("id",concert.getObjectId());
        intent.putExtra("media", path);
        intent.putExtra("conductor", concert.getLocalizedComposer());
        intent.putExtra("title", concert.getLocalizedTitle());
        intent.putExtra("duration",concert.getDuration());
        intent.putExtra("imageUrl",imageUrl);
        startActivity(intent);
    }

    /**
     * Maps download result 2 to a low storage dialog and 4 to an interrupted download dialog.
     * Other codes show nothing.
     */
    public void showDownloadError(Integer errorId) {
        if (errorId.intValue() == 2) {
            showDialog(getString(R.string.error), getString(R.string.dialog_low_storage));
        } else if (errorId.intValue() == 4) {
            showDialog(getString(R.string.error), getString(R.string.dialog_download_interrupted));
        }
    }

    /**
     * Full-screen choice of video quality. Option 1 downloads selectVideoUrl(1) under the
     * "VIDEO_SD" suffix, and option 2 downloads selectVideoUrl(2) under "VIDEO_HD". Both go
     * through the checks in startDownload.
     */
    public void showQualityDialog() {
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View alertContent = inflater.inflate(R.layout.popup_multichoices, null);
            final PopupWindow popup = new PopupWindow(alertContent, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);

            TextView title = (TextView) alertContent.findViewById(R.id.popup_multichoices_textView_share_title);
            title.setText(getString(R.string.settings_video_quality));

            TextView tv1 = (TextView) alertContent.findViewById(R.id.popup_multichoices_textview1);
            tv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = concert.selectVideoUrl(1);
                    startDownload(concert.getObjectId() + "VIDEO_SD", url);
                    if (popup != null)
                        popup.dismiss();
                }
            });

            TextView tv2 = (TextView) alertContent.findViewById(R.id.popup_multichoices_textview2);
            tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = concert.selectVideoUrl(2);
                    startDownload(concert.getObjectId() + "VIDEO_HD", url);
                    if (popup != null)
                        popup.dismiss();
                }
            });

            TextView cancel = (TextView) alertContent.findViewById(R.id.popup_multichoices_textview_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup != null)
                        popup.dismiss();
                }
            });

            popup.showAtLocation(coverArt, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void showConcert(Concert concert) {
        // Only stores the model. The views are filled in showDetails and the buttons in hideLoading.
        this.concert = concert;
    }

    /**
     * Fills the text views from the model, loads the cover art and sets up genres and the live
     * countdown. A null model returns without changes.
     */
    @Override
    public void showDetails() {
        if (concert == null) {
            return;
        }

        final String duration = concert.formatDuration(this);

        conductorView.setText(concert.getLocalizedComposer());
        titleView.setText(IconProvider.toUpperCaseSafe(concert.getLocalizedTitle()));
        durationView.setText(duration);
        // An empty formatted duration hides the view rather than leaving a blank line.
        if (duration.isEmpty()) {
            durationView.setVisibility(View.GONE);
        }
        descriptionView.setText(concert.getLocalizedDescription());
        availabilityView.setText(concert.getAvailabilityText(this));
        durationView.setText(duration);

        // A URL that passes PreferenceHelper.isLongEnough is loaded by Glide, cropped to the view
        // and cached on disk. Otherwise the presenter loads the image and delivers it through
        // showImage.
        if (PreferenceHelper.isLongEnough(imageUrl)) {
            Glide.with(this).load(imageUrl).centerCrop()
                    .placeholder(new IconProvider().getPlaceholderResId())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverArt);
        } else {
            presenter.loadImage();
        }
        showGenresAndLiveEvent();
    }

    /**
     * Shows a bitmap from the presenter and resizes the image view to fit it on this device.
     */
    @Override
    public void showImage(Bitmap bitmap) {
        coverArt.setImageBitmap(bitmap);
        ImageAspectSizer.adjustImageHeightForDevice(context, bitmap, coverArt, R.drawable.concert, false);
    }

    /**
     * Confirms deletion of the local file for the selected media type. After deleting it refreshes
     * the buttons, so the download icon and play state come back.
     */
    private void showDeleteDialog() {
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View alertContent = inflater.inflate(R.layout.popup_window_alert, null);
            final PopupWindow popup = new PopupWindow(alertContent,
                    context.getResources().getDimensionPixelOffset(R.dimen.popup_width),
                    context.getResources().getDimensionPixelOffset(R.dimen.popup_height), true);

            TextView title = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_title);
            title.setText("");

            String content = getString(R.string.dialog_delete_media_file);
            if (concert.hasLocalVideo(getApplicationContext()) && concert.hasLocalFile(getApplicationContext())) {
                content = getString(R.string.dialog_delete_media_file);
            }

            TextView tvcontent = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_content);
            tvcontent.setText(content);

            TextView ok = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_ok);
            ok.setText(context.getString(R.string.ok));
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Index 0 deletes the local video with type 0. Otherwise the local audio file
                    // is deleted with type 1.
                    if (choiceButton.getSelectedIndex() == 0) {
                        FileHelper.deleteDownload(context, concert.getLocalVideoFile(context), concert.getObjectId(), 0);

                    } else {
                        FileHelper.deleteDownload(context, concert.getLocalFile(context), concert.getObjectId(), 1);
                    }

                    hideLoading();

                    if (popup != null)
                        popup.dismiss();
                }
            });

            TextView close = (TextView) alertContent.findViewById(R.id.popup_window_alert_textview_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup != null)
                        popup.dismiss();
                }
            });

            popup.showAtLocation(coverArt, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Shows a presenter message as an error popup on the cover art, unless the activity is
     * finishing.
     */
    @Override
    public void showMessage(String message) {
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            Utils.showPopupAlert(this, getString(R.string.error), message, coverArt);
        }
    }

    /**
     * Called by the presenter and after every download, delete or selector change. It recomputes
     * the selector, play, download and like buttons from the current model.
     */
    @Override
    public void hideLoading() {
        // With no concert loaded, every action and the info line are hidden, because each update
        // method reads the model.
        if (concert == null) {
            choiceButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            likeButton.setVisibility(View.GONE);
            infoView.setVisibility(View.GONE);
            return;
        }

        updateSelectorVisibility();
        updatePlayButton();
        updateDownloadButton();
        updateLikeVisibility();
    }

    /**
     * Gives the presenter this activity as its Android context.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    public void startPlayback() {
    }
}
