/*
 * Collects a new topic for one conversation and hands it to the host activity. The conversation id
 * comes in as a string argument that onCreate parses. onCreateView focuses the text field, and
 * when the keyboard's Done action fires it passes the text and the id to onTopicChange. onAttach
 * checks that the host implements OnTopicChangeListener, and onDetach drops the reference.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galviren.comicchat.R;

import java.util.UUID;

public class TopicFragment extends Fragment {
    private static final String ARG_PARAM1 = "conversationId";
    /**
     * Parsed from the arguments in onCreate and sent back with every topic change.
     */
    private UUID conversationId;
    private OnTopicChangeListener mListener;

    public TopicFragment() {
        // Required empty public constructor
    }

    public static TopicFragment newInstance(UUID conversationId) {
        TopicFragment fragment = new TopicFragment();
        Bundle args = new Bundle();
        // Stored as a string and turned back into a UUID in onCreate.
        args.putString(ARG_PARAM1, conversationId.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments, conversationId stays null and is passed on to the listener as
            // null.
            conversationId = UUID.fromString(getArguments().getString(ARG_PARAM1));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_topic, container, false);

        EditText topicText = (EditText) rootView.findViewById(R.id.text_contact_email);

        topicText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only Done sends the topic, and the text goes out as typed, even when it is
                // empty; returning false leaves the rest of the Done handling to the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = textView.getText().toString();
                    onButtonPressed(text);
                }
                return false;
            }
        });

        // Focus is requested so the field is ready for typing as soon as it is shown.
        topicText.requestFocus();

        return rootView;
    }

    // call back to activity
    void onButtonPressed(String newTopic) {
        // mListener is null after onDetach, so a Done that arrives then is dropped.
        if (mListener != null) {
            mListener.onTopicChange(newTopic, conversationId);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here with a clear message.
            mListener = (OnTopicChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTopicChangeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Receives the raw topic text together with the conversation it belongs to.
     */
    public interface OnTopicChangeListener {
        void onTopicChange(String topic, UUID conversationId);
    }
}
