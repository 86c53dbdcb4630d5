/*
 * Screen for users with few contacts. It offers Facebook connect, invite, help and finish actions,
 * passed to the host through OnLowContactInteractionListener. The contact count arrives in the
 * arguments bundle from newInstance, is read in onCreate, and chooses the avatar message in
 * onCreateView. The action views are kept in fields so that onResume can hide the Facebook entry
 * once AppState reports a Facebook provider, for example after the user links it and comes back.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.Model.ProviderType;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppState;

public class LowContactFragment extends Fragment {
	public final String TAG = "lowContactFragment";
	// the fragment initialization parameter
	private static final String ARG_PARAM1 = "contactCount";
	
	/**
	 * Stays 0 when there are no arguments, which selects the no-friends message.
	 */
	private int mContactCount;
	private OnLowContactInteractionListener mListener;
	/**
	 * Set in onCreateView; onResume and addButtonClickHandlers read them and null-check each one.
	 */
	private View facebookConnect, tellFriend, contactsHelp, finish;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param contactCount Number of contacts the user has.
	 * @return A new instance of fragment LowContactFragment.
	 */
	public static LowContactFragment newInstance(int contactCount) {
		LowContactFragment fragment = new LowContactFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PARAM1, contactCount);
		fragment.setArguments(args);
		return fragment;
	}
	
	public LowContactFragment() {
		// Required empty public constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mContactCount = getArguments().getInt(ARG_PARAM1);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.w(TAG, "OnResume");
		 // Checked again on resume because Facebook may be linked while the screen is in the
		 // background, and addButtonClickHandlers checks only at view creation.
		 if (AppState.hasProviderType(ProviderType.Facebook)) {
			 if (facebookConnect != null)
			 	facebookConnect.setVisibility(View.GONE);			 
		 }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_low_contact,
				container, false);
		TextView avatarText = (TextView)rootView.findViewById(R.id.txt_avatar);
		if (avatarText != null)
			if (mContactCount < 2) {
				avatarText.setText(R.string.connect_no_friends);
			} else {
				avatarText.setText(R.string.connect_low_friends);
			}
		ImageView avatarImage = (ImageView)rootView.findViewById(R.id.img_avatar);
		 //REFACTOR Come up with something better...
		if (avatarImage != null)
			avatarImage.setImageResource(R.drawable.morrisfullsurp);
		facebookConnect = rootView.findViewById(R.id.ll_facebook);
		tellFriend = rootView.findViewById(R.id.ll_invite);
		contactsHelp = rootView.findViewById(R.id.ll_help);
		finish = rootView.findViewById(R.id.button_finish);
		 
		addButtonClickHandlers();
		
		return rootView;
	}
	
	/**
	 * The Facebook entry is either hidden or given a click handler, never both. The other three
	 * get handlers whenever their views exist.
	 */
	private void addButtonClickHandlers() {
		//Hide the Facebook option once Facebook is linked
		if (AppState.hasProviderType(ProviderType.Facebook)) {
			if (facebookConnect != null) {
				facebookConnect.setVisibility(View.GONE);
			}
		} else {
			if (facebookConnect != null)
				facebookConnect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// mListener is null after onDetach, so a click that comes later is
						// dropped.
						if (mListener != null)
							mListener.onFacebook();
					}
				});
		}
		if (tellFriend != null)
			tellFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onInvite();
					}
				}
			});
		if (contactsHelp != null)
			contactsHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onHelpSelected();
					}
				}
			});
		if (finish != null)
			finish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.onFinishSelected();
				}
			});
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnLowContactInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
			                             + " must implement OnLowContactInteractionListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	public interface OnLowContactInteractionListener {
		public void onFacebook();
		public void onInvite();
		public void onHelpSelected();
		public void onFinishSelected();
	}
	
}
