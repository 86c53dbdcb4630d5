/*
 * Shows the contacts help screen, with an invite button, an optional Facebook connect button and a
 * fixed avatar with help text, and passes button taps to the host activity. The Facebook section
 * is hidden once AppState reports a Facebook provider; otherwise its button is wired to
 * onFacebook. onResume repeats that check, so a login completed elsewhere hides the section when
 * the user returns. onResume also hides the action bar, and onPause shows it again. The listener
 * is the activity, set in onAttach and cleared in onDetach.
 */
package com.galviren.comicchat.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.Model.ProviderType;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;

/**************************************************************************************************
 **  ContactHelpFragment  **  CLASS
 **************************************************************************************************/
public class ContactHelpFragment extends Fragment {
    public final String TAG = "ContactHelpFragment";

    private OnFragmentInteractionListener mListener;
    private View facebookSection;
    private View facebookButton;

    public static ContactHelpFragment newInstance() {
        ContactHelpFragment fragment = new ContactHelpFragment();
        // An empty Bundle is attached, so getArguments returns non-null even though no values are
        // stored.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ContactHelpFragment() {
        // Required empty public constructor
    }

    @SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_contact_help, container, false);

        // The logo is hidden once onboarding is complete. The result is used without a null check,
        // so the layout must contain img_logo.
        View v = rootView.findViewById(R.id.img_logo);
        if (AppController.getInstance().isOnboardCompleted()) {
            v.setVisibility(View.GONE);
        }

        // Kept in a field so onResume can re-evaluate the section after the view exists.
        facebookSection = rootView.findViewById(R.id.facebook_section);
        if (facebookSection != null) {
            if (AppState.hasProviderType(ProviderType.Facebook) == false) {
                facebookButton = facebookSection.findViewById(R.id.ll_facebook);
                if (facebookButton != null) {
                    facebookButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener is null after onDetach, so a tap at that point does
                            // nothing.
                            if (mListener != null) {
                                mListener.onFacebook();
                            }
                        }
                    });
                }
            } else {
            	facebookSection.setVisibility(View.GONE);
			}
        }

        View inviteButton = rootView.findViewById(R.id.ll_invite);
        if (inviteButton != null) {
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onInvite();
                    }
                }
            });
        }

        // Define help
        ImageView avatarImage = (ImageView) rootView.findViewById(R.id.img_avatar);
        if (avatarImage != null) {
            // The avatar image and its help text are fixed for this screen; either view may be
            // absent from the layout and is then skipped.
            avatarImage.setImageResource(R.drawable.redy);
        }
        TextView avatarText = (TextView) rootView.findViewById(R.id.txt_avatar);
        if (avatarText != null) {
            avatarText.setText(R.string.contacts_help_full_text_1);
        }

        return rootView;
    }

    @Override
	public void onResume() {
		super.onResume();
		Log.w(TAG, "OnResume");

		// Refresh login data
		if (facebookSection != null) {
			// Re-checked on every resume. If a Facebook provider was added while the screen was
			// away, the section is hidden now. If there is still none, the button gets a fresh
			// listener equivalent to the one set in onCreateView.
			if (AppState.hasProviderType(ProviderType.Facebook) == false) {
				facebookButton = facebookSection.findViewById(R.id.ll_facebook);
				if (facebookButton != null) {
					facebookButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mListener != null) {
								mListener.onFacebook();
							}
						}
					});
				}
			} else {
				facebookSection.setVisibility(View.GONE);
			}
		}

		// The cast assumes the host is an ActionBarActivity and throws ClassCastException for any
		// other host; the null check only covers a fragment with no activity.
		ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
		if (actionBarActivity != null) {
			ActionBar actionBar = actionBarActivity.getSupportActionBar();
			if (actionBar != null) {
				// The action bar stays hidden only while this screen is resumed.
				actionBar.hide();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
		if (actionBarActivity != null) {
			ActionBar actionBar = actionBarActivity.getSupportActionBar();
			if (actionBar != null) {
				// Shows again the action bar hidden in onResume, so screens shown after this one
				// have it.
				actionBar.show();
			}
		}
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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onInvite();
        public void onFacebook();
    }
}
