/*
 * Collects an email address for a new contact. When the user presses the keyboard's Done action,
 * the text is checked against the platform email pattern. If it matches, it goes to the host
 * activity and the field is cleared; if not, a short toast reports it as invalid. The host
 * activity must implement OnEmailEntryComplete: onAttach enforces this and onDetach releases it.
 * Delivery goes through onEmailComplete, so nothing is sent while the fragment is detached.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galviren.comicchat.R;

import java.util.regex.Pattern;

public class AddContactFragment extends Fragment {

    private OnEmailEntryComplete mListener;
    private final Pattern emailPattern = Patterns.EMAIL_ADDRESS;

    public AddContactFragment() {
    }

    public static AddContactFragment newInstance() {
        AddContactFragment fragment = new AddContactFragment();
        // An empty Bundle is attached so getArguments() returns non-null, although it carries no
        // values.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View dv = inflater.inflate(R.layout.fragment_add_contact, container, false);


        final EditText txtEmail = (EditText) dv.findViewById(R.id.text_contact_email);
        txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // only react to the done key
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String email = textView.getText().toString();
                    boolean isValid = emailPattern.matcher(email).matches();
                    //validate email
                    if (isValid) {
                        onEmailComplete(email);
                        // The field is cleared only after a valid hand-off, so an invalid entry
                        // stays in place for the user to correct.
                        textView.setText("");
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false leaves the action unconsumed, so the editor's default Done
                // handling still runs.
                return false;
            }
        });
        txtEmail.requestFocus();
        return dv;
    }

    /**
     * The null check turns this into a no-op once onDetach has cleared the listener.
     */
    void onEmailComplete(String email) {
        if (mListener != null) {
            mListener.onEmailEntryComplete(email);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails at attach time if the activity lacks the interface, and the rethrown
            // exception names the activity.
            mListener = (OnEmailEntryComplete) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEmailEntryComplete");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the detached activity.
        mListener = null;
    }

    public interface OnEmailEntryComplete {
        public void onEmailEntryComplete(String email);
    }
}
