/*
 * Lists contacts from a database cursor, optionally limited to a conversation, and reports a
 * tapped contact to the host activity. onCreate reads the optional conversation id and builds
 * ContactCursorAdapter over AppState.getContactCursor with an empty filter. It also installs a
 * filter provider that re-queries with the typed text and the same id. A CONTACTS_UPDATED handler
 * re-runs the unfiltered query and swaps the cursor on the UI thread. onCreateView adds an invite
 * footer that requests an invite frame and raises NAVIGATE_INVITE.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.flurry.android.FlurryAgent;
import com.galviren.comicchat.Adapters.ContactCursorAdapter;
import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.Model.Emote;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ComixDatabase;

import java.util.UUID;

public class ContactsFragment extends Fragment {
	private ContactCursorAdapter contactAdapter;
	private OnContactInteractionListener mListener;

	private static final String ARG_PARAM1 = "conversationId";
    private java.util.UUID conversationId;

    /**
     * No arguments are set, so conversationId stays null and every contact query is made with a
     * null id.
     */
    public static ContactsFragment newInstance() {
        ContactsFragment fragment = new ContactsFragment();
        return fragment;
    }

    public static ContactsFragment newInstance(java.util.UUID conversationId) {
        ContactsFragment fragment = new ContactsFragment();
		// A null id sets no arguments, which gives the same result as the no-argument newInstance.
		if (conversationId != null) {
        	Bundle args = new Bundle();
        	args.putString(ARG_PARAM1, conversationId.toString());
        	fragment.setArguments(args);
		}
        return fragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The id travels as a string; UUID.fromString throws IllegalArgumentException if the
            // stored text is not a valid UUID.
            conversationId = java.util.UUID.fromString(getArguments().getString(ARG_PARAM1));
        }

        // The adapter is built with the application context; FLAG_REGISTER_CONTENT_OBSERVER makes
        // it watch its cursor for content changes.
        contactAdapter = new ContactCursorAdapter(AppController.getInstance().getApplicationContext(),
        		AppState.getContactCursor("", conversationId), SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        
        FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
		    public Cursor runQuery(CharSequence constraint) {
		    	// The typed text is passed through as the filter, together with the conversationId
		    	// held by this fragment, so filtering stays within the same conversation.
		    	return AppState.getContactCursor(constraint.toString(), conversationId);
		    }
		};        
		contactAdapter.setFilterQueryProvider(filterQueryProvider);
 
		String TAG = "ContactsFragment";
		
		PubSubBus.RegisterEventHandler(ChatEvent.CONTACTS_UPDATED, TAG, new ChatCallback() {
			@Override
			public void run() {
				Activity activity = getActivity();
				// getActivity is null when the fragment is not attached; the update is then
				// skipped and the list keeps its previous cursor.
				if (activity != null) {
					// The query runs on the thread that raised the event, and only the cursor swap
					// is posted to the UI thread; final lets the Runnable capture the cursor.
					final Cursor cursor = AppState.getContactCursor("", conversationId);
					
		        	activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (contactAdapter != null)
								contactAdapter.changeCursor(cursor);
						}
					});
				}
			}});
	}

    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.onPageView();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        
        // Capture ListView item click
        ListView lv = (ListView) rootView.findViewById(R.id.list_view_contacts);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            	// On selecting a single ListView item
                SQLiteCursor cursor = (SQLiteCursor)adapterView.getItemAtPosition(position);
                // The row's cursor is turned into a ChatContact. mListener is used without a null
                // check, so an attached activity is required.
                mListener.onContactInteraction(ComixDatabase.populateContactFromCursor(cursor), conversationId);
             }
        });

        //footer
        View footerView = inflater.inflate(R.layout.list_footer_contacts, null, false);
        final LinearLayout llInvite = (LinearLayout) footerView.findViewById(R.id.invite_friend_ll);
        llInvite.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				AppController appController = AppController.getInstance();
				// Requests an invite frame with the default invite text and a neutral emote, then
				// raises NAVIGATE_INVITE with no payload.
				appController.requestInviteFrame(getResources().getString(R.string.invite_default_text), Emote.NEUTRAL);
				    
				PubSubBus.RaiseEvent(ChatEvent.NAVIGATE_INVITE, null);
			}
        	
        });
        // The footer is added before setAdapter, which older ListView versions require.
        lv.addFooterView(footerView);

        // Assign adapter to ListView
        lv.setAdapter(contactAdapter);

            return rootView;
        }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnContactInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactInteractionListener");
        }
    }

    public interface OnContactInteractionListener {
        public void onContactInteraction(ChatContact contact, java.util.UUID conversationId);
    }
}
