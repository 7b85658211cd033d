/*
 * Keeps the user's favourite concert ids in AppState's in-memory list and saves them to
 * preferences as one comma-separated string plus a save timestamp. It reconciles that list with a
 * per-user PremiumLounge object on Parse, where the newer side wins. If the remote updatedAt is
 * later than the local save time, the remote list replaces the local one; otherwise the local list
 * is pushed up. Call saveFavoritesToPrefs after each edit so the timestamp matches the list. Both
 * sync methods return at once when there is no active connection.
 */
package se.garvera.play.util2;

import android.content.Context;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import se.garvera.play.config.DownloadCacheManager;

public class FavoritesSync {


    public static void addFavorite(String concertId) {
        if (concertId != null) {
            AppState.getInstance().addFavoriteConcertId(concertId);
        }
    }

    public static List<String> getFavorites() {
        return AppState.getInstance().getFavoriteConcertIds();
    }

    /**
     * Compares case-insensitively, so "ABC" and "abc" are the same favourite; a null id never
     * matches.
     */
    public static boolean isFavorite(String concertId) {
        for (String c : getFavorites()) {
            if (c.equalsIgnoreCase(concertId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLocalFavoritesOutdated(final Context context, Date remoteFavoritesDate) {
        // With no remote date, local is never treated as outdated. A missing local timestamp reads
        // as 0, so any remote date wins on a fresh install; e.g. local 1000 ms against remote 2000
        // ms gives true.
        if (remoteFavoritesDate == null) return false;
        return PreferenceHelper.getLongFromPreference(context, "FAVORITE_CONCERTS_UPDATED_AT") < remoteFavoritesDate.getTime();
    }

    public static void loadFavoritesFromPrefs(Context context) {
        final String data = PreferenceHelper.getStringFromPreference(context, "FAVORITE_CONCERTS");
        // An absent or empty stored value returns without touching AppState.
        if (data == null || data.isEmpty()) return;

        // Splitting on commas turns "a,b,c" into [a, b, c], so ids themselves must not contain
        // commas.
        String[] ids = data.split(",");
        List<String> result = new ArrayList<>();
        Collections.addAll(result, ids);

        AppState.getInstance().setFavoriteConcertIds(result);
    }

    public static void removeFavorite(String concertId) {
        if (concertId == null || concertId.isEmpty()) return;

        List<String> favorites = getFavorites();
        // Only the first case-insensitive match is removed.
        for (int i = 0;i < favorites.size(); i++) {
            if (favorites.get(i).equalsIgnoreCase(concertId)) {
                AppState.getInstance().removeFavoriteConcertAt(i);
                break;
            }
        }
    }

    /**
     * An empty list is saved as "", so un-liking the last favourite is kept too. For example, [a,
     * b, c] is saved as "a,b,c", with the save time recorded after it.
     */
    public static void saveFavoritesToPrefs(Context context) {
        List<String> favorites = getFavorites();
        if (favorites == null) return;

        StringBuilder builder = new StringBuilder();
        for (int i = 0;i < favorites.size(); i++) {
            builder.append(favorites.get(i));
            if (i < (favorites.size() - 1)) {
                builder.append(",");
            }
        }

        PreferenceHelper.saveInPreference(context, "FAVORITE_CONCERTS", builder.toString());
        PreferenceHelper.saveDateInPreference(context, new Date(), "FAVORITE_CONCERTS_UPDATED_AT");
    }


    public static void syncFavoritesInBackground(final Context context) {
        if (!DownloadCacheManager.getInstance().hasActiveConnection()) return;

        final String username = UserHelper.INSTANCE.getUsername();
        // The list is captured before the query, so any upload in the callback sends the
        // favourites as they were at call time.
        final List<String> favorites = getFavorites();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("PremiumLounge");
        query.whereEqualTo("userName", username);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Only the first PremiumLounge row returned for the username is used.
                if (objects != null && objects.size() > 0) {
                    ParseObject favoritesData = objects.get(0);
                    List<String> remoteFavorites = favoritesData.getList("favoriteConcerts");
                    Date remoteUpdateDate = favoritesData.getUpdatedAt();

                    if (isLocalFavoritesOutdated(context, remoteUpdateDate)) {
                        Log.d("premiumHelper", "parse has latest data");
                        // Remote is newer, so its list replaces the in-memory one; it is not
                        // written to preferences here.
                        AppState.getInstance().setFavoriteConcertIds(remoteFavorites);
                    } else {
                        // Local is at least as new, so the in-memory list is reloaded from
                        // preferences, while the list uploaded is the one captured above.
                        loadFavoritesFromPrefs(context);
                        favoritesData.put("favoriteConcerts", favorites);
                        favoritesData.saveEventually();
                    }
                }
                else
                {
                    // Runs both when no row exists and when the query failed and objects is null;
                    // a new row is created with the captured list, and addAllUnique adds each id
                    // only if it is not already present.
                    ParseObject favoritesData = new ParseObject("PremiumLounge");
                    favoritesData.put("userName", username);
                    favoritesData.put("accountType", UserHelper.INSTANCE.getAccountType());
                    favoritesData.addAllUnique("favoriteConcerts", favorites);
                    favoritesData.saveEventually();
                }

            }
        });
    }

    /**
     * Blocking counterpart of syncFavoritesInBackground: query.find runs on the calling thread, so
     * call this off the main thread. It only uploads and never changes the local list.
     */
    public static void uploadFavoritesSync(final Context context) {
        if (!DownloadCacheManager.getInstance().hasActiveConnection()) return;

        final UserHelper userHelper = UserHelper.INSTANCE;
        final String username = userHelper.getUsername();
        final List<String> favorites = getFavorites();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("PremiumLounge");
        query.whereEqualTo("userName", username);

        try {
            List<ParseObject> queryResults = query.find();
            if (queryResults != null && queryResults.size() > 0) {
                ParseObject favoritesData = queryResults.get(0);
                Date remoteUpdateDate = favoritesData.getUpdatedAt();

                // The local list is pushed only when it is not older than the remote copy; when
                // the remote copy is newer, nothing changes on either side.
                if (!isLocalFavoritesOutdated(context, remoteUpdateDate)) {
                    favoritesData.put("favoriteConcerts", favorites);
                    favoritesData.saveEventually();
                }
            }
            else
            {
                ParseObject favoritesData = new ParseObject("PremiumLounge");
                favoritesData.put("userName", username);
                favoritesData.put("accountType", userHelper.getAccountType());
                favoritesData.addAllUnique("favoriteConcerts", favorites);
                favoritesData.saveEventually();
            }
        } catch (Exception exc) {
            // A query failure is only logged, and no new row is created, unlike in the background
            // variant.
            Log.d("PremiumHelper", exc.getLocalizedMessage());
        }
    }
}
