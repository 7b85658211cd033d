/*
 * Shows one slide page per welcome title in a ViewPager. Depending on the KEY_SHOWING_INTRO extra,
 * it shows either Log in and Sign up or Done alone. All three buttons share onClick, which tells
 * them apart by view id.
 */
package se.garvera.play.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import se.garvera.play.config.AppConstants;
import se.garvera.play.ui.login.LoginActivity;
import se.garvera.play.ui.login.PrivacyPolicyAgreementActivity;
import se.garvera.play.util2.PlayConfig;
import se.kh.play.R;

/**
 * The intro slides. With SHOWING_INTRO true (from Settings) it only replays them and Done closes
 * it; otherwise it is the way in, with Log in and Sign up under the slides.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each page is a SliderFragment for its position; pages away from the current one are
     * destroyed with their state saved.
     */
    private static class SlidePagerAdapter extends FragmentStatePagerAdapter {
        private final int count;

        SlidePagerAdapter(FragmentManager manager, int count) {
            // Only the page on screen is resumed; the others stop at started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.count = count;
        }

        @Override
        public Fragment getItem(int position) {
            return SliderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return count;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // The number of slides follows the number of welcome titles.
        int pages = PlayConfig.getWelcomeTitles(this).length;
        ViewPager pager = findViewById(R.id.activity_welcome_pager);
        pager.setAdapter(new SlidePagerAdapter(getSupportFragmentManager(), pages));

        boolean showingIntro = getIntent().getBooleanExtra(AppConstants.KEY_SHOWING_INTRO, false);
        View login = findViewById(R.id.activity_welcome_button_login);
        View signUp = findViewById(R.id.activity_welcome_button_signup);
        View done = findViewById(R.id.activity_welcome_button_done);
        login.setOnClickListener(this);
        signUp.setOnClickListener(this);
        done.setOnClickListener(this);
        // Exactly one mode shows at a time: Log in and Sign up together, or Done alone.
        login.setVisibility(showingIntro ? View.GONE : View.VISIBLE);
        signUp.setVisibility(showingIntro ? View.GONE : View.VISIBLE);
        done.setVisibility(showingIntro ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.activity_welcome_button_login) {
            // This screen stays underneath, so Back from log-in returns to the slides.
            startActivity(new Intent(this, LoginActivity.class));
        } else if (id == R.id.activity_welcome_button_signup) {
            // The privacy policy must be agreed to before SignUpActivity opens.
            startActivity(new Intent(this, PrivacyPolicyAgreementActivity.class));
        } else if (id == R.id.activity_welcome_button_done) {
            // Returns to the screen that started the replay.
            finish();
        }
    }
}
