/*
 * Lets the user pick or type an email address and passes it to the host activity through
 * OnEmailInteractionListener. onCreateView inflates a list with an avatar header and a footer that
 * holds a text field and a send button, then initList fills the list with device account names
 * that look like email addresses. Typed text goes through the same Patterns.EMAIL_ADDRESS check as
 * the account names, while a picked account is passed straight through. mListener is set in
 * onAttach and cleared in onDetach, and each callback checks it for null.
 */
package com.galviren.comicchat.Fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galviren.comicchat.Adapters.EmailAdapter;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppState;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class EmailFragment extends Fragment {
	public final String TAG = "EmailFragment";
	private OnEmailInteractionListener mListener;
	/**
	 * Shared by the send button and the account filter, so both accept the same address forms.
	 */
	private final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	private ListView accountList;
	private TextView emailText;
	
	
	public static EmailFragment newInstance(){
		EmailFragment fragment = new EmailFragment();
		// The arguments bundle is empty; the fragment carries no parameters.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_email, container, false);
		accountList = (ListView)rootView.findViewById(R.id.list_account);
		if (accountList != null){
			//Header
			RelativeLayout listHeader = (RelativeLayout)inflater.inflate(R.layout.reusable_avatar_bubble, null, false);
			ImageView avatarImage = (ImageView)listHeader.findViewById(R.id.img_avatar);
			if (avatarImage != null)
				avatarImage.setImageResource(R.drawable.bruce);
			TextView avatarText = (TextView)listHeader.findViewById(R.id.txt_avatar);
			if (avatarText != null)
				avatarText.setText(R.string.connect_email_intro);
			//Footer
			LinearLayout listFooter = (LinearLayout)inflater.inflate(R.layout.list_footer_account, null, false);
			if (listFooter != null)
			{
				emailText = (TextView)listFooter.findViewById(R.id.text_email);
				View sendButton = listFooter.findViewById(R.id.ll_email_send);
				if (sendButton != null)
					sendButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mListener != null && emailText != null) {
								String email = emailText.getText().toString();								
								// A non-matching address shows a toast instead. The catch absorbs
								// failures such as getActivity() returning null once the fragment
								// is detached.
								if (emailPattern.matcher(email).matches()) {
									mListener.onEmailInteraction(email);				
								} else {
									try {
										Toast.makeText(getActivity().getApplicationContext(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
				// Pre-fills the field with the stored user's email unless AppState reports a new
				// user.
				if (emailText != null && !AppState.isNew())
					emailText.setText(AppState.getUser().Email);
				// Header and footer are added as non-selectable, so taps on them do not reach the
				// item click listener.
				accountList.addHeaderView(listHeader, null, false);
				accountList.addFooterView(listFooter, null, false);
			}
			// Runs only when the list view was found, since initList writes to accountList without
			// a null check.
			initList();
		}
		return rootView;
	}
	
	private void initList(){
		Activity activity = getActivity();
		if (activity != null){
			//Get account names
			ArrayList<String> emailAccounts = new ArrayList<String>();
			AccountManager am = AccountManager.get(activity.getApplicationContext());
			// getAccounts returns every account on the device, of any type; the filter below keeps
			// only the names that look like email addresses.
			Account[] accounts = am.getAccounts();
			for (Account account: accounts){
				// Removes duplicate addresses: the same address held by two account types is
				// listed only once.
				if (emailPattern.matcher(account.name).matches() && !emailAccounts.contains(account.name))
					emailAccounts.add(account.name);
			}
			EmailAdapter emailAdapter = new EmailAdapter(activity.getApplicationContext(), emailAccounts);
			accountList.setAdapter(emailAdapter);
			accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (mListener != null)
						mListener.onEmailInteraction(parent.getItemAtPosition(position).toString());
				}
			});
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnEmailInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnEmailInteractionListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	public interface OnEmailInteractionListener {		
		public void onEmailInteraction(String email);
	}
}
