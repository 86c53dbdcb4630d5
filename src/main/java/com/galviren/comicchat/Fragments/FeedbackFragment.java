/*
 * Decodes the Base64 screenshot from its arguments into the image view. On send, it passes the
 * screenshot, the metrics and the typed text to ChatClient, together with AppState's user and
 * device. Send, cancel and the teardown of the view all go through close, and its `closed` flag
 * lets only the first call end the Flurry timed event and raise the event. The host activity must
 * implement the empty OnFragmentInteractionListener, which is checked when the fragment attaches.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.ServiceClients.ChatClient;
import com.galviren.comicchat.State.AppState;

/**
 * The feedback form: the screenshot, a text box, send and cancel. However it closes (send,
 * cancel or Back), CLOSE_FEEDBACK is raised once, on the UI thread.
 */
public class FeedbackFragment extends Fragment {
    private static final String ARG_IMAGE = "encodedImage";
    private static final String ARG_METRICS = "metrics";

    private String encodedImage;
    private String metrics;
    /**
     * Set by the first close so that later calls do nothing; each new fragment starts open.
     */
    private boolean closed = false;

    /**
     * @param encodedImage the screenshot as Base64 JPEG
     * @param metrics      the app and device figures sent with the text
     */
    public static FeedbackFragment newInstance(String encodedImage, String metrics) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE, encodedImage);
        args.putString(ARG_METRICS, metrics);
        fragment.setArguments(args);
        return fragment;
    }

    public FeedbackFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        encodedImage = getArguments().getString(ARG_IMAGE);
        metrics = getArguments().getString(ARG_METRICS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        final EditText feedbackText = (EditText) rootView.findViewById(R.id.feedback_text);

        // With no screenshot given, the image view is left empty and the send call gets a null
        // image.
        if (encodedImage != null) {
            byte[] image = Base64.decode(encodedImage, Base64.DEFAULT);
            ((ImageView) rootView.findViewById(R.id.feedback_image)).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        }

        rootView.findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the button is tapped, and the send call is made before
                // close raises the event.
                new ChatClient().sendFeedback(AppState.getUser(), AppState.getDevice(), encodedImage, metrics, feedbackText.getText().toString());
                close();
            }
        });
        rootView.findViewById(R.id.feedback_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Covers Back and any other removal of the view; after send or cancel the flag turns this
        // into a no-op.
        close();
        super.onDestroyView();
    }

    private void close() {
        if (!closed) {
            closed = true;
            FlurryAgent.endTimedEvent("Feedback_screen");
            PubSubBus.RaiseEvent(ChatEvent.CLOSE_FEEDBACK, null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the type is checked: the interface has no methods, so no reference to the host is
        // kept.
        if (!(activity instanceof OnFragmentInteractionListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public interface OnFragmentInteractionListener {
    }
}
