/*
 * Implements PlayApi on top of the Parse SDK: each method builds a ParseQuery or user operation,
 * runs it in the background and reports through a ResultCallback, with most failures turned into a
 * NetworkError. Concert, genre, playlist and calendar reads switch to the local datastore when
 * DownloadCacheManager reports no active connection or a sync state. Successful results are pinned
 * so that those offline reads have data. fetchConcerts and fetchPartnerConcerts share one
 * availability query that differs only by class name, and the two clear methods unpin whole local
 * tables. Results arrive from Parse callbacks, except for downloadFile with a null file, which
 * reports its error at once.
 */
package se.garvera.play.network.api;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.garvera.play.config.AccountType;
import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.model.Concert;
import se.garvera.play.model.Festival;
import se.garvera.play.model.Genre;
import se.garvera.play.model.Partner;
import se.garvera.play.network.callback.NetworkError;
import se.garvera.play.network.callback.ResultCallback;
import se.garvera.play.util2.Utils;

/**
 * Network operations using the Parse library.
 */
public class ParseDataSource implements PlayApi {
    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Finds every object of the given class in the local datastore and unpins them once the query
     * completes; server data is untouched. unpinAll runs synchronously inside the background
     * callback, and a failed query is silently ignored.
     */
    private void clearLocalTable(String className) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objectList, ParseException e) {
                if (e == null) {
                    try {
                        ParseObject.unpinAll(objectList);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        // Logged when the query is scheduled, before any unpin has happened.
        Log.d(tag, "Clear " + className + " in the local store");
    }

    /**
     * Fetch available Concert or Partner concerts
     * @param className Concert or PartnerConcert
     * @param callback concerts
     */
    private void fetchAvailableConcerts(
            String className,
            final ResultCallback<List<Concert>> callback) {
        // Three queries are combined with OR. All require availableFrom on or before the end of
        // today, and they differ in availableToPremium: on or after that moment, explicitly null,
        // or absent. For example, a concert available from yesterday with availableToPremium next
        // week matches the first, and one with no end date matches the second or third.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
        Date utcEndToday = Utils.getEndOfToday();
        query.whereLessThanOrEqualTo("availableFrom", utcEndToday)
                .whereGreaterThanOrEqualTo("availableToPremium", utcEndToday);
        ParseQuery<ParseObject> blankQuery = ParseQuery.getQuery(className);
        blankQuery.whereLessThanOrEqualTo("availableFrom", utcEndToday)
                .whereEqualTo("availableToPremium", null);
        ParseQuery<ParseObject> notExistQuery = ParseQuery.getQuery(className);
        notExistQuery.whereLessThanOrEqualTo("availableFrom", utcEndToday)
                .whereDoesNotExist("availableToPremium");
        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(query);
        queries.add(blankQuery);
        queries.add(notExistQuery);

        // The combined query replaces the first one, so ordering, limit and the datastore switch
        // below apply to the whole OR.
        query = ParseQuery.or(queries);
        // Sorts by position, breaking ties with the most recently updated object first, and
        // returns at most 500 rows.
        query.orderByAscending("position");
        query.addDescendingOrder("updatedAt");
        query.setLimit(500);
        // Reads the local datastore when offline or once concerts are marked synced; this method
        // only reads that flag and never sets it.
        if (!DownloadCacheManager.getInstance().hasActiveConnection()
                || DownloadCacheManager.getInstance().isConcertsSynced()) {
            query.fromLocalDatastore();
            Log.d(tag, className + " synced. Get data from local store");
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objectList, ParseException e) {
                Log.i(tag, "Fetch concerts");
                if (e == null) {
                    // An empty result is reported through onError, so callers can show that there
                    // are no concerts.
                    if (objectList != null && objectList.size() > 0) {
                        // Pins every returned object, including live events that the loop below
                        // drops.
                        ParseObject.pinAllInBackground(objectList);

                        List<Concert> concerts = new ArrayList<>();
                        for (ParseObject object : objectList) {
                            boolean isLive = object.getBoolean("isLive");
                            Date availableFrom = object.getDate("availableFrom");
                            // A live event is dropped when the start of today lies after its
                            // availableFrom. For example, one available from yesterday evening is
                            // skipped, while one available from exactly the start of today or
                            // later is kept.
                            if (isLive && Utils.getStartOfToday().after(availableFrom)) {
                                // ignore live events that started before today
                                continue;
                            }
                            concerts.add(new Concert(object));
                        }
                        // This can deliver an empty list when every object was a filtered live
                        // event, even though an empty query result goes to onError.
                        callback.onSuccess(concerts);
                    } else {
                        callback.onError(new NetworkError());
                    }
                } else {
                    e.printStackTrace();
                    // Query failures are also recorded in Crashlytics with the Parse message
                    // before the caller is told.
                    FirebaseCrashlytics.getInstance().log("Can't fetch concerts " + e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    callback.onError(new NetworkError());
                }
            }
        });
    }

    @Override
    public void fetchGenres(@NonNull final ResultCallback<List<Genre>> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Genre");
        // Genres fall back to the local datastore only when offline; with no sync flag, every
        // online call queries the server.
        if (!DownloadCacheManager.getInstance().hasActiveConnection()) {
            query.fromLocalDatastore();
            Log.d(tag, "Genre synced. Get data from local store");
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objectList, ParseException e) {
                if (e == null) {
                    Log.d(tag, "Retrieved " + objectList.size() + " genres");
                    // Pinning keeps the latest genres available for the offline branch above.
                    ParseObject.pinAllInBackground(objectList);

                    List<Genre> genres = new ArrayList<>();
                    for (ParseObject object : objectList) {
                        genres.add(new Genre(object));
                    }
                    callback.onSuccess(genres);
                } else {
                    callback.onError(new NetworkError());
                }
            }
        });
    }

    @Override
    public void updateUserAcl(final ResultCallback<Boolean> callback) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            // An ACL built from the user grants that user read and write access; public read is
            // then removed, so the user record is no longer readable by everyone.
            ParseACL acl = new ParseACL(currentUser);
            acl.setPublicReadAccess(false);
            acl.setWriteAccess(currentUser, true);
            currentUser.setACL(acl);
            currentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // Reports the save outcome as a boolean through onSuccess and never calls
                    // onError. With no current user, the callback is not called at all.
                    callback.onSuccess(e == null);
                }
            });
        }
    }

    @Override
    public void fetchPartnerByKey(String accessPartnerKey,
                                  final ResultCallback<Partner> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Partner");
        // Takes the first Partner whose key matches exactly. No match arrives as a ParseException,
        // so it lands in the error branch just like a network failure.
        query.whereEqualTo("key", accessPartnerKey);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null && object != null) {
                    // Pinning lets fetchPartnerById, which reads only the local datastore, find
                    // this partner later.
                    object.pinInBackground();
                    Partner partner = new Partner(object);
                    callback.onSuccess(partner);
                } else {
                    callback.onError(new NetworkError());
                }
            }
        });
    }

    @Override
    public void downloadFile(ParseFile file, final ResultCallback<byte[]> callback) {
        // A null file is reported synchronously, before any background work starts.
        if (file == null) {
            callback.onError(new NetworkError());
            return;
        }

        file.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                if (e == null) {
                    callback.onSuccess(data);
                } else {
                    callback.onError(new NetworkError());
                }
            }
        });
    }

    @Override
    public void fetchPartnerConcerts(ResultCallback<List<Concert>> callback) {
        fetchAvailableConcerts("PartnerConcert", callback);
    }

    @Override
    public void fetchConcert(final String objectId, boolean fromLocal, final ResultCallback<Concert> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Concert");
        // With fromLocal set, only pinned concerts can be found, and an unpinned id ends in
        // onError.
        if (fromLocal) {
            query.fromLocalDatastore();
        }
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    Concert concert = new Concert(object);
                    callback.onSuccess(concert);
                } else {
                    Log.d(tag, e.getMessage());
                    callback.onError(new NetworkError());
                }
            }
        });
    }

    @Override
    public void signUpUser(String username, String password, final Partner relatedPartner,
                           final Context context, final ResultCallback<Boolean> callback) {
        // The account is created first. The profile fields below are set only after sign-up
        // succeeds and are written by a second, separate save.
        final ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword(password);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    // Passes the Parse message on so the caller can show why sign-up failed.
                    callback.onError(new NetworkError(e.getMessage()));
                    return;
                }

                // Without a partner the user gets the normal account level. With a partner, the
                // user is linked to it by objectId and gets the partner level.
                if (relatedPartner == null) {
                    user.put("accountType", AccountType.NORMAL.getLevel());
                } else {
                    user.put("relatedPartnerID",
                            relatedPartner.getObjectId());
                    user.put("accountType",
                            AccountType.PARTNER.getLevel());
                    int trialDuration = relatedPartner.getTrialDuration();
                    Log.d(tag, "Trial duration = " + Integer.toString(trialDuration));
                    // A positive trial duration sets validTo that many days from now, for example
                    // 14 gives two weeks after sign-up. Zero or a negative value uses the
                    // partner's campaign end date instead.
                    if (trialDuration > 0) {
                        Date today = new Date();
                        Date trialDate = Utils.addDays(today, trialDuration);
                        user.put("validTo", trialDate);
                    } else {
                        Date campaignDateTo = relatedPartner.getCampaignDateTo();
                        user.put("validTo",
                                campaignDateTo);
                    }
                }

                user.put("getNewsLetter", false);
                user.put("downloadQuality", 1);
                user.put("streamQuality", 2);
                // The username is also stored as the email address.
                user.setEmail(username);
                user.put("deviceModel", Utils.getDeviceName());
                user.put("installedVersion", Utils.getAppVersionName(context));
                // Saved without a callback: onSuccess(true) reflects only the sign-up, so the
                // outcome of this second save does not reach the caller.
                user.saveInBackground();
                callback.onSuccess(true);
            }
        });
    }

    @Override
    public void fetchPartnerById(String objectId, final ResultCallback<Partner> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Partner");
        // Reads only the local datastore, so a partner is found only after it was pinned, for
        // example by fetchPartnerByKey.
        query.fromLocalDatastore();
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    Partner partner = new Partner(object);
                    callback.onSuccess(partner);
                } else {
                    callback.onError(new NetworkError());
                }
            }
        });
    }

    @Override
    public void clearLocalConcerts() {
        // Clears only the Concert table; pinned PartnerConcert objects stay.
        clearLocalTable("Concert");
    }

    @Override
    public void refreshCurrentUser() {
        try {
            // getCurrentUser returns null when nobody is logged in. The resulting exception, like
            // any other synchronous failure here, is caught below and only logged.
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    Log.d("adapter", "Fetch user");
                    // A failed refresh is logged and sent to Crashlytics; callers get no
                    // notification either way.
                    if (e != null) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("Can't fetch User " + e.getMessage());
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } catch (Exception e) {
            Log.d("adapter", "Error sync user");
        }
    }

    @Override
    public void clearLocalPlaylists() {
        clearLocalTable("Playlist");
    }

    @Override
    public void fetchConcerts(final ResultCallback<List<Concert>> callback) {
        fetchAvailableConcerts("Concert", callback);
    }

    @Override
    public void fetchPlaylists(final ResultCallback<List<Festival>> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Playlist");
        query.orderByAscending("position");
        // Playlists use the local datastore when offline or when the cache manager reports it is
        // not available.
        if (!DownloadCacheManager.getInstance().hasActiveConnection()
                || !DownloadCacheManager.getInstance().isAvailable()) {
            query.fromLocalDatastore();
            Log.d(tag, "Playlist synced. Get data from local store");
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objectList, ParseException e) {
                if (e == null) {
                    Log.d(tag, "Retrieved " + objectList.size() + " playlists");
                    // Pinned so that the local-datastore branch above has the latest playlists.
                    ParseObject.pinAllInBackground(objectList);

                    List<Festival> playlists = new ArrayList<>();
                    for (ParseObject object : objectList) {
                        playlists.add(new Festival(object));
                    }
                    callback.onSuccess(playlists);
                } else {
                    callback.onError(new NetworkError());
                }
            }
        });
    }

    @Override
    public void fetchCalendar(final ResultCallback<List<Concert>> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Concert");
        // Selects upcoming concerts only: availableFrom strictly after the current instant,
        // earliest first, at most 500.
        query.whereGreaterThan("availableFrom", new Date());
        query.orderByAscending("availableFrom");
        query.setLimit(500);
        // Once isCalendarSynced is set, later calls read from the local datastore until a new
        // messaging token clears it.
        if (!DownloadCacheManager.getInstance().hasActiveConnection()
                || DownloadCacheManager.getInstance().isCalendarSynced()) {
            query.fromLocalDatastore();
            Log.d(tag, "Calender synced. Get data from local store");
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objectList, ParseException e) {
                if (e == null) {
                    Log.d(tag, "Retrieved " + objectList.size() + " calenders");
                    // Marks the calendar synced after any successful query, including one answered
                    // from the local datastore or one returning no rows.
                    DownloadCacheManager.getInstance().setCalendarSynced(true);
                    ParseObject.pinAllInBackground(objectList);

                    List<Concert> concerts = new ArrayList<>();
                    for (ParseObject object : objectList) {
                        concerts.add(new Concert(object));
                    }
                    callback.onSuccess(concerts);
                } else {
                    callback.onError(new NetworkError());
                }
            }
        });
    }

}
