package se.garvera.play.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import se.garvera.play.service.push.NotificationChannels;
import se.garvera.play.ui.calendar.CalendarListFragment;
import se.garvera.play.ui.category.PlaylistFragment;
import se.garvera.play.ui.concert.ConcertListFragment;
import se.garvera.play.ui.info.InfoFragment;
import se.garvera.play.ui.profile.SettingsFragment;
import se.garvera.play.ui.share.SocialShareSheet;
import se.kh.play.R;

/**
 * The main screen: one section at a time in content_frame, picked in the bottom row. The concert
 * list comes first.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Channels must exist before any notification is posted (API 26 and later).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationChannels(this).registerChannels();
        }

        findViewById(R.id.main_tab_concerts).setOnClickListener(this);
        findViewById(R.id.main_tab_calendar).setOnClickListener(this);
        findViewById(R.id.main_tab_playlists).setOnClickListener(this);
        findViewById(R.id.main_tab_information).setOnClickListener(this);
        findViewById(R.id.main_tab_settings).setOnClickListener(this);

        // After re-creation the fragment manager restores the shown section itself.
        if (savedInstanceState == null) {
            showSection(new ConcertListFragment(), getString(R.string.menu_concerts));
        }
    }

    /**
     * Switching section drops the pages opened inside the previous one.
     */
    private void showSection(Fragment fragment, CharSequence title) {
        FragmentManager manager = getSupportFragmentManager();
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
        // The action bar's own title: once a section's fragment has set it, the window title no longer shows.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Fragment fragment;
        if (id == R.id.main_tab_calendar) {
            fragment = new CalendarListFragment();
        } else if (id == R.id.main_tab_playlists) {
            fragment = new PlaylistFragment();
        } else if (id == R.id.main_tab_information) {
            fragment = new InfoFragment();
        } else if (id == R.id.main_tab_settings) {
            fragment = new SettingsFragment();
        } else {
            fragment = new ConcertListFragment();
        }
        showSection(fragment, ((Button) view).getText());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            SocialShareSheet sheet = SocialShareSheet.newInstance();
            sheet.show(getSupportFragmentManager(), "SOCIAL_SHARE");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
