/*
 * Inflates the overlay and shows the optional message. When the fragment is timed, it posts a
 * one-shot timeout on the main looper each time it resumes. onPause removes the pending timeout,
 * so time spent paused does not count and each resume restarts the full minute. The runnable calls
 * the host's onProgressComplete only while the fragment is attached; the host must implement
 * OnProgressCompleteListener.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galviren.comicchat.R;

/**
 * A full-screen overlay with a spinner that takes the touches while the app waits. A timed
 * overlay gives up after a while and tells the host through onProgressComplete.
 */
public class ProgressFragment extends Fragment {
    public static final String TAG = "ProgressFragment";
    private static final String ARG_TIMED = "timed";
    private static final String ARG_MESSAGE = "messageRes";
    /**
     * One minute, counted from the latest onResume.
     */
    private static final long TIMEOUT_MS = 60000;

    private OnProgressCompleteListener mListener;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so that removeCallbacks in onPause finds exactly what onResume posted.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // mListener is null after detach, so a run that comes late does nothing.
            if (mListener != null) mListener.onProgressComplete();
        }
    };

    /**
     * @param timed      whether the overlay gives up after a while
     * @param messageRes a string shown under the spinner, or 0 for none
     */
    public static ProgressFragment newInstance(boolean timed, int messageRes) {
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_TIMED, timed);
        args.putInt(ARG_MESSAGE, messageRes);
        fragment.setArguments(args);
        return fragment;
    }

    public ProgressFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_progress, container, false);
        int messageRes = getArguments().getInt(ARG_MESSAGE);
        TextView message = (TextView) rootView.findViewById(R.id.progress_text);
        // 0 means no message, and the text view is set to GONE so it takes no space under the
        // spinner.
        if (messageRes != 0) {
            message.setText(messageRes);
        } else {
            message.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getArguments().getBoolean(ARG_TIMED)) handler.postDelayed(timeout, TIMEOUT_MS);
    }

    @Override
    public void onPause() {
        // Removing the timeout on pause keeps it from firing while the overlay is not shown. It
        // also means each resume has only one timeout pending.
        handler.removeCallbacks(timeout);
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnProgressCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProgressCompleteListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnProgressCompleteListener {
        public void onProgressComplete();
    }
}
