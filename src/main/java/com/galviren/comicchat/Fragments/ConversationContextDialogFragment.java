/*
 * Shows a list dialog of actions for one conversation. newInstance stores the conversation as JSON
 * in the arguments. onCreate rebuilds it with Gson, and onCreateDialog lists rows from
 * ConversationContextAdapter. Rows 0, 2 and 3 are passed to the host activity's listener, while
 * row 1 leaves the conversation directly through AppController using the conversation's UID.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galviren.comicchat.Adapters.ConversationContextAdapter;
import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.State.AppController;

import java.lang.reflect.Type;

/**************************************************************************************************
 **  ConversationContextDialogFragment  **  CLASS
 **************************************************************************************************/
public class ConversationContextDialogFragment extends DialogFragment {

	private static final String ARG_PARAM1 = "conversation";
	
	private Conversation _conversation;

    private OnFragmentInteractionListener mListener;

    public ConversationContextDialogFragment() {
        // Required empty public constructor
    }

    public static ConversationContextDialogFragment newInstance(Conversation conversation) {
    	ConversationContextDialogFragment fragment = new ConversationContextDialogFragment();
        // A null conversation sets no arguments, so _conversation stays null when the dialog is
        // built.
        if (conversation != null) {
            Bundle args = new Bundle();
            args.putString(ARG_PARAM1, new Gson().toJson(conversation));
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the activity reference when the fragment detaches.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	// For a non-generic class the TypeToken yields the same Type as Conversation.class, so
        	// Gson builds a plain Conversation.
        	Type listType = new TypeToken<Conversation>() {}.getType();
        	_conversation = new Gson().fromJson(getArguments().getString(ARG_PARAM1), listType);
        }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		ConversationContextAdapter cca = new ConversationContextAdapter(getActivity(), _conversation);
		
		builder.setAdapter(cca, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Indices follow the adapter's row order: 0 invite, 1 leave, 2 change topic, 3
				// change avatar. Any other index does nothing.
				switch (which) {
				case 0: // Invite contact
					mListener.inviteContact(_conversation);
					break;
				case 1: // leave conversation
					AppController appController = AppController.getInstance();
					// Leaving is handled here rather than by the activity and reads
					// _conversation.UID, so it needs a non-null conversation.
					appController.leaveConversation(_conversation.UID);
					break;
				case 2: // Change topic
					// The topic and avatar changes go to the host activity with the conversation
					// rebuilt in onCreate.
					mListener.changeTopic(_conversation);
					break;
				case 3: // Change conversation avatar
					mListener.changeConversationAvatar(_conversation);
					break;
				}
			}
		});
		
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
    	public void inviteContact(Conversation conversation);
    	public void changeTopic(Conversation conversation);
    	public void changeConversationAvatar(Conversation conversation);
    }
}
