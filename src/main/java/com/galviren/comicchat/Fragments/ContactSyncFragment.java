/*
 * Starts a contact sync when its view is created. When the sync-completed event arrives, it either
 * finishes onboarding or reports too few contacts to the host activity. onCreate registers a
 * PubSubBus handler under TAG, and onDestroy removes it. onCreateView shows an avatar with sync
 * text and asks the listener to start the sync. The handler counts contacts with an empty filter;
 * five or more marks onboarding complete, and fewer calls noFriends with the count.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;

/**************************************************************************************************
 **  ContactSyncFragment  **  CLASS
 **************************************************************************************************/
public class ContactSyncFragment extends Fragment {
    public final String TAG = "ContactsSyncFragment";

    private OnSyncInteractionListener mListener;
    private View skipButton;

    public static ContactSyncFragment newInstance() {
        ContactSyncFragment fragment = new ContactSyncFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ContactSyncFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is keyed by TAG and lives from onCreate to onDestroy, so it can fire while
        // the fragment is detached; that is why each listener call is null-checked.
        PubSubBus.RegisterEventHandler(ChatEvent.CONTACTS_SYNC_COMPLETED, TAG, new ChatCallback() {
            @Override
            public void run() {
                int contactCount = AppState.getFilteredContactCount("");
                // Example: 4 contacts leads to noFriends(4) and onboarding stays incomplete; 5
                // contacts marks it complete and calls onboardComplete.
                if (contactCount < 5) {
                    // There are not enough friends to finish onboarding
                    if (mListener != null) mListener.noFriends(contactCount);
                } else {
                    // The completion flag is saved before the listener is notified, so it is
                    // recorded even when no activity is attached.
                    AppController.getInstance().setOnboardCompleted();
	                if (mListener != null) mListener.onboardComplete();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removes the handler registered in onCreate, so later sync-completed events no longer
        // reach this fragment.
        PubSubBus.DeregisterEventHandler(ChatEvent.CONTACTS_SYNC_COMPLETED, TAG);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_contact_sync, container, false);

        // Define help
        ImageView avatarImage = (ImageView) rootView.findViewById(R.id.img_avatar);
        if (avatarImage != null) {
            avatarImage.setImageResource(R.drawable.morrisfullhappy);
        }
        TextView avatarText = (TextView) rootView.findViewById(R.id.txt_avatar);
        if (avatarText != null) {
            avatarText.setText(R.string.connect_contacts_sync);
        }

        // The sync is requested each time the view is created, so a recreated view calls startSync
        // again.
        if (mListener != null) mListener.startSync();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSyncInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSyncInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnSyncInteractionListener {
        public void startSync();
        public void noFriends(int count);
        public void onboardComplete();
    }
}
