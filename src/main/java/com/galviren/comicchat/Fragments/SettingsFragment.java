/*
 * Shows the settings screen: username, avatar, a notifications entry, a mystery toggle and the app
 * version. onCreateView inflates the layout once, registers one shared callback for USER_UPDATED
 * and AVATARS_UPDATED under the key "Settings", and then fills the screen through refreshUser and
 * displayVersion. refreshUser binds the user views and their click handlers again on the UI thread
 * each time it runs, so each bus event redraws them. onDestroyView removes both handlers, which
 * pairs each registration with one created view.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.SettingsActivity;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.BitmapWorkerTask;

public class SettingsFragment extends Fragment {
    private OnSettingSelected mListener;
    /**
     * Kept when the view is recreated; onCreateView inflates only while it is null.
     */
    private View rootView;

    /**
     * Set by refreshUser; until then mysteryToggled does nothing.
     */
    private CheckBox cb;

    public interface OnSettingSelected {
        void onProfileSettingSelected();
        void onChangeAvatarSelected();
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    public SettingsFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSettingSelected) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSettingSelected");
        }
    }

    /**
     * Register for events we want to update UI appropriately for
     */
    private void registerForUpdateEvents() {
        // Both events use one key, so onDestroyView can remove them by name.
        PubSubBus.RegisterEventHandler(ChatEvent.USER_UPDATED, "Settings", updateCallback);
        PubSubBus.RegisterEventHandler(ChatEvent.AVATARS_UPDATED, "Settings", updateCallback);
    }

    /**
     * One callback instance serves both events, and each run redraws the screen through
     * refreshUser.
     */
    private final ChatCallback updateCallback = new ChatCallback() {
        @Override
        public void run() {
            refreshUser();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.onPageView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        }

        // Handlers are registered per onCreateView and removed in onDestroyView, so each view
        // lifetime holds one pair.
        registerForUpdateEvents();
        refreshUser();
        displayVersion();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PubSubBus.DeregisterEventHandler(ChatEvent.USER_UPDATED, "Settings");
        PubSubBus.DeregisterEventHandler(ChatEvent.AVATARS_UPDATED, "Settings");
    }

    private void refreshUser() {
        // The work is posted to the UI thread because bus callbacks call this method too; it needs
        // an attached activity, since getActivity() is dereferenced directly.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AppController ac = AppController.getInstance();

                final EditText userName = (EditText) rootView.findViewById(R.id.text_username);
                userName.setText(AppState.getUsername());
                // The listener is replaced on each refresh. On Done, a non-empty name goes to
                // AppController.updateUsername and an empty one shows a toast; returning false
                // lets the keyboard's default Done handling continue.
                userName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String text = textView.getText().toString();
                            if (!text.isEmpty()) {
                                AppController.getInstance().updateUsername(text);
                            }
                            else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
                            }
                        }
                        return false;
                    }
                });


                LinearLayout llAvatar = (LinearLayout) rootView.findViewById(R.id.ll_avatar_container);
                llAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onChangeAvatarSelected();
                    }
                });
                ImageView av = (ImageView) rootView.findViewById(R.id.avatar_icon);
                // With no avatar yet, the icon keeps the image it already has.
                ChatAvatar myAvatar = AppState.getMyAvatar();
                if (myAvatar != null) {
                    BitmapWorkerTask bwt = new BitmapWorkerTask(av);
                    bwt.execute(myAvatar.ImageData);
                }

                LinearLayout llNotify = (LinearLayout) rootView.findViewById(R.id.ll_notifications);
                llNotify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(getActivity().getApplicationContext(), SettingsActivity.class);
                        startActivity(i);
                    }
                });

                LinearLayout llMystery = (LinearLayout) rootView.findViewById(R.id.ll_mystery);
                cb = (CheckBox) llMystery.findViewById(R.id.mystery_checkBox);
                // The box shows AppController's stored flag, not its own last checked state.
                cb.setChecked(ac.mysteryEnabled());
                // Both the box and its row call mysteryToggled, so a tap on either ends in the
                // same stored state.
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mysteryToggled();
                    }
                });
                llMystery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mysteryToggled();
                    }
                });
            }
        });
    }

    /**
     * Flips the flag in AppController and reads it back into the box, so the box shows what was
     * stored: for example, stored false becomes true and the box is checked, even though tapping
     * the box itself had already toggled it.
     */
    private void mysteryToggled() {
        if (cb != null) {
            AppController ac = AppController.getInstance();
            ac.setMystery(!ac.mysteryEnabled());
            cb.setChecked(ac.mysteryEnabled());
        }
    }

    private void displayVersion() {
        try {
            // Any failure while reading the version is printed, and the version line is left as it
            // was laid out.
            String version = AppController.getInstance().getAppVersionString(getActivity());
            TextView tv = (TextView) rootView.findViewById(R.id.tv_version);
            // The line shows the version_prefix text followed directly by the version string.
            tv.setText(getText(R.string.version_prefix)+version);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
