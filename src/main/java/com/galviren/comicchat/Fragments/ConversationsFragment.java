/*
 * Shows a list of conversations and contacts backed by a database cursor, and passes taps to the
 * host activity through ConversationListInteractionListener. onCreate builds the adapter from
 * AppState.getConversationsCursor and subscribes to three PubSubBus events; onCreateView then
 * binds the list, its footer buttons and click handlers to that adapter. Conversation updates are
 * throttled: a refresh posts a cursor swap and starts a 2-second cooldown, updates during the
 * cooldown only set a flag, and the end of the cooldown does one more swap if the flag was set.
 * Frame updates redraw only the visible rows whose conversation matches, without swapping the
 * cursor. Column 0 of each row tells the row type: 0 for a conversation, 1 for a contact.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galviren.comicchat.Adapters.ConversationCursorAdapter;
import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ComixDatabase;

public class ConversationsFragment extends Fragment {
	public final String TAG = "ConversationsFragment";
	/**
	 * Host activity, set in onAttach; the footer buttons and row clicks call into it.
	 */
	private ConversationListInteractionListener mListener;
	/**
	 * Created in onCreate, before onCreateView attaches it to the list; the refresh paths check it
	 * for null before swapping cursors.
	 */
	private ConversationCursorAdapter conversationAdapter;
	private ListView conversation_list;

    public static ConversationsFragment newInstance() {
    	ConversationsFragment fragment = new ConversationsFragment();
    	return fragment;
    }

    public ConversationsFragment() {
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// Fails fast when the host does not implement the listener, rethrowing with the host's
        	// description in the message.
        	mListener = (ConversationListInteractionListener) activity;
        } catch(ClassCastException e) {
        	throw new ClassCastException(activity.toString()
        			+ " must implement OnConversationInteractionListener");
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	FlurryAgent.onPageView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Starts from the cursor for an empty constraint, the same query both refresh paths use,
    	// and registers a content observer on that cursor.
    	conversationAdapter = new ConversationCursorAdapter(AppController.getInstance().getApplicationContext(), AppState.getConversationsCursor(""), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    	FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// When the adapter is filtered, the typed constraint goes to the same query, so
				// search and refresh read from one source.
				return AppState.getConversationsCursor(constraint);
			}
		};
    	conversationAdapter.setFilterQueryProvider(filterQueryProvider);
    	// Handlers are registered here rather than in onCreateView, so they are in place before
    	// the list view exists.
    	registerEventHandlers();
    }
    /**
     * These two flags throttle refreshes. recentlyRefreshed is true from the moment a cursor swap
     * is posted until 2 s after it. queuedRefresh records that updates arrived in that window, and however many arrived, they
     * collapse into one swap.
     */
    private boolean recentlyRefreshed = false;
    private boolean queuedRefresh = false;
    /**
     * Runs a 2000 ms timer whose 1000 ms ticks only log. When it finishes it clears
     * recentlyRefreshed and, if an update was queued meanwhile, swaps in a fresh cursor and
     * restarts itself. Example: updates at 0 s, 0.5 s and 1.2 s give a swap at 0 s, set the queued
     * flag twice, and produce a single further swap at about 2 s, which opens a new window until
     * about 4 s.
     */
    private void startCooldown() {
    	CountDownTimer countDown = new CountDownTimer(2000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				Log.d(TAG, "Tick");
			}
			
			@Override
			public void onFinish() {
				Log.d(TAG, "countDown finished!");
				recentlyRefreshed = false;
				if (queuedRefresh){
					queuedRefresh = false;
					Log.d(TAG, "Refresh...");
					if (conversationAdapter != null){
						Log.d(TAG, "Changing Cursor...");
						// CursorAdapter.changeCursor closes the cursor it replaces, so old cursors
						// are not left open.
						conversationAdapter.changeCursor(AppState.getConversationsCursor(""));
						// Set again before the restart, so updates that arrive in the new window
						// are queued rather than swapped at once.
						recentlyRefreshed = true;
						startCooldown();
					}
				}
			}
		}.start();
    }
    private void registerEventHandlers(){
    	PubSubBus.RegisterEventHandler(ChatEvent.CONVERSATIONS_UPDATED, TAG, new ChatCallback(){
    		@Override
    		public void run(){
    			// getActivity returns null while the fragment is not attached; the null branch
    			// below handles that case.
    			final Activity activity = getActivity();
    			if (recentlyRefreshed){
    				Log.d(TAG, "Queueing Refresh...");
    				queuedRefresh = true;
    			} else {					
	    			// The query runs on the thread that fired the event; only the swap itself is
	    			// posted to the UI thread.
	    			final Cursor conversationsCursor = AppState.getConversationsCursor("");
	    			if (activity!=null)
	    			{
	    				// Set before the swap is posted, so updates that arrive before it runs are
	    				// queued too.
	    				recentlyRefreshed = true;
	    				activity.runOnUiThread(new Runnable()
	    				{
							@Override
							public void run()
							{
			    				Log.d(TAG, "Refresh...");
								if (conversationAdapter != null){
									Log.d(TAG, "Changing Cursor...");
									conversationAdapter.changeCursor(conversationsCursor);
									// The cooldown starts when the swap actually runs, so the 2 s
									// window is counted from the swap and not from the event.
									startCooldown();
								}
							}
	    				});
	    			}
	    			else {
	    				// Without an activity the cursor can never reach the adapter, so it is
	    				// closed here. recentlyRefreshed stays false, so the next update tries
	    				// again.
	    				conversationsCursor.close();
	    			}
    			}
    		}
    	});

    	//By refreshing just the conversation, we eliminate the jarring scroll behavior
    	//TODO>> Another hack... could break on any OS update
    	PubSubBus.RegisterEventHandler(ChatEvent.FRAME_UPDATED, "ConversationAdapter", new ChatCallback(){
    		@Override
    		public void run(){
    			Activity activity = getActivity();
    			// The event payload is cast to FrameResponse; a null payload skips the redraw.
    			final FrameResponse frameResponse = (FrameResponse)getData();
    			if (activity!=null && frameResponse!=null)
    			{
    				activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// Only visible positions are scanned. getChildAt(i - fv) maps a list
							// position to a child index because children start at the first
							// visible row. Example: fv = 5 and i = 7 gives child 2.
							int fv = conversation_list.getFirstVisiblePosition();
							int lv = conversation_list.getLastVisiblePosition();
							for (int i = fv; i <= lv; i++)
							{
								Object item = conversation_list.getItemAtPosition(i);
								// A null item, such as the footer added without data, stops the
								// scan.
								if (item==null)
									break;
								// An exact class comparison, so only plain SQLiteCursor items
								// match and subclasses are skipped.
								if (item.getClass().equals(SQLiteCursor.class))
								{
									SQLiteCursor cursor = (SQLiteCursor)item;
									if (cursor.getCount()>0)
									{
										// Only conversation rows can match a frame's
										// ConversationId; contact rows fall through to default.
										switch (cursor.getInt(0)){
										case 0:
											Conversation convo = ComixDatabase.populateConversationFromCursor(cursor);
											if (convo!=null && frameResponse.ConversationId.equals(convo.UID)){
												View view = conversation_list.getChildAt(i-fv);
												// Calling getView with the existing child as
												// convertView rebinds that row in place, without
												// notifying the adapter of a change.
												conversation_list.getAdapter().getView(i, view, conversation_list);
											}
											break;
										default:
											break;
										}
									}
								}
							}
						}});
    			}
    		}
    	});
    	
    	//Tell the user once a conversation has been left
    	PubSubBus.RegisterEventHandler(ChatEvent.CONVERSATION_LEAVE_COMPLETE, "ConversationsFragment", new ChatCallback(){
    		@Override
    		public void run(){
    			final Activity activity = getActivity();
    			if (activity != null){
    				activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// Uses the application context captured before the post, so the toast
							// does not depend on the fragment at run time.
							Toast.makeText(activity.getApplicationContext(), R.string.conversation_removed, Toast.LENGTH_SHORT).show();
						}
    				});
    			}
    		}
    	});
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
		
		this.conversation_list = (ListView)rootView.findViewById(R.id.conversation_list); 
		// The footer is inflated without a parent. Each of its three entries is optional and gets
		// a click handler only if its view is found.
		LinearLayout llFooter = (LinearLayout)inflater.inflate(R.layout.list_footer_contacts, null);
		if (llFooter!=null)
		{
			View invite = llFooter.findViewById(R.id.invite_friend_ll);
			View help = llFooter.findViewById(R.id.contacts_help_ll);
			View mystery = llFooter.findViewById(R.id.mystery_chat_ll);
			if (invite!=null){
				invite.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						mListener.onInvite();						
					}
				});
			}
			if (help!=null){
				help.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mListener.onHelp();						
					}
				});
			}
			if (mystery!=null)
			{
				mystery.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						mListener.onMystery();
					}
				});
			}
			// The footer is added before setAdapter below, the order older ListView releases
			// require.
			conversation_list.addFooterView(llFooter);			
		}
		if (conversation_list != null)
		{
			conversation_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{					
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position,
						long id)
				{				
					Object o = adapter.getItemAtPosition(position);
					if (o==null)
						return;
					if (o.getClass().equals(SQLiteCursor.class))
					{
						SQLiteCursor cursor = (SQLiteCursor)o;
						// A conversation row opens the conversation. A contact row opens the
						// contact context dialog, not onContactSelected. Any other type is
						// ignored.
						switch (cursor.getInt(0))
						{
						case 0:
							mListener.onConversationSelected(ComixDatabase.populateConversationFromCursor(cursor));
							break;
						case 1:
							showContextFragment(ComixDatabase.populateContactFromCursor(cursor));
							break;
						}
					}
					
				}
			});
			conversation_list.setAdapter(conversationAdapter);
		}
		   	
    	// A long press opens the context dialog for either row type, and it returns true for any
    	// non-null item, which consumes the press.
    	conversation_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position,
					long id) {
				Object o = adapter.getItemAtPosition(position);
				if (o==null)
					return false;
				if (o.getClass().equals(SQLiteCursor.class))
				{
					SQLiteCursor cursor = (SQLiteCursor)o;
					switch (cursor.getInt(0))
					{
					case 0:
						showContextFragment(ComixDatabase.populateConversationFromCursor(cursor));
						break;
					case 1:
						showContextFragment(ComixDatabase.populateContactFromCursor(cursor));
						break;
					}
				}
				return true;
			}});
		return rootView;
	}
	
	/**
	 * The two overloads pick the dialog by argument type. Both need getActivity() to be non-null,
	 * so call them only while the fragment is attached.
	 */
	private void showContextFragment(Conversation convo)
	{
		//Show a Context Dialog
		ConversationContextDialogFragment ccdf = ConversationContextDialogFragment.newInstance(convo);
		ccdf.show(getActivity().getSupportFragmentManager(), "ConversationContextDialog");
	}
	private void showContextFragment(ChatContact contact)
	{
		ContactContextDialogFragment ccdf = ContactContextDialogFragment.newInstance(contact);
		ccdf.show(getActivity().getSupportFragmentManager(), "ContactContextDialog");		
	}	
	/**
	 * The host activity must implement this; onAttach enforces it.
	 */
	public interface ConversationListInteractionListener {
        public void onConversationSelected(Conversation conversation);
        public void onContactSelected(ChatContact contact);
		void onInvite();
		void onHelp();
		void onMystery();		
    }
}
