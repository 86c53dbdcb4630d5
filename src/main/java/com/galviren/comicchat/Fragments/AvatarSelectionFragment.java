/*
 * Shows the avatars from AppState's cursor in a list and turns a tapped row into a ChatAvatar for
 * the host activity, which must implement OnAvatarSelectionListener. The conversation id travels
 * as a string argument, so it is restored when the fragment is recreated; if the argument is
 * missing, the own-avatar callback is chosen. While the fragment is resumed, an AVATARS_UPDATED
 * handler registered under TAG queries a fresh cursor and swaps it into the adapter on the UI
 * thread. onPause removes that handler.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galviren.comicchat.Adapters.AvatarCursorAdapter;
import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ComixDatabase;

import java.util.UUID;

/**
 * Lists every stored avatar. A tap picks my own avatar, or, when a conversation id was given, my
 * avatar in that conversation. The host closes the picker.
 */
public class AvatarSelectionFragment extends Fragment {
    public static final String TAG = "AvatarSelectionFragment";
    /**
     * Left out of the bundle when no conversation is given, and onCreate reads that absence back
     * as null.
     */
    private static final String ARG_CONVERSATION = "conversationId";

    private OnAvatarSelectionListener mListener;
    private UUID conversationId;
    private AvatarCursorAdapter adapter;

    /**
     * @param conversationId the conversation whose avatar is chosen, or null for my own avatar
     */
    public static AvatarSelectionFragment newInstance(UUID conversationId) {
        AvatarSelectionFragment fragment = new AvatarSelectionFragment();
        Bundle args = new Bundle();
        if (conversationId != null) {
            args.putString(ARG_CONVERSATION, conversationId.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    public AvatarSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString returns null for a key that was never put, which leaves conversationId null.
        String id = getArguments().getString(ARG_CONVERSATION);
        if (id != null) {
            conversationId = UUID.fromString(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_avatar_selection, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.avatar_list);
        // The adapter starts with the current avatar rows; later cursors reach it through
        // changeCursor.
        adapter = new AvatarCursorAdapter(getActivity(), AppState.getAvatarsCursor(), 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the cursor positioned at the tapped row. The tap is ignored if no
                // avatar can be built from it, or if the fragment has already been detached.
                ChatAvatar avatar = ComixDatabase.populateAvatarFromCursor((Cursor) parent.getItemAtPosition(position));
                if (avatar == null || mListener == null) return;
                if (conversationId == null) {
                    mListener.OnAvatarSelection(avatar);
                } else {
                    mListener.OnConversationAvatarSelection(avatar, conversationId);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows without an image stay blank until the image arrives, so the list is reloaded then.
        PubSubBus.RegisterEventHandler(ChatEvent.AVATARS_UPDATED, TAG, new ChatCallback() {
            @Override
            public void run() {
                // The handler can run after the fragment has left its activity; getActivity is
                // null then, and the update is dropped.
                final Activity activity = getActivity();
                if (activity != null) {
                    // The cursor is queried on the event's thread, and only the swap is posted to
                    // the UI thread. changeCursor also closes the cursor it replaces.
                    final Cursor cursor = AppState.getAvatarsCursor();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.changeCursor(cursor);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, with the same event and TAG used to register it, so no
        // cursor swap reaches a paused list.
        PubSubBus.DeregisterEventHandler(ChatEvent.AVATARS_UPDATED, TAG);
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here, with a message that names the
        // activity.
        try {
            mListener = (OnAvatarSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAvatarSelectionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a late tap after detach is dropped by the null check in onItemClick.
        mListener = null;
    }

    public interface OnAvatarSelectionListener {
        public void OnAvatarSelection(ChatAvatar avatar);
        public void OnConversationAvatarSelection(ChatAvatar avatar, UUID conversationId);
    }
}
