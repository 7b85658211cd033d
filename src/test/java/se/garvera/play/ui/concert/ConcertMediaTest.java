/*
 * Covers the concert page's media actions against a media server on the loopback host: audio and
 * HD video downloads and their deletion, the network checks before a download, the music player
 * with AudioService, and the stream, offline and cast video players. Each test opens a concert
 * page through ConcertPageTest helpers under the newProcess rule, clicks the choice, play and
 * download/delete buttons, and then inspects started activities, services, popups, notifications
 * and files. Started intents are taken from the shadow queues and launched by hand with start.
 * popup and popupText read only the latest popup window, so each check must directly follow the
 * click that shows it.
 */
package se.garvera.play.ui.concert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.TestSupport.sampleId;
import static se.garvera.play.TestSupport.waitFor;
import static se.garvera.play.ui.concert.ConcertPageTest.open;
import static se.garvera.play.ui.concert.ConcertPageTest.start;
import static se.garvera.play.ui.concert.ConcertPageTest.text;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import se.garvera.play.TestSupport;
import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.service.AudioService;
import se.garvera.play.ui.player.LocalPlayerActivity;
import se.garvera.play.ui.player.MusicPlayerActivity;
import se.garvera.play.ui.player.OfflineVideoPlayerActivity;
import se.garvera.play.util2.FileHelper;
import se.garvera.play.util2.MovieDetails;
import se.kh.play.R;

/** Issue 5, J9-J12: downloads, the audio player and the video players reached from the concert page. */
@RunWith(RobolectricTestRunner.class)
public class ConcertMediaTest {
    /**
     * Base URL of the served media files; the stream and cast checks compare against it plus
     * "video-hd.mp4".
     */
    private static final String MEDIA = "http://127.0.0.1:1337/media/";
    /**
     * Application context for strings, file paths and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A JUnit rule from ConcertPageTest that wraps every test in this class.
     */
    @Rule
    public final ExternalResource process = ConcertPageTest.newProcess();

    /** A view of the popup window shown last. */
    static View popup(int id) {
        // If no popup has been shown, the chained call throws NullPointerException.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    static String popupText() {
        return ((TextView) popup(R.id.popup_window_alert_textview_content)).getText().toString();
    }

    @Test
    public void audioDownloadStoresTheFileAndASecondTapDeletesIt() throws Exception {
        // choice2 selects the audio, as the music player and the audio file path below show.
        ConcertPageTest.user(3);
        String id = sampleId("concerts", "symphony");
        Activity main = ConcertPageTest.main();
        Activity page = open(main, "symphony").get();
        page.findViewById(R.id.choice2).performClick();
        // Played first: a temporary download that ends in the player.
        page.findViewById(R.id.media_playbutton).performClick();
        // getNextStartedActivity consumes the player intent, so the later assertNull sees only
        // what the download starts.
        waitFor("the player", () -> shadowOf(page).getNextStartedActivity() != null);

        // Starts a download of the audio, which is still running when the video is asked for next.
        page.findViewById(R.id.activity_concert_detail_button_download_delete).performClick();
        // Asking for the video while the audio is coming offers to cancel the running download.
        page.findViewById(R.id.choice1).performClick();
        page.findViewById(R.id.activity_concert_detail_button_download_delete).performClick();
        // The first option of the multiple-choice popup; with the audio download running, it leads
        // to the download-running dialog.
        popup(R.id.popup_multichoices_textview1).performClick();
        assertEquals(app.getString(R.string.dialog_download_running), popupText());
        popup(R.id.popup_window_alert_textview_close).performClick();
        page.findViewById(R.id.choice2).performClick();
        // Polls until no download is running.
        waitFor("the download", () -> !ConcertPageTest.isDownloading());
        // Unlike the play click, a plain download starts no activity.
        assertNull("the download plays nothing", shadowOf(page).getNextStartedActivity());
        File file = new File(FileHelper.getAudioFilePath(app, id));
        // 132344 bytes is the expected size of the served audio file; the temporary file below
        // must have the same size.
        assertEquals(132344, file.length());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 is the completion notice. Checking getNotificationChannel proves the
        // "Audio" channel was also created.
        Notification done = shadowOf(notifications).getNotification(0);
        assertEquals("Audio", done.getChannelId());
        assertNotNull(notifications.getNotificationChannel("Audio"));
        assertEquals(app.getString(R.string.notification_download_complete), shadowOf(done).getContentText());
        // The notification opens another main screen; the one below keeps its list.
        TestSupport.start(shadowOf(done.contentIntent).getSavedIntent());
        assertNotNull(main.findViewById(R.id.fragment_concert_list_recycler_view));

        // A later request for the file that fails (its server can't be reached) leaves the downloaded file.
        DownloadCacheManager.getInstance().startDownload(new NotificationCompat.Builder(app, "Audio"),
                "http://127.0.0.1:9/" + file.getName(), id + "AUDIO");
        // The request above goes to port 9 on the loopback host under the key id + "AUDIO". After
        // it fails, the file still has the same size, so it was neither truncated nor deleted.
        waitFor("the failed request", () -> !ConcertPageTest.isDownloading());
        assertEquals(132344, file.length());

        page.findViewById(R.id.activity_concert_detail_button_download_delete).performClick();
        assertEquals(app.getString(R.string.dialog_delete_media_file), popupText());
        // Confirming deletes the file and clears the stored path, so getAudioFilePath returns ""
        // afterwards.
        popup(R.id.popup_window_alert_textview_ok).performClick();
        assertFalse(file.exists());
        assertEquals("", FileHelper.getAudioFilePath(app, id));
    }

    @Test
    public void withoutWifiTheDownloadAsksAndWithoutAConnectionItRefuses() throws Exception {
        // A mobile connection instead of Wi-Fi is set before the page opens, so the download must
        // ask first.
        ConcertPageTest.device(ConnectivityManager.TYPE_MOBILE);
        ConcertPageTest.user(3);
        Activity page = open(ConcertPageTest.main(), "symphony").get();
        page.findViewById(R.id.choice2).performClick();

        // Closing the no-Wi-Fi dialog starts no download.
        page.findViewById(R.id.activity_concert_detail_button_download_delete).performClick();
        assertEquals(app.getString(R.string.dialog_no_wifi), popupText());
        popup(R.id.popup_window_alert_textview_close).performClick();
        assertFalse(ConcertPageTest.isDownloading());

        // After network(-1), the same click shows the no-internet dialog and still starts no
        // download.
        ConcertPageTest.network(-1);
        page.findViewById(R.id.activity_concert_detail_button_download_delete).performClick();
        assertEquals(app.getString(R.string.dialog_no_internet_try_again), popupText());
        assertFalse(ConcertPageTest.isDownloading());
    }

    @Test
    public void audioPlaysAfterATemporaryDownloadThroughAudioServiceWithProgress() {
        String id = sampleId("concerts", "quartet");
        Activity page = open(ConcertPageTest.main(), "quartet").get();
        page.findViewById(R.id.choice2).performClick();
        page.findViewById(R.id.media_playbutton).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        waitFor("the player", () -> shadowOf(page).peekNextStartedActivity() != null);

        // Playing first writes the whole audio file to this temporary path, then hands that path
        // to the player in its "media" extra.
        String path = FileHelper.getTempAudioFilePath(app, id);
        assertEquals(132344, new File(path).length());
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(path, intent.getStringExtra("media"));
        Activity player = start(intent).get();
        assertTrue(player instanceof MusicPlayerActivity);
        assertEquals("String Quartet in D major", text(player, R.id.activity_music_player_title));

        // The music player started AudioService with the same path. The shadow application only
        // records that intent, so the service is built by hand below.
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(path, command.getStringExtra("media"));
        // The host's media player is told how long the 3-second file is.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The media info for the path must be registered before the service is created, or the
        // shadow player has nothing to prepare. startCommand passes flags 0 and start id 1.
        Service service = Robolectric.buildService(AudioService.class, command).create().startCommand(0, 1).get();
        assertEquals("String Quartet in D major", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        // The label reaches 00:00:03, which is 3000 ms as hours:minutes:seconds, and shows that
        // progress travels from the service to the player.
        waitFor("the progress in the player", () -> text(player, R.id.player_control_textView_duration).equals("00:00:03"));
    }

    @Test
    public void audioTheDeviceCannotReadLeavesTheServiceToStopCleanly() {
        // As on a device, a media player used in a state that doesn't allow the call throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // The create listener above applies to every media player made after it, including the
        // service's.
        Activity page = open(ConcertPageTest.main(), "quartet").get();
        page.findViewById(R.id.choice2).performClick();
        page.findViewById(R.id.media_playbutton).performClick();
        waitFor("the player", () -> shadowOf(page).peekNextStartedActivity() != null);
        start(shadowOf(page).getNextStartedActivity());

        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Preparing from this path throws IOException. The test passes only if create,
        // startCommand and destroy let no exception escape.
        ShadowMediaPlayer.addException(DataSource.toDataSource(command.getStringExtra("media")), new IOException("unreadable"));
        Robolectric.buildService(AudioService.class, command).create().startCommand(0, 1).destroy();
    }

    @Test
    public void streamStartsTheLocalPlayerWithTheConcertsUrl() {
        // With no choice made and nothing downloaded, play streams the video.
        Activity page = open(ConcertPageTest.main(), "symphony").get();
        page.findViewById(R.id.media_playbutton).performClick();

        Intent intent = shadowOf(page).getNextStartedActivity();
        // The MovieDetails bundle carries the HD stream URL.
        assertEquals(MEDIA + "video-hd.mp4", MovieDetails.fromBundle(intent.getBundleExtra("media")).getMovieUrls());
        Activity player = start(intent).get();
        assertTrue(player instanceof LocalPlayerActivity);
        Player local = ((PlayerView) player.findViewById(R.id.exoLocalPlayerView)).getPlayer();
        assertEquals(MEDIA + "video-hd.mp4", local.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void hdDownloadIsFoundAsHdAndPlaysOfflineUnlessACastSessionStreamsIt() throws Exception {
        // For this concert the download popup offers a choice; option 2 leads to the HD file, as
        // the file name check confirms.
        ConcertPageTest.user(3);
        String id = sampleId("concerts", "quartet");
        Activity page = open(ConcertPageTest.main(), "quartet").get();
        page.findViewById(R.id.activity_concert_detail_button_download_delete).performClick();
        popup(R.id.popup_multichoices_textview2).performClick();
        waitFor("the download", () -> !ConcertPageTest.isDownloading());

        // With 2 as the third argument, the path ends in video-hd.mp4, the same file name the
        // stream uses.
        String path = FileHelper.getVideoFilePath(app, id, 2);
        assertEquals("video-hd.mp4", new File(path).getName());
        page.findViewById(R.id.media_playbutton).performClick();
        Intent offline = shadowOf(page).getNextStartedActivity();
        Activity offlinePlayer = start(offline).get();
        assertTrue(offlinePlayer instanceof OfflineVideoPlayerActivity);
        Player local = ((PlayerView) offlinePlayer.findViewById(R.id.exoLocalPlayerView)).getPlayer();
        assertEquals("file://" + path, local.getCurrentMediaItem().localConfiguration.uri.toString());

        // With a cast session running, play starts LocalPlayerActivity with the cast container
        // shown, not the offline player.
        CastContext.getSharedInstance(app).startSession();
        page.findViewById(R.id.media_playbutton).performClick();
        Activity player = start(shadowOf(page).getNextStartedActivity()).get();
        assertTrue(player instanceof LocalPlayerActivity);
        assertEquals(View.VISIBLE, player.findViewById(R.id.exoCastContainer).getVisibility());
        Player cast = ((PlayerControlView) player.findViewById(R.id.exoCastPlayerView)).getPlayer();
        // The cast player gets the remote HD URL with MIME type video/mp4, not the downloaded
        // file.
        assertEquals(MEDIA + "video-hd.mp4", cast.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("video/mp4", cast.getCurrentMediaItem().localConfiguration.mimeType);
    }
}
