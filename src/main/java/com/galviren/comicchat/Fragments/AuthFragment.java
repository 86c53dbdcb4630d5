/*
 * Shows the login choices and reports which one the user picks. Tapping the email row or the
 * Facebook row sends the matching ProviderType to the host activity through
 * OnProviderTypeSelected. The host must implement that interface: onAttach casts it and fails fast
 * otherwise, and onDetach drops the reference. Each resume logs a Flurry page view, and the
 * layout's avatar image and help text are filled in when the layout contains them.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galviren.comicchat.Adapters.EmailAdapter;
import com.galviren.comicchat.Model.EmailAccount;
import com.galviren.comicchat.Model.ProviderType;
import com.galviren.comicchat.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Lets the user pick a login provider.
 */
public class AuthFragment extends Fragment {

    private OnProviderTypeSelected mListener;
    private Button email_button;
    private Button cancel_button;
    Context _context;
    ListView list_view;
    EmailAdapter emailAdapter;
    EditText edit_text;
    private boolean isValidEmail = false;
    // Pattern for email id validation
    Pattern emailPattern = Patterns.EMAIL_ADDRESS;

    ArrayList<EmailAccount> emailAccounts = new ArrayList<EmailAccount>();

    public AuthFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface makes this cast throw, and the rethrow
            // names the activity so the missing interface is obvious.
            mListener = (OnProviderTypeSelected) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProviderTypeSelected");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this point, a click that still reached the handlers would find a null listener.
        mListener = null;
    }

    public static AuthFragment newInstance() {
        // Attaches an empty argument Bundle, so getArguments() is non-null but holds nothing.
        AuthFragment fragment = new AuthFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen from another one counts as another
        // page view.
        FlurryAgent.onPageView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View dv = inflater.inflate(R.layout.fragment_login, container, false);
        View ev = dv.findViewById(R.id.ll_email);
        ev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mListener is already set here, because the fragment lifecycle calls onAttach
                // before onCreateView.
                mListener.onProviderSelected(ProviderType.Email);
            }
        });
        View fv = dv.findViewById(R.id.ll_facebook);
        fv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the email row and differs only in the provider it reports.
                mListener.onProviderSelected(ProviderType.Facebook);
            }
        });

        ImageView avatarImage = (ImageView) dv.findViewById(R.id.img_avatar);
        // findViewById returns null when the inflated layout has no view with this id, so the
        // avatar image and text are optional per layout.
        if (avatarImage != null) {
            avatarImage.setImageResource(R.drawable.shelley);
        }
        TextView avatarText = (TextView) dv.findViewById(R.id.txt_avatar);
        if (avatarText != null) {
            avatarText.setText(R.string.connect_help);
        }
        return dv;
    }

    public interface OnProviderTypeSelected {
        public void onProviderSelected(ProviderType providerType);
    }
}
