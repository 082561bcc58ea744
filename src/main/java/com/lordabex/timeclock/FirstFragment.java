package com.lordabex.timeclock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One slide of the start screen: a picture, a title, a subtitle and a line of text.
 */
public class FirstFragment extends Fragment {
    private static final String ARG_DRAWABLE = "drawable";
    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subtitle";
    private static final String ARG_TEXT = "text";

    /**
     * The values go in the arguments, so the pager can recreate the slide after a configuration
     * change.
     */
    public static FirstFragment newInstance(int drawable, String title, String subtitle, String text) {
        FirstFragment fragment = new FirstFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE, drawable);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first, container, false);
        Bundle args = getArguments();
        ((ImageView) view.findViewById(R.id.slide_image)).setImageResource(args.getInt(ARG_DRAWABLE));
        ((TextView) view.findViewById(R.id.slide_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.slide_subtitle)).setText(args.getString(ARG_SUBTITLE));
        ((TextView) view.findViewById(R.id.slide_text)).setText(args.getString(ARG_TEXT));
        return view;
    }
}
