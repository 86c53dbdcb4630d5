/*
 * Shows a list dialog of actions for one chat contact and passes the chosen row to the hosting
 * activity. newInstance stores the contact as a JSON string in the argument bundle. onCreate
 * rebuilds it into _contact, and onCreateDialog lists rows from ContactContextAdapter. Tapping row
 * 0, 1 or 2 calls the matching listener method with that contact. The listener is the activity
 * itself, cast in onAttach and cleared in onDetach.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.gson.Gson;
import com.galviren.comicchat.Adapters.ContactContextAdapter;
import com.galviren.comicchat.Model.ChatService.ChatContact;

/**************************************************************************************************
 **  ContactContextDialogFragment  **  CLASS
 **************************************************************************************************/
public class ContactContextDialogFragment extends DialogFragment {

    public final String TAG = "ContactContextDialog";
    private static final String ARG_PARAM1 = "contact";

	private ChatContact _contact;

    private OnFragmentInteractionListener mListener;

    public static ContactContextDialogFragment newInstance(ChatContact contact) {
        ContactContextDialogFragment fragment = new ContactContextDialogFragment();
        // With a null contact no arguments are set, so onCreate leaves _contact null, and both the
        // adapter and any listener call receive null.
        if (contact != null) {
            Bundle args = new Bundle();
            // Storing the contact as JSON lets it go into a Bundle and be rebuilt when the
            // fragment is recreated; the rebuilt object is a new instance, not the caller's.
            args.putString(ARG_PARAM1, new Gson().toJson(contact));
            fragment.setArguments(args);
        }
        return fragment;
    }

    public ContactContextDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Fails as soon as the fragment attaches if the host activity does not implement the
            // interface, rather than later when a row is tapped.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, taps are ignored because the click handler checks for a null listener.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _contact = new Gson().fromJson(getArguments().getString(ARG_PARAM1), ChatContact.class);
        }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		ContactContextAdapter cca = new ContactContextAdapter(getActivity(), _contact);
		
		builder.setAdapter(cca, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
                if (mListener != null) {
                    // Positions follow the adapter's row order: 0 starts a new conversation, 1
                    // hides or shows, 2 blocks. Any other index does nothing.
                    switch (which) {
                        case 0:
                            mListener.onNewConversation(_contact);
                            return;

                        case 1:
                            mListener.onHideShow(_contact);
                            return;

                        case 2:
                            mListener.onBlock(_contact);
                            return;
                    }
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
        public void onNewConversation(ChatContact contact);
        public void onHideShow(ChatContact contact);
        public void onBlock(ChatContact contact);
    }
}
