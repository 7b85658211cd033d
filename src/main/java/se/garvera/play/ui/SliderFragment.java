/*
 * Shows one page of a welcome slider: the factory stores a page index in the fragment arguments,
 * onCreate reads it back, and onCreateView fills a title, a body text and a centre-cropped image
 * taken from the PlayConfig arrays at that index.
 */
package se.garvera.play.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import se.garvera.play.util2.PlayConfig;
import se.kh.play.R;

public class SliderFragment extends Fragment {

    int position;
    private String tag = "SliderFragment";

    /**
     * Stores position under the "val" argument key, so it survives fragment recreation; onCreate
     * reads the same key.
     */
    static SliderFragment newInstance(int position) {
        SliderFragment fragment = new SliderFragment();
        Bundle args = new Bundle();
        args.putInt("val", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the page index falls back to 1, the second entry of each array.
        position = (getArguments() != null) ? getArguments().getInt("val") : 1;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v          = inflater.inflate(R.layout.fragment_slider, container, false);
        int[] images    = PlayConfig.getSlideImages(getContext());
        String[] titles = PlayConfig.getWelcomeTitles(getContext());
        String[] texts  = PlayConfig.getWelcomeTexts(getContext());

        ImageView img   = (ImageView)v.findViewById(R.id.fragment_slider_imageView);
        TextView tv     = (TextView)v.findViewById(R.id.fragment_slider_text);
        TextView tvT    = (TextView)v.findViewById(R.id.fragment_slider_textViewTitle);

        // An index at or past the number of titles leaves the inflated layout unfilled. Texts and
        // images are read at the same index, so they need at least as many entries as titles.
        if(position < titles.length) {
            tvT.setText(titles[position]);
            tv.setText(texts[position]);
            // load the slide image into the image view
            Glide.with(getActivity()).load(images[position]).centerCrop().crossFade().into(img);
        }
        return v;
    }

}
