package se.garvera.play.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static se.garvera.play.TestSupport.sampleId;
import se.garvera.play.TestSupport;
import static se.garvera.play.TestSupport.serverRows;
import static se.garvera.play.TestSupport.waitFor;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.parse.Parse;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.model.Concert;
import se.garvera.play.model.Festival;
import se.garvera.play.model.Genre;
import se.garvera.play.model.Partner;
import se.garvera.play.network.callback.NetworkError;
import se.garvera.play.network.callback.ResultCallback;
import se.garvera.play.network.VimeoRepository;
import se.garvera.play.util2.FavoritesSync;

/** Issue 2: the application's start-up and the data layer against the local Parse Server. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void install() {
        TestSupport.install();
    }

    /** Waits for one callback result; an error fails the test. */
    static <T> T await(java.util.function.Consumer<ResultCallback<T>> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new ResultCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result.set(value);
            }

            @Override
            public void onError(NetworkError error) {
                result.set(error);
            }
        });
        waitFor("a result", () -> result.get() != null);
        if (result.get() instanceof NetworkError) throw new AssertionError("error: " + ((NetworkError) result.get()).getMessage());
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    @Test
    public void applicationStartsFirebaseKoinAndParse() {
        assertFalse(FirebaseApp.getApps(context).isEmpty());
        assertNotNull(KoinJavaComponent.get(VimeoRepository.class));
        assertTrue(Parse.isLocalDatastoreEnabled());
    }

    @Test
    public void delegateReturnsTheServersData() {
        DownloadCacheManager.getInstance().init(context);
        NetworkApi api = new NetworkApiDelegate();

        List<String> titles = new ArrayList<>();
        for (Concert c : DataLayerTest.<List<Concert>>await(api::fetchFavorites)) titles.add(c.getTitle());
        assertTrue(titles.toString(), titles.contains("Symphony No. 5") && titles.contains("Requiem"));
        assertFalse(titles.toString(), titles.contains("Piano Concerto No. 2"));

        List<String> genres = new ArrayList<>();
        for (Genre g : DataLayerTest.<List<Genre>>await(api::fetchCategories)) genres.add(g.getObjectId());
        assertTrue(genres.contains(sampleId("genres", "opera")));
        assertEquals(4, genres.size());

        List<Integer> types = new ArrayList<>();
        for (Festival f : DataLayerTest.<List<Festival>>await(api::fetchPlaylists)) types.add(f.getType());
        assertTrue(types.toString(), types.contains(0) && types.contains(1) && types.contains(2));

        Partner partner = DataLayerTest.<Partner>await(cb -> api.fetchUser("PARTNER-KEY-1", cb));
        assertEquals("Orchestra Friends", partner.getPartner());
    }

    @Test
    public void signUpCreatesTheUserWithProfileAndPartnerAccount() throws Exception {
        DownloadCacheManager.getInstance().init(context);
        NetworkApi api = new NetworkApiDelegate();
        Partner partner = DataLayerTest.<Partner>await(cb -> api.fetchUser("PARTNER-KEY-1", cb));
        String name = "signup" + System.nanoTime() + "@example.com";

        assertTrue(DataLayerTest.<Boolean>await(cb -> api.saveUser(name, "secret-pass", partner, context, cb)));

        String where = new JSONObject().put("username", name).put("downloadQuality", 1).toString();
        waitFor("the profile fields on the server", () -> serverRows("_User", where).length() == 1);
        JSONObject user = serverRows("_User", where).getJSONObject(0);
        assertEquals(4, user.getInt("accountType"));
        assertEquals(sampleId("partners", "active"), user.getString("relatedPartnerID"));
        assertEquals(name, user.getString("email"));
        assertFalse(user.getBoolean("getNewsLetter"));
        assertTrue(user.has("validTo"));
    }

    @Test
    public void favoritesSyncCreatesThenUpdatesTheLoungeRow() throws Exception {
        DownloadCacheManager.getInstance().init(context);
        ParseUser user = new ParseUser();
        String name = "fav" + System.nanoTime() + "@example.com";
        user.setUsername(name);
        user.setPassword("secret-pass");
        user.signUp();
        String where = new JSONObject().put("userName", name).toString();

        FavoritesSync.addFavorite(sampleId("concerts", "symphony"));
        FavoritesSync.syncFavoritesInBackground(context);
        waitFor("a new PremiumLounge row", () -> serverRows("PremiumLounge", where).length() == 1);

        FavoritesSync.addFavorite(sampleId("concerts", "quartet"));
        Thread.sleep(50);
        FavoritesSync.saveFavoritesToPrefs(context);
        FavoritesSync.syncFavoritesInBackground(context);
        waitFor("the row updated with both favourites", () -> {
            JSONArray rows = serverRows("PremiumLounge", where);
            return rows.length() == 1 && rows.optJSONObject(0).optJSONArray("favoriteConcerts").length() == 2;
        });
    }
}
