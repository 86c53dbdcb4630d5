/*
 * Shows a conversation's participants in a ListView fed by a cursor from AppState, with a header
 * row holding the current user's name and the conversation's avatar. The conversation id arrives
 * as a string argument and is parsed in onCreate, and every participant cursor is queried with it.
 * onCreate also registers two bus handlers that re-query the cursor when avatars or conversations
 * change. Both handlers and onCreateView pass a fresh cursor to refreshParticipants, which posts
 * the header and adapter updates to the UI thread. The handlers are removed in onDestroy under the
 * key used to register them, and a tap on the header row is forwarded to the hosting activity.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galviren.comicchat.Adapters.ParticipantCursorAdapter;
import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.BitmapWorkerTask;

import java.util.UUID;

/**
 * Fragment listing the participants of a conversation, with the current user as list header
 */
public class ParticipantFragment extends Fragment {
    public String TAG = "ParticipantFragment";
    private static final String ARG_PARAM1 = "conversationId";
    private OnParticipantInteractionListener mListener;
    /**
     * Kept across onCreateView calls, so the layout and its header are inflated only once and
     * later calls reuse them.
     */
    private View rootView;
    private ParticipantCursorAdapter pAdapter;
    private UUID mConversationId;
    /**
     * Header row with the user's name and avatar; refreshParticipants looks up its views on every
     * refresh.
     */
    private View listHeader;
    /**
     * Last conversation read from AppState; its Avatar field chooses the header image, and it
     * keeps its old value when a fresh read returns null.
     */
    private Conversation mConversation;

    public interface OnParticipantInteractionListener {
        void onSelfInteraction();
    }
    public ParticipantFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting here makes a host without the interface fail at attach time with a clear
        // message, not at the first header tap.
        try {
            mListener = (OnParticipantInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnParticipantInteractionListener");
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ParticipantFragment.
     */
    public static ParticipantFragment newInstance(UUID conversationId) {
        ParticipantFragment fragment = new ParticipantFragment();
        Bundle args = new Bundle();
        // The UUID travels in its string form and onCreate parses it back with UUID.fromString.
        args.putString(ARG_PARAM1, conversationId.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the id stays null and no bus handlers are registered.
        if (getArguments() != null) {
            mConversationId = UUID.fromString(getArguments().getString(ARG_PARAM1));
            mConversation = AppState.getConversation(mConversationId);
            registerPubSubHandlers();
        }
    }

    /*
   * Pub/Sub
   */
    private void registerPubSubHandlers() {

        // Both handlers share the key "ParticipantFragment", which onDestroy uses to remove them;
        // refreshParticipants posts its own work to the UI thread, so the callbacks do not need to
        // run there.
        PubSubBus.RegisterEventHandler(ChatEvent.AVATARS_UPDATED, "ParticipantFragment", new ChatCallback() {
            @Override
            public void run() {
                refreshParticipants(AppState.getParticipantCursor(mConversationId));
            }
        });

        PubSubBus.RegisterEventHandler(ChatEvent.CONVERSATIONS_UPDATED, "ParticipantFragment", new ChatCallback() {
            @Override
            public void run() {
                refreshParticipants(AppState.getParticipantCursor(mConversationId));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.onPageView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a later onCreateView the existing root and header are reused, so the header is never
        // added to the list twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_participants, container, false);
            listHeader = inflater.inflate(R.layout.list_header_participant, null, false);
            // The header is added once, before setAdapter; older ListView versions reject
            // addHeaderView once an adapter is set.
            ((ListView) rootView.findViewById(R.id.listView)).addHeaderView(listHeader);
        }
        // A new adapter is built on each onCreateView, and refreshParticipants then swaps in a
        // second cursor; changeCursor closes the adapter's first one.
        pAdapter = new ParticipantCursorAdapter(getActivity(), AppState.getParticipantCursor(mConversationId), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        ListView lv = (ListView) rootView.findViewById(R.id.listView);
        lv.setAdapter(pAdapter);
        refreshParticipants(AppState.getParticipantCursor(mConversationId));

        // The click listener is set again on each onCreateView; a tap calls the host only while
        // mListener is set.
        LinearLayout ll = (LinearLayout) listHeader.findViewById(R.id.ll_contact_me);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onSelfInteraction();
                }
            }
        });

        return rootView;
    }

    /**
     * Takes ownership of participantsCursor: on the UI thread it goes to the adapter through
     * changeCursor, which closes the cursor it replaces, and with no activity the cursor is closed
     * here so it does not stay open.
     */
    private void refreshParticipants(final Cursor participantsCursor) {
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView tv = (TextView) listHeader.findViewById(R.id.txt_profile);

                    tv.setText(AppState.getUsername());

                    ImageView iv = (ImageView) listHeader.findViewById(R.id.img_profile);
                    // The conversation is read again, so a new avatar for it shows; a conversation
                    // that was just left keeps the last one read.
                    Conversation latest = AppState.getConversation(mConversationId);
                    if (latest != null) mConversation = latest;
                    // AppState.getAvatar looks up the avatar for the conversation's Avatar value;
                    // when none is found, the header image is left unchanged.
                    ChatAvatar myAvatar = AppState.getAvatar(mConversation.Avatar);
                    if (myAvatar != null) {
                        // The old bitmap is cleared first, so it is not shown while the task
                        // started below loads myAvatar.ImageData into iv.
                        iv.setImageBitmap(null);
                        BitmapWorkerTask bwt = new BitmapWorkerTask(iv);
                        bwt.execute(myAvatar.ImageData);
                    }

                    pAdapter.changeCursor(participantsCursor);
                }
            });
        }
        else {
            participantsCursor.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same key and events as in registerPubSubHandlers, so both handlers are removed.
        PubSubBus.DeregisterEventHandler(ChatEvent.AVATARS_UPDATED, "ParticipantFragment");
        PubSubBus.DeregisterEventHandler(ChatEvent.CONVERSATIONS_UPDATED, "ParticipantFragment");
    }
}
