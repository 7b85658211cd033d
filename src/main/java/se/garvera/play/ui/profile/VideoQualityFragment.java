/*
 * Shows a ChoiceButton for streaming quality, preselected from the STREAMING_QUALITY preference,
 * and applies each selection to AppState right away. The preference and AppState both store the
 * selected index plus one. The preference is written back only in onDestroy.
 */
package se.garvera.play.ui.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import se.garvera.play.component.ChoiceButton;
import se.garvera.play.ui.BaseFragment;
import se.garvera.play.util2.AppState;
import se.garvera.play.util2.PreferenceHelper;
import se.kh.play.R;

public class VideoQualityFragment extends BaseFragment implements ChoiceButton.OnSelectIndexListener {

    private final int noSelection = -1;

    ChoiceButton choiceButton;

    public VideoQualityFragment() {
    }

    /**
     * Maps the stored preference to a one-based quality. A missing value (-1) or anything outside
     * 0..1 gives 2, while 0 or 1 gives 1. For example, a stored 2 returns 2, which selects index
     * 1.
     */
    private int getSavedQualityIndex(){
        int q = PreferenceHelper.getIntFromPreference(getActivity(), "STREAMING_QUALITY", -1);

        if (q > 1 || q < 0){
            return 2;
        }

        return 1;
    }


    @Override
    public void onIndexSelected(int index, ChoiceButton v) {
        Log.d("mediaQuality", Integer.toString(index));
        // The index is read back from choiceButton rather than taken from the argument, and one is
        // added to match the stored one-based value.
        AppState.getInstance().setStreamingQuality(choiceButton.getSelectedIndex() + 1);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_media_quality, container, false);

        choiceButton = (ChoiceButton) v.findViewById(R.id.choice_download);

        int quality = getSavedQualityIndex();
        int quality_index = quality - 1;
        choiceButton.setSelectedIndex(quality_index);

        choiceButton.setOnSelectIndexListener(this);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.settings_video_quality));
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A change is persisted only when the fragment is destroyed; AppState was already updated
        // in onIndexSelected.
        PreferenceHelper.saveIntInPreference(getActivity(),
                                          "STREAMING_QUALITY",
                choiceButton.getSelectedIndex() + 1);
    }


    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.settings_video_quality));

    }


}
