/*
 * Shows the email-verification waiting screen. onCreateView fills in the avatar picture, the
 * "email sent" text and the user's email. A minute after the first resume, doTransition swaps in a
 * "still waiting" picture and text, recolours the email and shows a resend button. The start time
 * is a static field, so it carries over to every instance of the fragment for the life of the
 * process. Tapping resend calls the controller's resendVerify and locks the button behind a
 * one-minute countdown on its label. doTransition relies on the views that onCreateView stored,
 * which the fragment lifecycle creates before onResume.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;

import java.util.Timer;
import java.util.TimerTask;

public class VerifyFragment extends Fragment {

    private static final long ONE_SECOND = 1000;
    private static final long ONE_MINUTE_IN_MILLISECONDS = 60 * ONE_SECOND;

    private ImageView avatarImage;
    private TextView avatarText;

    private TextView emailText;

    private String resendText;
    private View resendButton;

    /**
     * Shared by all instances and kept for the process lifetime. Zero means no resume has happened
     * yet, so the first resume of any instance starts the minute and later instances do not
     * restart it.
     */
    private static long timestamp = 0;

    /** The one-minute wait of the current resume; cancelled when the page pauses. */
    private Timer timer;

    public VerifyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();

        if (timestamp == 0)
            timestamp = System.currentTimeMillis();

        // If a minute has passed since the first resume, switch at once. Otherwise the timer
        // waits a full minute from this resume, not the remainder: resuming 40 s after the start
        // switches at 100 s.
        if (timestamp + ONE_MINUTE_IN_MILLISECONDS < System.currentTimeMillis()) {
            doTransition();
        } else {
            timer = new Timer();
            // The task runs on the Timer's own thread, so the view changes are posted to the UI
            // thread. If the fragment is no longer attached, getActivity returns null and the
            // transition is skipped for this run.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doTransition();
                            }
                        });
                    }
                }
            }, ONE_MINUTE_IN_MILLISECONDS);
        }

        // Records a Flurry page view on every resume, including those that switch at once.
        FlurryAgent.onPageView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling keeps a pending transition from firing while the page is paused; the next
        // resume schedules a new one. The field is null until the first timer has been scheduled.
        if (timer != null) timer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager adds it to the container
        // itself.
        View v = inflater.inflate(R.layout.fragment_verify, container, false);

        emailText = (TextView)v.findViewById(R.id.text_email);

        avatarImage = (ImageView)v.findViewById(R.id.img_avatar);
        if (avatarImage != null) {
            avatarImage.setImageResource(R.drawable.poke);
        }

        avatarText = (TextView)v.findViewById(R.id.txt_avatar);
        if (avatarText != null) {
            avatarText.setText(R.string.connect_email_sent);
        }

        resendButton = v.findViewById(R.id.ll_email);

        // The label is read once here so that onTick can build "label (n)" and onFinish can
        // restore the plain label later.
        resendText = getString(R.string.connect_verify_resend);

        if (emailText != null)
            emailText.setText(AppState.getUser().Email);

        return v;
    }

    /**
     * Can run more than once; each run sets the same images, texts and colour again and replaces
     * the click listener.
     */
    private void doTransition() {

        if (avatarImage != null) {
            avatarImage.setImageResource(R.drawable.morrisfullsurp);
        }

        if (avatarText != null) {
            avatarText.setText(R.string.connect_verify_still_waiting);
        }

        if (emailText != null) {

            emailText.setTextColor(getResources().getColor(R.color.textColorAttention));
        }

        if (resendButton != null) {
            final TextView buttonText = (TextView)resendButton.findViewById(R.id.button_text);
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled first so repeated taps during the countdown cannot resend again.
                    // onFinish enables it again only when the fragment still has an activity and
                    // the label view exists.
                    resendButton.setEnabled(false);
                    AppController.getInstance().resendVerify();
                    // Runs a minute with one-second ticks. The label shows whole seconds left: 42500
                    // ms shows "(42)".
                    CountDownTimer countDownTimer = new CountDownTimer(ONE_MINUTE_IN_MILLISECONDS, ONE_SECOND) {
                        @Override
                        public void onTick(final long millisUntilFinished) {
                            final Activity activity = getActivity();
                            if (buttonText != null && activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        buttonText.setText(resendText + " (" + millisUntilFinished / ONE_SECOND + ")");
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFinish() {
                            final Activity activity = getActivity();
                            if (buttonText != null && activity != null) {
                                buttonText.setText(resendText);
                                resendButton.setEnabled(true);
                            }
                        }
                    };
                    countDownTimer.start();
                }
            });
        }
    }
}
