/*
 * Robolectric tests for the playlist audio player. openAudioPlayer() picks audio on the free
 * playlist and presses Play all. downloadAndPlay() then accepts the download popup and returns the
 * play command sent to AudioService. The first two tests run AudioService themselves from that
 * intent through a ServiceController. ShadowMediaPlayer is told each downloaded file's length, so
 * the service's MediaPlayer can play, pause, seek and finish in simulated time. The screen and the
 * service exchange commands as started-service intents, which nextAudioCommand() reads while
 * passing over other services.
 */
package se.garvera.play.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.TestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.garvera.play.TestSupport;
import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.service.AudioService;
import se.garvera.play.ui.category.PlaylistsTest;
import se.garvera.play.util2.AppState;
import se.garvera.play.util2.Utils;
import se.kh.play.R;

/** Issue 7, J19: the playlist audio player downloads each track, plays it through AudioService and moves on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistMusicPlayerTest {
    /**
     * The Robolectric application; its shadow records started and stopped services and the latest
     * popup window.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Playlist page of the free playlist, audio chosen, Play all pressed: the audio player. */
    static Activity openAudioPlayer() throws Exception {
        // Audio must be chosen before Play all, so choice2 is clicked first.
        Activity page = PlaylistsTest.openPlaylist(PlaylistsTest.openPlaylists(null, null), "FREE FAVOURITES");
        page.findViewById(R.id.choice2).performClick();
        page.findViewById(R.id.activity_playlist_detail_button_playall).performClick();
        // The audio player is the activity the playlist page starts next.
        return TestSupport.next(page);
    }

    /** Confirms the download on mobile data and waits for the service the player starts when the file is in. */
    Intent downloadAndPlay(Activity player) {
        PopupWindow confirm = shadowOf(app).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.popup_window_alert_textview_ok).performClick();
        // The play command is sent only once the file is in, so this call waits for it.
        Intent play = nextAudioCommand();
        // The decoder's part: the downloaded file plays for 3 s (the sample tone's length).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra("media")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        return play;
    }

    /** The next command the app sends to AudioService (other services, such as analytics, are passed over). */
    Intent nextAudioCommand() {
        // A one-element array lets the lambda hand the found intent out, since a lambda may
        // capture only effectively final locals.
        Intent[] next = new Intent[1];
        waitFor("a command to AudioService", () -> {
            // Drains the started-service queue. Intents for other services are taken off and
            // dropped, so a later call will not see them.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                // The assignment sits inside the return, so it yields true once the intent is
                // stored.
                if (i.getComponent().getClassName().equals(AudioService.class.getName())) return (next[0] = i) != null;
            }
            return false;
        });
        return next[0];
    }

    @Test
    public void playAllDownloadsTheFirstTrackPlaysItAndMovesOnAtItsEnd() throws Exception {
        Activity player = openAudioPlayer();
        assertEquals("Symphony No. 5", ((TextView) player.findViewById(R.id.activity_music_player_title)).getText());
        Intent play = downloadAndPlay(player);
        // More than 44 bytes, the size of a standard WAV header, means the file holds actual
        // audio.
        assertTrue(new File(play.getStringExtra("media")).length() > 44);
        // Command 1 plays a new track; the previous-track click in the next test sends it too.
        assertEquals(1, play.getIntExtra("COMMAND", -1));
        assertEquals(AppState.getInstance().findConcertById(TestSupport.sampleId("concerts", "symphony")).getImageUrl(),
                play.getStringExtra("imageUrl"));
        // Notification id 0 carries the download-complete text.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(R.string.notification_download_complete), done.extras.getString(Notification.EXTRA_TEXT));

        // The service is built from the play intent and gets start id 1, as after a real
        // startService.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        // The service runs in the foreground with the track's title.
        assertEquals("Symphony No. 5", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        TextView duration = player.findViewById(R.id.player_control_textView_duration);
        // The 3000 ms given to addMediaInfo shows up as the player's duration text, which proves
        // the service's progress reaches the screen.
        waitFor("the progress from the service", () -> Utils.formatDuration(3000).contentEquals(duration.getText()));

        // The track plays to its end; the player stops the service and goes on to the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor("the service stopped", () -> shadowOf(app).getNextStoppedService() != null);
        // A recorded stop does not end the ServiceController's service, so the test destroys it.
        service.destroy();
        assertEquals("String Quartet in D major", ((TextView) player.findViewById(R.id.activity_music_player_title)).getText());
        Intent next = downloadAndPlay(player);
        // The next download and its command are for the second track.
        assertEquals(TestSupport.sampleId("concerts", "quartet"), next.getStringExtra("id"));
    }

    @Test
    public void controlsSendTheirCommandsAndADownloadedTrackPlaysWithoutDownloadingAgain() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener collects every MediaPlayer Robolectric creates, so the test can reach the
        // one inside AudioService.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        Activity player = openAudioPlayer();
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, downloadAndPlay(player))
                .create().startCommand(0, 1);
        // The first MediaPlayer created is the one checked as the service's player.
        MediaPlayer mediaPlayer = players.get(0);
        TextView duration = player.findViewById(R.id.player_control_textView_duration);
        waitFor("the progress from the service", () -> Utils.formatDuration(3000).contentEquals(duration.getText()));
        // One second of play, so the pause lands at or past 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // Pause (0) keeps the position, play (6) goes on from it.
        player.findViewById(R.id.player_control_button_start_pause).performClick();
        Intent pause = nextAudioCommand();
        assertEquals(0, pause.getIntExtra("COMMAND", -1));
        // Each command goes to the same service with a rising start id.
        service.withIntent(pause).startCommand(0, 2);
        assertFalse(mediaPlayer.isPlaying());
        int pausedAt = mediaPlayer.getCurrentPosition();
        assertTrue(pausedAt >= 1000);
        player.findViewById(R.id.player_control_button_start_pause).performClick();
        Intent resume = nextAudioCommand();
        assertEquals(6, resume.getIntExtra("COMMAND", -1));
        service.withIntent(resume).startCommand(0, 3);
        assertTrue(mediaPlayer.isPlaying());
        // Play resumes from pausedAt, since no time passed in between.
        assertEquals(pausedAt, mediaPlayer.getCurrentPosition());

        // Letting go of the bar at its middle while playing seeks (4) to half the track.
        SeekBar bar = player.findViewById(R.id.player_control_seekbar);
        // Progress 50 on a 3000 ms track seeks to 3000 × 50 / 100 = 1500 ms, as asserted below.
        bar.setProgress(50);
        // Start and stop tracking are called by hand, as a drag would; the seek is sent on
        // release.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Intent seek = nextAudioCommand();
        assertEquals(4, seek.getIntExtra("COMMAND", -1));
        service.withIntent(seek).startCommand(0, 4);
        assertEquals(1500, mediaPlayer.getCurrentPosition());

        // Next stops the service and asks to download the second track; previous plays the first from its file.
        player.findViewById(R.id.player_control_button_next).performClick();
        // Next stops AudioService at once, before any new download.
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals("String Quartet in D major", ((TextView) player.findViewById(R.id.activity_music_player_title)).getText());
        PopupWindow ask = shadowOf(app).getLatestPopupWindow();
        // The download offer for the second track is closed, not accepted.
        ask.getContentView().findViewById(R.id.popup_window_alert_textview_close).performClick();
        player.findViewById(R.id.player_control_button_previous).performClick();
        Intent again = nextAudioCommand();
        assertEquals(TestSupport.sampleId("concerts", "symphony"), again.getStringExtra("id"));
        // Previous sends play (1) for the first track at once, from its already downloaded file.
        assertEquals(1, again.getIntExtra("COMMAND", -1));
        // No new popup appeared, so the first track was not downloaded again.
        assertSame(ask, shadowOf(app).getLatestPopupWindow());
    }

    static String popupText(Application app) {
        // Text of the latest popup's content view; the test fails here if no popup was shown.
        TextView content = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_window_alert_textview_content);
        return content.getText().toString();
    }

    @Test
    public void downloadProblemsAreToldAndNothingPlays() throws Exception {
        Activity page = PlaylistsTest.openPlaylist(PlaylistsTest.openPlaylists(null, null), "FREE FAVOURITES");
        page.findViewById(R.id.choice2).performClick();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The current active network is kept so it can be restored later.
        NetworkInfo mobile = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        network.setActiveNetworkInfo(null);
        page.findViewById(R.id.activity_playlist_detail_button_playall).performClick();
        // The player opens and shows the no-internet popup.
        TestSupport.next(page);
        assertEquals(app.getString(R.string.dialog_no_internet_try_again), popupText(app));

        // Back online, but the first track's file is gone from the server: the download is reported as interrupted.
        network.setActiveNetworkInfo(mobile);
        // The first track's sound path in the in-memory AppState concert now points at a file the
        // local server lacks.
        AppState.getInstance().findConcertById(TestSupport.sampleId("concerts", "symphony"))
                .setRemoteFilePathSound("http://127.0.0.1:1337/media/missing.wav");
        page.findViewById(R.id.activity_playlist_detail_button_playall).performClick();
        Activity player = TestSupport.next(page);
        // Accepts the download, which then fails.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_window_alert_textview_ok).performClick();
        waitFor("the download's end", () -> !DownloadCacheManager.getInstance().isDownloading());
        waitFor("the message", () -> app.getString(R.string.dialog_download_interrupted).equals(popupText(app)));
        // With no file, the start/pause button stays hidden.
        assertEquals(View.GONE, player.findViewById(R.id.player_control_button_start_pause).getVisibility());
    }
}
