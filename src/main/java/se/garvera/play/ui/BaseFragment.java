package se.garvera.play.ui;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import se.garvera.play.util2.Utils;

/**
 * Base of the screens shown in MainActivity's content_frame.
 */
public class BaseFragment extends Fragment {

    /**
     * Sets the host's support action bar title. The host must be an AppCompatActivity.
     */
    public void setTitle(String title) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    public void showDialog(Context context, String title, String message, View parentView) {
        Utils.showPopupAlert(context, title, message, parentView);
    }
}
