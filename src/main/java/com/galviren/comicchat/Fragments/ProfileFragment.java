/*
 * Lets the user enter a name and step through avatars before moving on. onCreateView reads the
 * user from AppState, shows its DefaultAvatar, and wires four buttons: left and right arrows that
 * step DefaultAvatar with wrap-around, a view-all button and a next button. The next button's
 * enabled state follows the name field as it changes. Pressing next writes the edited name into
 * the same user object, saves it to AppState and sends a user update and an avatar change through
 * ChatClient before telling the activity. An AVATARS_UPDATED handler, registered in onCreate and
 * removed in onDestroy, redraws the avatar when the update concerns the user's own avatar.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.Model.ChatService.ChatUser;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.ServiceClients.ChatClient;
import com.galviren.comicchat.State.AppState;

/**
 * Fragment when viewing user profile
 */
public class ProfileFragment extends Fragment {
    public final String TAG = "ProfileFragment";

    private ImageView avatarImage;
    private TextView avatarName;
    private OnProfileInteractionListener mListener;
    private EditText userName;
    /**
     * User read from AppState in onCreateView; the arrows change its DefaultAvatar in place, and
     * next copies the name into it before passing it to AppState.updateUser.
     */
    private ChatUser _user;
    /**
     * Found in initButtons; the text watcher enables and disables it, so initButtons has to run
     * before the watcher is attached.
     */
    private View nextButton;

    public ProfileFragment() {
        // Required empty public constructor
    }

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PubSubBus.RegisterEventHandler(ChatEvent.AVATARS_UPDATED, "ProfileFragment", new ChatCallback() {
            @Override
            public void run() {
                // getData carries the avatar that changed; it is drawn only when its Id matches
                // the user's own avatar.
                final ChatAvatar updatedAvatar = (ChatAvatar) getData();
                ChatAvatar myAv = AppState.getMyAvatar();

                if (updatedAvatar != null && myAv != null && myAv.Id == updatedAvatar.Id ) {
                    // The redraw is posted to the UI thread, and it is dropped when the fragment
                    // has no activity.
                    final Activity a = getActivity();
                    if (a != null) {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fillAvatar(updatedAvatar);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Errors from deregistration are printed and swallowed, so super.onDestroy still runs.
        try {
            PubSubBus.DeregisterEventHandler(ChatEvent.AVATARS_UPDATED, "ProfileFragment");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before anything else because its DefaultAvatar and Username are used right away
        // below.
        _user = AppState.getUser();
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        avatarImage = (ImageView) rootView.findViewById(R.id.img_avatar_profile);
        avatarName = (TextView) rootView.findViewById(R.id.txt_avatar_name);
        userName = (EditText) rootView.findViewById(R.id.txt_username);

        // initButtons runs before the watcher is added, because afterTextChanged writes to
        // nextButton.
        initButtons(rootView);
        fillAvatar(AppState.getAvatar(_user.DefaultAvatar));

        if (userName != null) {
            // setText runs before the watcher is attached, so the initial name does not change
            // nextButton; the cursor is then placed at the end of the text.
            userName.setText(_user.Username);
            userName.setSelection(userName.getText().length());
            userName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // enable next button only while the username is non-empty
                    if (s.length() > 0) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
                }
            });
        }

        return rootView;
    }

    private void initButtons(View rootView) {
        View leftButton = rootView.findViewById(R.id.img_button_left);
        View rightButton = rootView.findViewById(R.id.img_button_right);
        nextButton = rootView.findViewById(R.id.ll_next);
        View viewAllButton = rootView.findViewById(R.id.view_all_button);

        if (leftButton != null) {
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeAvatar(-1);
                }
            });
        }

        if (rightButton != null) {
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeAvatar(1);
                }
            });
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the edited name into _user, stores it, and sends two separate
                    // requests (user update, then avatar set with the current DefaultAvatar)
                    // before handing control to the activity.
                    if (userName != null && _user != null) {
                        _user.Username = userName.getText().toString();
                        AppState.updateUser(_user);
                        new ChatClient().userUpdate(_user, AppState.getDevice()); // update user
                        new ChatClient().setAvatar(_user, AppState.getDevice(), _user.DefaultAvatar); // set user's new avatar

                        if (mListener != null) {
                            mListener.onNext();
                        }
                    }
                }
            });
        }

        if (viewAllButton != null) {
            viewAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.changeAvatarSelected();
                    }
                }
            });
        }
    }

    /**
     * Steps DefaultAvatar by movePosition and wraps it within 1..avatarCount. With 5 avatars, -1
     * from 1 gives 0, which becomes 5, and +1 from 5 gives 6, which becomes 1. The change is only
     * shown here; it is saved when next is pressed.
     */
    private void changeAvatar(int movePosition) {
        int avatarCount = AppState.getAvatarCount();

        _user.DefaultAvatar += movePosition;

        if (_user.DefaultAvatar < 1) {
            _user.DefaultAvatar = avatarCount;
        }
        else if (_user.DefaultAvatar > avatarCount) {
            _user.DefaultAvatar = 1;
        }
        fillAvatar(AppState.getAvatar(_user.DefaultAvatar));
    }

    /**
     * Does nothing for a null avatar or before onCreateView has found both views, so bus events
     * that arrive before the view exists are ignored.
     */
    public void fillAvatar(ChatAvatar ca) {
        if (ca != null && avatarImage != null && avatarName != null) {
            avatarImage.setImageBitmap(ca.getBitmap());
            avatarName.setText(ca.Name);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails early, with a clear message, when the host lacks the interface.
            mListener = (OnProfileInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnProfileInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so later clicks do not reach a detached activity; every listener call checks for
        // null.
        super.onDetach();
        mListener = null;
    }

    /**
     * onNext is called after the user has been saved and sent; changeAvatarSelected is sent by the
     * view-all button.
     */
    public interface OnProfileInteractionListener {
        void onNext();
        void changeAvatarSelected();
    }
}
