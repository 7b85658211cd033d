/*
 * Shows the concert catalogue in a RecyclerView grid, with search, filtering, Cast support and
 * premium prompts. onViewCreated creates a ConcertListPresenter, and onResume asks it to fetch
 * concerts, partner concerts and categories when it has none. The presenter reports back through
 * ConcertListCallback, which rebuilds the adapter over presenter.concerts. Search, the filter
 * dialog and the search-bar menu each push one of the presenter's lists, or a search result, into
 * the adapter. A cast-state listener and a concerts-updated receiver are added in onResume and
 * removed in onPause.
 */
package se.garvera.play.ui.concert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import se.garvera.play.CastDialogFactory;
import se.garvera.play.config.AccountType;
import se.garvera.play.config.BroadcastActions;
import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.model.Concert;
import se.garvera.play.search.ConcertSearch;
import se.garvera.play.search.SearchSuggestion;
import se.garvera.play.ui.BaseFragment;
import se.garvera.play.ui.WelcomeActivity;
import se.garvera.play.ui.filter.FilterCategory;
import se.garvera.play.ui.filter.FilterDialogFragment;
import se.garvera.play.ui.player.YoutubeConcertActivity;
import se.garvera.play.ui.premium.BuyPremiumFragment;
import se.garvera.play.util2.FavoritesSync;
import se.garvera.play.util2.GenreFilter;
import se.garvera.play.util2.IconProvider;
import se.garvera.play.util2.PlayConfig;
import se.garvera.play.util2.PreferenceHelper;
import se.garvera.play.util2.UserHelper;
import se.garvera.play.util2.Utils;
import se.kh.play.R;

public class ConcertListFragment extends BaseFragment implements ConcertAdapter.OnItemClickListener, ConcertListCallback {

    /**
     * Delay passed to both the suggestion lookup and the concert filtering in ConcertSearch.
     */
    public static final long SEARCH_DELAY_MILLIS = 250;

    private String tag = "ConcertListFragment";

    private final int requestCode = 1001;

    private CastStateListener castStateListener;
    /**
     * Created once with the fragment and reused, so each onResume and onPause pair registers and
     * unregisters the same instance.
     */
    private final ConcertUpdateReceiver updateReceiver = new ConcertUpdateReceiver();
    private CastContext castContext;
    private MenuItem castMenuItem;
    private IntroductoryOverlay castOverlay;

    /**
     * The view of this fragment instance. onCreateView detaches it from its old parent before
     * inflating a replacement.
     */
    private View cachedView;

    private View mainView;

    private TextView emptyText;
    ProgressBar progressBar;

    protected RelativeLayout searchLayout;
    protected FloatingSearchView searchView;

    private RecyclerView recyclerView;
    private ConcertAdapter adapter;

    private ConcertListPresenter presenter;

    /**
     * Text of the last submitted search. onFocusCleared writes it back as the bar title, and
     * onFocus resets it to empty.
     */
    private String lastQuery = "";

    /**
     * Last item chosen in the search bar's menu. onResume reapplies it, so the same filter comes
     * back when the fragment resumes.
     */
    private MenuItem selectedMenuItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any cast state other than no devices available tries to show the Cast introduction over
        // the cast button.
        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    showCastIntroduction();
                }
            }
        };
        // Fetched once per fragment; onResume and onPause add and remove the listener on this
        // context.
        castContext = CastContext.getSharedInstance(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Logged-out users get only a login action. Logged-in users get search and filter, with
        // the filter icon tinted inactive for the default filter and active otherwise.
        if (!UserHelper.INSTANCE.isLoggedIn()) {
            inflater.inflate(R.menu.menu_login, menu);
            tintMenuIcon(menu.findItem(R.id.action_login), R.attr.drawable_login);
        } else {
            inflater.inflate(R.menu.menu_concert_list, menu);
            tintMenuIcon(menu.findItem(R.id.action_search), R.attr.drawable_search);
            MenuItem item = menu.findItem(R.id.action_filter);
            if (GenreFilter.INSTANCE.isDefaultFilter()) {
                tintMenuIcon(item, R.attr.drawable_filter_inactive);
            } else {
                tintMenuIcon(item, R.attr.drawable_filter_active);
            }
        }
        // Both menus must contain media_route_menu_item, because the cast button is wired up after
        // either inflation and its action view is cast to MediaRouteButton.
        castMenuItem = CastButtonFactory.setUpMediaRouteButton(getActivity().getApplicationContext(), menu, R.id.media_route_menu_item);
        MediaRouteButton mediaRouteButton = (MediaRouteButton) castMenuItem.getActionView();
        mediaRouteButton.setDialogFactory(new CastDialogFactory());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null) {
                parent.removeView(cachedView);
            }
        }

        // Inflation and the view lookups are wrapped so that an error is logged instead of thrown.
        // On failure the fields keep their earlier values or stay null, and the returned view may
        // be the old one or null.
        try {
            cachedView = inflater.inflate(R.layout.fragment_concert_list, container, false);
            mainView = cachedView.findViewById(R.id.fragment_concert_list_main_view);
            emptyText = (TextView) cachedView.findViewById(R.id.fragment_concert_list_textView);
            progressBar = (ProgressBar) cachedView.findViewById(R.id.fragment_concert_list_progressbar);
            searchLayout = (RelativeLayout) cachedView.findViewById(R.id.fragment_concert_list_layout_search);
            searchView = (FloatingSearchView) cachedView.findViewById(R.id.fragment_search_view_search_view);
            recyclerView = (RecyclerView) cachedView.findViewById(R.id.fragment_concert_list_recycler_view);

            setupSearchListeners();

        } catch (InflateException e) {
            Log.d(tag, "InflateExceptioin, bypass");
        } catch (Exception ex) {
            Log.d(tag, "Exceptioin " + ex.getMessage());
        }

        // Runs on every view creation; the free-tier check and the syncing flag decide whether
        // anything happens.
        checkUserTypeExpiration();

        setHasOptionsMenu(true);

        return cachedView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search action re-tints its icon before showing or hiding the search bar.
        if (id == R.id.action_search) {
            tintMenuIcon(item, R.attr.drawable_search);
            toggleSearchBar();
            return true;
        }

        // Unlike search and login, this branch has no return of its own and ends in the superclass
        // call.
        if (id == R.id.action_filter) {

            final DialogFragment newFragment = new FilterDialogFragment();

            if(isAdded() ){
                // The filter dialog answers under the "RESULT" key, and the listener is tied to
                // this fragment's lifecycle. Choosing ALL shows every concert, and any other
                // choice rebuilds and shows favorites. Both show the no-result text when the
                // adapter reports zero items, and both refresh the menu so the filter icon tint is
                // recomputed.
                getParentFragmentManager().setFragmentResultListener("RESULT", this, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult( final String requestKey, final Bundle bundle) {
                        FilterCategory filter = GenreFilter.INSTANCE.getSelectedFilter();
                        if(filter == FilterCategory.ALL) {
                            int size = adapter.updateConcerts(presenter.allConcerts);
                            emptyText.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
                            emptyText.setText(R.string.no_search_result);
                            getActivity().invalidateOptionsMenu();
                        }else {
                            filterFavorites();
                            int size = adapter.updateConcerts(presenter.favorites);
                            emptyText.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
                            emptyText.setText(R.string.no_search_result);
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                });
                newFragment.show(getParentFragmentManager(), "dialog");

            }
        }
        if (id == R.id.action_login) {
            tintMenuIcon(item, R.attr.drawable_login);
            Intent intent = new Intent(getActivity(), WelcomeActivity.class);
            intent.putExtra("SHOWING_INTRO", false);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void checkUserTypeExpiration() {

        // Free-tier builds never check premium expiry.
        if (PlayConfig.getTier() == PlayConfig.PriceTier.free) {
            return;
        }

        // The syncing flag acts as a once-per-run marker: it is set below after the first check,
        // so later calls return here.
        if (DownloadCacheManager.getInstance().isSyncing()) {
            Log.d(tag, "User type expiration has been checked");
            return;
        }

        Log.d(tag, "check user type expiration");

        UserHelper helper = UserHelper.INSTANCE;

        // Captured before checkPremiumExpiry, which may change the account type.
        int old = helper.getAccountType();

        // checkPremiumExpiry reports whether the account type changed. On a change the user is
        // told and subscribed to the "freemium" messaging topic.
        boolean changed = helper.checkPremiumExpiry(getActivity());

        // Set whether or not the type changed, so the check is not repeated.
        DownloadCacheManager.getInstance().setSyncing(true);

        if (changed) {
            if (old == AccountType.PARTNER.getLevel() || old == AccountType.YEARLY_SUBSCRIPTION.getLevel()) {
                Toast.makeText(getActivity(), getString(R.string.premium_expired), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.premium_expired), Toast.LENGTH_LONG).show();
            }
            FirebaseMessaging.getInstance().subscribeToTopic("freemium");
        }
    }

    /**
     * Rebuilds presenter.favorites as the concerts in allConcerts whose object id is in the favorite
     * ids, ignoring case. If the presenter or either list is null, it is left untouched. An
     * empty favorites list empties it.
     */
    private void filterFavorites() {

        List<String> favorites = FavoritesSync.getFavorites();

        if (presenter == null || presenter.favorites == null || favorites == null) {
            return;
        }

        // Clearing first means repeated calls never duplicate entries. The same list object is
        // reused, so references to presenter.favorites stay valid.
        presenter.favorites.clear();

        for (Concert concert : presenter.allConcerts) {
            if (Utils.containsIgnoreCase(favorites, concert.getObjectId())) {
                presenter.favorites.add(concert);
            }
        }
    }

    private class ConcertUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refetches only the main concert list; partner concerts and categories are not
            // refetched here.
            if (presenter != null) {
                presenter.fetchConcerts();
            }
        }
    }

    private void setupAdapter() {
        // Built over presenter.concerts, the list that onItemClick indexes.
        adapter = new ConcertAdapter(getActivity(), presenter.concerts);
        // Two columns on large screens, one otherwise.
        int gridSpan = Utils.isLargeScreen(getActivity()) ? 2 : 1;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), gridSpan);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
        }

        // Item clicks come back to onItemClick on this fragment.
        adapter.setListener(this);
    }

    /**
     * Restores the full list after a search is cleared or closed. Does nothing before the first
     * load has created the adapter.
     */
    private void refreshAdapter() {
        if (this.adapter != null) {
            this.adapter.updateConcerts(presenter.allConcerts);
        }
    }

    private void tintMenuIcon(MenuItem item, int attrId) {
        // Resolves the drawable for attrId and tints it with the theme's colorAccent.
        IconProvider iconProvider = new IconProvider();
        item.setIcon(iconProvider.getDrawableFromAttr(getActivity(), attrId, R.attr.colorAccent));
    }

    private void adjustEmptyTextMargin() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pushes the empty text down by a third of the screen height, for example 600 px on a 1800
        // px screen (integer division).
        params.setMargins(0, Utils.getSystemScreenHeight() / 3, 0, 0);
        emptyText.setLayoutParams(params);
    }

    private void setupSearchListeners() {
        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, final String newQuery) {

                Log.d(tag, "search <" + oldQuery + ">,<" + newQuery + ">");

                // Clearing a non-empty query drops the suggestions and restores the full list
                // instead of searching. Every other change, including empty to empty, shows
                // progress and asks ConcertSearch for suggestions from presenter.concerts, passing
                // 5 and SEARCH_DELAY_MILLIS.
                if (!oldQuery.equals("") && newQuery.equals("")) {
                    searchView.clearSuggestions();
                    refreshAdapter();
                    return;
                } else {
                    searchView.showProgress();
                }

                ConcertSearch.findSuggestions(getActivity(), newQuery, presenter.concerts, 5, SEARCH_DELAY_MILLIS, new ConcertSearch.SuggestionResultCallback() {
                    @Override
                    public void onSuggestionsFound(List<SearchSuggestion> suggestions) {
                        // The progress started above is hidden only when this callback arrives.
                        searchView.swapSuggestions(suggestions);
                        searchView.hideProgress();
                    }
                });
            }
        });

        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSearchAction(final String currentQuery) {
                // Submitting stores the query for onFocusCleared and filters
                // presenter.allConcerts, while suggestions come from presenter.concerts.
                lastQuery = currentQuery;
                searchView.showProgress();
                ConcertSearch.filterConcerts(getActivity(), currentQuery, presenter.allConcerts, 5, SEARCH_DELAY_MILLIS, new ConcertSearch.SearchResultCallback() {
                    @Override
                    public void onConcertsFiltered(List<Concert> concerts) {
                        // Both the result and the hideProgress call depend on the adapter
                        // existing, that is, on concerts having loaded.
                        if (adapter != null) {
                            adapter.updateConcerts((concerts));
                            if (concerts != null && concerts.size() > 0) {
                                emptyText.setVisibility(View.GONE);
                            } else {
                                // A null or empty result leaves the grid empty and is reported by
                                // a toast rather than by the empty-text view.
                                showNoResultToast(getString(R.string.no_search_result));
                            }
                            searchView.hideProgress();
                        }
                    }
                });
            }

            @Override
            public void onSuggestionClicked(com.arlib.floatingsearchview.suggestions.model.SearchSuggestion searchSuggestion) {
                // A tapped suggestion runs the same search with its body text and then clears the
                // search focus.
                onSearchAction(searchSuggestion.getBody());
                searchView.clearSearchFocus();
            }

        });

        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                // Focusing the bar shows the full list again and forgets the last submitted query.
                if (adapter != null) {
                    adapter.updateConcerts(presenter.allConcerts);
                }
                lastQuery = "";
                Log.d(tag, "onFocus()");
            }

            @Override
            public void onFocusCleared() {
                // Keeps the submitted query visible as the bar title after focus leaves; the title
                // is empty if nothing was submitted since the last focus.
                searchView.setSearchBarTitle(lastQuery);
                Log.d(tag, "onFocusCleared()");
            }
        });

        searchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                Log.d(tag, "onHomeClicked()");
            }
        });

        searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                selectedMenuItem = item;
                filterByMenuItem(item);
            }
        });
    }

    private void showNoResultToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    private void showCastIntroduction() {

        // Any overlay already showing is removed first, so a new cast state never stacks a second
        // one.
        if (castOverlay != null) {
            castOverlay.remove();
        }

        // No overlay is built without a visible cast button to anchor it.
        if (castMenuItem == null || !castMenuItem.isVisible()) {
            return;
        }

        // Building is posted to the current thread's message queue rather than done inline, and
        // setSingleTime asks Cast to show the overlay only once.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                castOverlay = new IntroductoryOverlay.Builder(getActivity(), castMenuItem)
                        .setTitleText("Introducing Cast")
                        .setSingleTime()
                        .setOnOverlayDismissedListener(new IntroductoryOverlay.OnOverlayDismissedListener() {
                            @Override
                            public void onOverlayDismissed() {
                                // Clearing the field on dismissal leaves the next call nothing to
                                // remove.
                                castOverlay = null;
                            }
                        })
                        .build();
                castOverlay.show();
            }
        });
    }

    @Override
    public void onPause() {
        // Removes the listener and the receiver added in onResume, keeping the two balanced.
        castContext.removeCastStateListener(castStateListener);
        getActivity().unregisterReceiver(updateReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {

        // Reapplies the last search-bar menu filter when the fragment resumes.
        if (selectedMenuItem != null) {
            filterByMenuItem(selectedMenuItem);
        }

        setActionBarTitle(getString(R.string.menu_concerts));
        castContext.addCastStateListener(castStateListener);
        getActivity().registerReceiver(updateReceiver, new IntentFilter(BroadcastActions.concertsUpdatedAction));

        // The three fetches run only while the presenter holds no concerts, so returning to a
        // loaded list does not refetch. Later updates arrive through the broadcast receiver.
        if (presenter.hasNoConcerts()) {
            presenter.fetchConcerts();
            presenter.fetchPartnerConcerts();
            presenter.fetchCategories();
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void toggleSearchBar() {
        // Hiding the bar also clears the query, hides the empty text and restores the full list;
        // showing it changes nothing else.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
            searchView.clearQuery();
            emptyText.setVisibility(View.GONE);
            refreshAdapter();
        } else {
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    private void filterByMenuItem(MenuItem item) {

        // Each choice hides the empty text first and reports an empty favorites or interviews list
        // by a toast. An item id not listed here leaves the grid unchanged.
        emptyText.setVisibility(View.GONE);

        switch (item.getItemId()) {
            case R.id.action_all:
                adapter.updateConcerts(presenter.allConcerts);
                break;
            case R.id.action_favorites:
                filterFavorites();
                adapter.updateConcerts(presenter.favorites);
                if (Utils.isNullOrEmpty(presenter.favorites)) {
                    showNoResultToast(getString(R.string.no_favorites));
                }
                break;
            case R.id.action_interviews:
                adapter.updateConcerts(presenter.interviews);
                if (Utils.isNullOrEmpty(presenter.interviews)) {
                    showNoResultToast(getString(R.string.no_interviews));
                }
                break;
        }
    }

    /**
     * Builds a focusable popup sized by the popup_width and popup_height dimensions and centred on
     * parent. OK dismisses it and, while the fragment is added, replaces content_frame with
     * BuyPremiumFragment on the back stack. Close only dismisses it. recordPremiumQuery is called
     * as soon as the popup is shown.
     */
    public void showBuyPremiumPopup(View parent) {
        final PopupWindow popupWindow;
        int popupWidth;
        int popupHeight;

        String title = getString(R.string.menu_information);
        String message = getString(R.string.premium_run_out_of_time);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_window_alert, null);
        popupWidth = getResources().getDimensionPixelOffset(R.dimen.popup_width);
        popupHeight = getResources().getDimensionPixelOffset(R.dimen.popup_height);
        popupWindow = new PopupWindow(layout, popupWidth, popupHeight, true);
        TextView titleTxt = (TextView) layout.findViewById(R.id.popup_window_alert_textview_title);
        titleTxt.setText(title);
        TextView content = (TextView) layout.findViewById(R.id.popup_window_alert_textview_content);
        content.setText(message);
        TextView ok = (TextView) layout.findViewById(R.id.popup_window_alert_textview_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                BuyPremiumFragment fragment = new BuyPremiumFragment();
                if (isAdded()) {
                    final String backStateName = "CONCERT_MENU_TAG";
                    final String fragmentTag = "BUY_PREMIUM_TAG";
                    getParentFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment, fragmentTag)
                            .addToBackStack(backStateName)
                            .commit();
                }
            }
        });
        TextView close = (TextView) layout.findViewById(R.id.popup_window_alert_textview_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

        UserHelper.INSTANCE.recordPremiumQuery(getActivity());
    }

    public void updateEmptyView() {
        // Resets the genre filter and shows every concert. The no-result text appears only when
        // nothing is listed, and the menu is invalidated so onCreateOptionsMenu re-tints the
        // filter icon.
        GenreFilter.INSTANCE.resetFilter();
        int size = adapter.updateConcerts(presenter.allConcerts);
        emptyText.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
        emptyText.setText(R.string.no_search_result);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Common finish for loaded and empty results. It hides the spinner and refreshes the grid, and
     * when UserHelper asks for it, it shows the buy-premium popup 100 ms later.
     */
    public void onDataReady() {

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // The progress bar serves only as the popup's parent view for showAtLocation.
        final View anchor = progressBar;
        if (UserHelper.INSTANCE.shouldAskForPremiumQuery(getActivity())) {
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              showBuyPremiumPopup(anchor);
                                          }
                                      }
                    , 100);
        }
    }

    @Override
    public void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConcertsLoaded() {
        if (isAdded()) {
            // runOnUiThread runs the rebuild on the main thread, whichever thread reports the
            // load. Each load replaces the adapter with a new one.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupAdapter();
                    onDataReady();
                }
            });
        }
    }

    @Override
    public void onConcertsEmpty() {
        // Unlike onConcertsLoaded, this runs on the calling thread and keeps the existing adapter.
        if (isAdded()) {
            onDataReady();
            showNoResultToast(getString(R.string.no_concerts));
            adjustEmptyTextMargin();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes presenter.concerts. Concerts with a YouTube id open the YouTube player,
        // and the others open the detail screen.
        if (presenter.concerts != null) {
            Concert concert = presenter.concerts.get(position);
            if (concert != null) {
                Intent intent;
                if (concert.hasYoutubeId()) {
                    intent = new Intent(getActivity(), YoutubeConcertActivity.class);
                } else {
                    intent = new Intent(getActivity(), ConcertDetailActivity.class);
                }

                intent.putExtra("key", concert.getObjectId());
                intent.putExtra("title", getString(R.string.menu_concerts));
                // image_url comes from preferences keyed by the concert's object id.
                intent.putExtra("image_url", PreferenceHelper.getUrlFromPreference(getActivity().getBaseContext(), concert.getObjectId()));
                getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is created here, after onCreateView, and onResume depends on it. It gets
        // the application context and the khplay flavor flag.
        presenter = new ConcertListPresenter(getActivity().getApplicationContext(), this, PlayConfig.isKhplayFlavor());
    }
}
