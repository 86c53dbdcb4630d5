/*
 * Dialog that lists the actions for one pending chat message, identified by UUID, and reports the
 * chosen action to the host through OnMessageContextInteractionListener. The UUID is stored as a
 * string in the arguments, so it survives re-creation of the fragment, and onCreate parses it
 * back. onCreateDialog then uses it to read the pending message from AppState, once to build the
 * action adapter and again when an item is clicked.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galviren.comicchat.Adapters.PendingMessageAdapter;
import com.galviren.comicchat.Model.ChatService.ChatMessage;
import com.galviren.comicchat.Model.PendingMessageAction;
import com.galviren.comicchat.State.AppState;

import java.util.UUID;

public class MessageContextFragment extends DialogFragment {
    // the fragment initialization parameter
    private static final String ARG_PARAM1 = "chatMessageUID";

    private UUID mChatMessageUID;

    private OnMessageContextInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param chatMessageUID UUID of message to act upon
     * @return A new instance of fragment MessageContextFragment.
     */
    public static MessageContextFragment newInstance(UUID chatMessageUID) {
        MessageContextFragment fragment = new MessageContextFragment();
        Bundle args = new Bundle();
        // Stored in string form; a null UUID throws here, in toString.
        args.putString(ARG_PARAM1, chatMessageUID.toString());
        fragment.setArguments(args);
        return fragment;
    }

    public MessageContextFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The string always comes from UUID.toString in newInstance, so parsing restores the
            // same value.
            mChatMessageUID = UUID.fromString(getArguments().getString(ARG_PARAM1));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnMessageContextInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMessageContextInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	// The action list is built from the message as it stands when the dialog is created.
    	final PendingMessageAdapter pma = new PendingMessageAdapter(getActivity(), AppState.readPendingMessage(mChatMessageUID));
    	builder.setAdapter(pma, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface,
					int position) {
				// The message is read again on click, so the listener gets the stored state at
				// that moment. The clicked item is cast to PendingMessageAction.
				mListener.onMessageContextInteraction(AppState.readPendingMessage(mChatMessageUID), (PendingMessageAction)pma.getItem(position));				
			}});
    	return builder.create();    	
    }
		
    
    /**
     * The host activity must implement this; onAttach enforces it by casting.
     */
    public interface OnMessageContextInteractionListener {
        public void onMessageContextInteraction(ChatMessage chatMessage, PendingMessageAction pendingMessageAction);
    }


}
