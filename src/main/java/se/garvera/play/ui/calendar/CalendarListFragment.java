/*
 * Lists calendar concerts in a ListView driven by a CalendarPresenter. onCreateView builds the
 * views and a fresh presenter and asks it to refresh. The presenter reports back through the
 * CalendarListView callbacks, which toggle the progress bar, the empty-state text and the adapter.
 * A broadcast receiver, registered in onStart and removed in onStop, triggers another refresh
 * whenever the concerts-updated action is sent. Tapping a row opens the detail screen for that
 * concert's object id.
 */
package se.garvera.play.ui.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.parse.ParseObject;

import java.util.List;

import se.garvera.play.config.BroadcastActions;
import se.garvera.play.config.Partner;
import se.garvera.play.model.Concert;
import se.garvera.play.util2.IconProvider;
import se.kh.play.R;

public class CalendarListFragment extends ListFragment implements CalendarListView {
    private CalendarPresenter presenter;
    private String tag = "CalendarListFragment";
    CalendarCellAdapter adapter = null;
    List<ParseObject> events = null;
    boolean hasData = false;
    private CalendarUpdateReceiver updateReceiver;
    private ProgressBar progressBar;
    private TextView emptyView;
    boolean lowMemory = false;
    protected ListView listView;

    /**
     * Creates a new receiver on each call, so an onStart after onStop replaces the previous one.
     * With no attached activity nothing is registered, but the field still holds the new receiver.
     */
    private void registerUpdateReceiver() {
        updateReceiver = new CalendarUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter(BroadcastActions.concertsUpdatedAction);
        if (getActivity() != null) {
            getActivity().registerReceiver(updateReceiver, intentFilter);
        }
    }

    private void setActionBarTitle(String title) {
        // Casts the host to AppCompatActivity, so the fragment must live in one; a missing action
        // bar is skipped.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void showLoading() {
        // The isAdded guards here and in the other callbacks make a presenter callback do nothing
        // once the fragment is detached, when getString and the views can no longer be used.
        if (isAdded()) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showCalendar() {
        if (isAdded()) {
            // A null or empty event list shows the no-calendar message. Otherwise a new adapter
            // over presenter.events replaces the old one and hasData is set. Both branches hide
            // the progress bar.
            if (this.presenter.events == null || this.presenter.events.size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(getString(R.string.no_calendar));
                progressBar.setVisibility(View.GONE);
            } else {
                adapter = new CalendarCellAdapter(getActivity().getBaseContext(), android.R.id.list, presenter.events);
                if (listView != null) {
                    listView.setAdapter(adapter);
                    Log.d(tag, "set adapter for listview in query");
                }
                hasData = true;
                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showError(String message) {
        if (isAdded()) {
            // Leaves the progress bar as it is; only the empty-state text shows the message.
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(message);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(R.id.fragment_calendar_list_textView);
        this.progressBar = (ProgressBar) view.findViewById(R.id.fragment_calendar_progressbar);
        // Tints the spinner with the theme's colorAccent, which is first resolved from the
        // attribute to a color resource.
        this.progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(),
                IconProvider.getAttrResourceId(getActivity(), R.attr.colorAccent)), PorterDuff.Mode.MULTIPLY);
        FrameLayout topImageLayout = (FrameLayout) view.findViewById(R.id.fragment_calendar_framewlayout_top_image);
        ImageView logoImageView  = (ImageView) view.findViewById(R.id.fragment_calendar_list_logo_imageview);
        // Visibility depends on which partner codes equal "khplay": a match for KSO hides the top
        // image, and a match for HKO or LAHTI hides the logo.
        if("khplay".equals(Partner.KSO.code)){
            topImageLayout.setVisibility(View.GONE);
        }
        if("khplay".equals(Partner.HKO.code) || "khplay".equals(Partner.LAHTI.code)){
            logoImageView.setVisibility(View.GONE);
        }
        // The presenter is created and refreshed on every view creation. The receiver is
        // registered in onStart, paired with the unregister in onStop.
        this.presenter = new CalendarPresenter(getActivity(), this);
        presenter.refresh();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        registerUpdateReceiver();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.lowMemory = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.menu_calendar));
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and logged so that onStop does not crash.
            if (this.updateReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(this.updateReceiver);
            }
        } catch (IllegalArgumentException e) {
            Log.d(this.tag, "onDestroy: IllegalArgumentException");
        } catch (Exception e2) {
            Log.d(this.tag, e2.getMessage());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The clicked position indexes presenter.events directly, the same list the adapter was
        // built from.
        Concert event = this.presenter.events.get(position);
        if (event != null) {
            Intent intent = new Intent(getActivity(), CalendarDetailActivity.class);
            // The detail activity receives the concert's object id under "key" and the calendar
            // menu title under "title".
            intent.putExtra("key", event.getObjectId());
            intent.putExtra("title", getString(R.string.menu_calendar));
            getActivity().startActivity(intent);
        }
    }

    private class CalendarUpdateReceiver extends BroadcastReceiver {
        private CalendarUpdateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check covers broadcasts that arrive before onCreateView has built a
            // presenter.
            if (presenter != null) {
                presenter.refresh();
            }
        }
    }
}
