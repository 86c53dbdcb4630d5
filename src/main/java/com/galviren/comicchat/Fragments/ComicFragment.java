/*
 * Shows one conversation's comic frames in a list backed by a database cursor, and lets the user
 * type and send text, pick an emote and choose attachments, handing every such action to the host
 * activity through ComicInteractionListener. onCreate parses the conversation UUID from the
 * arguments and builds the cursor adapter, onCreateView binds the views and wires their handlers,
 * and onResume/onPause add and remove the bus handlers. Bus events that concern this conversation
 * call dataChanged, which swaps the adapter's cursor on the UI thread and then holds further swaps
 * back for a 5 s cooldown, replaying one queued refresh when it ends. Tapping a frame row toggles
 * an overlay with avatar name labels, and long-pressing a message row opens a context dialog.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galviren.comicchat.Adapters.FrameCursorAdapter;
import com.galviren.comicchat.Controls.ComicTextView;
import com.galviren.comicchat.Model.ActionType;
import com.galviren.comicchat.Model.AttachOption;
import com.galviren.comicchat.Model.ChatService.ChatMessage;
import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.Model.ChatService.FrameAvatar;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.Model.ChatService.RichContent;
import com.galviren.comicchat.Model.Emote;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ComixDatabase;

import java.util.UUID;

public class ComicFragment extends Fragment {
    /**
     * Also the key under which the bus handlers are registered and removed, so register and
     * deregister calls must pass the same value.
     */
    private final String TAG = "ComicFragment";

    /**
     * Bundle key for the conversation UUID stored as a string; newInstance writes it and onCreate
     * parses it back.
     */
    private static final String ARG_PARAM1 = "conversationId";

    /**
     * Stays null when the fragment was created without arguments; the bus handlers then never
     * match an event, because equals on a payload id returns false against null.
     */
    private UUID conversationId;

    final int SHARE = 0;


    private View.OnClickListener actionClickListener;

    /**
     * Created in onCreate only when arguments exist, which is why the refresh paths and
     * onCreateView check it for null.
     */
    public FrameCursorAdapter frameAdapter;
    private EditText et;
    ListView gv;
    /**
     * The frame overlay currently open, at most one at a time; it is hidden and cleared when
     * another row is tapped or a touch scroll begins.
     */
    private View overlayView;
    private ImageButton sendButton;

    /**
     * Panel holding the emote and attach button rows; the emote button toggles it and sending a
     * message hides it.
     */
    private View action_frame;
    private ImageButton emoteButton;
    private ImageButton emoteCategoryButton;
    private ImageButton attachCategoryButton;
    private ImageButton emoNeutral;
    private ImageButton emoHappy;
    private ImageButton emoSad;
    private ImageButton emoAngry;
    private ImageButton emoSurprised;
    private ImageButton attPhoto;
    private ImageButton attVideo;
    private ImageButton attAudio;
    private LinearLayout emoteButtons;
    private LinearLayout attachButtons;

    /**
     * Set in onAttach to the host activity, which receives every send, emote and attach action.
     */
    private ComicInteractionListener mListener;

    FrameResponse selectedFrame;

    /**
     * These two flags throttle dataChanged(). recentlyRefreshed is true from the moment a cursor
     * swap is posted until the 5 s cooldown after it ends. queuedRefresh records that at least one
     * refresh was asked for during that window.
     */
    private boolean recentlyRefreshed = false, queuedRefresh = false;

    /**
     * Handlers are added on every resume and removed on every pause, so events raised while the
     * fragment is paused are not delivered to it.
     */
    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.onPageView();
        registerPubSubHandlers();
    }

    @Override
    public void onPause() {
        super.onPause();

        deregisterPubSubHandlers();
    }

    /**
     * A host that does not implement ComicInteractionListener fails here with the activity's name
     * in the message, instead of failing later at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mListener = (ComicInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ComicInteractionListener");
        }
    }

    /**
     * Each callback reads its payload with getData() and casts it to the type that event carries;
     * only events for this fragment's conversation lead to a refresh.
     */
    private void registerPubSubHandlers() {
        PubSubBus.RegisterEventHandler(ChatEvent.HIDE_KEYBOARD, TAG, new ChatCallback() {
            @Override
            public void run() {
                if (et != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                }
            }
        });

        PubSubBus.RegisterEventHandler(ChatEvent.CONVERSATIONS_UPDATED, TAG, new ChatCallback() {
            @Override
            public void run() {
                Log.d(TAG, "CONVERSATIONS_UPDATED Event Received");
                // The refresh runs only when the payload is a conversation with this fragment's
                // UUID and the adapter exists.
                Conversation c = (Conversation) this.getData();
                if (c != null && c.UID.equals(conversationId) && frameAdapter != null) {
                    dataChanged();
                }
            }
        });

        PubSubBus.RegisterEventHandler(ChatEvent.MESSAGE_ACK, TAG, new ChatCallback() {
            @Override
            public void run() {
                Log.d(TAG, "MESSAGE_ACK Event Received");
                ChatMessage cm = (ChatMessage) this.getData();
                // An acknowledged message is matched to this fragment by its ConversationUID
                // rather than its own id.
                if (cm != null && cm.ConversationUID.equals(conversationId) && frameAdapter != null) {
                    dataChanged();
                }
            }
        });

        PubSubBus.RegisterEventHandler(ChatEvent.FRAME_UPDATED, TAG, new ChatCallback() {

            @Override
            public void run() {
                Log.w(TAG, "FRAME_UPDATED - event received");
                FrameResponse frameResponse = (FrameResponse) this.getData();
                // Unlike the other handlers, this one also stops when the fragment is no longer
                // attached to an activity.
                if (frameResponse == null || frameAdapter == null || !frameResponse.ConversationId.equals(conversationId))
                    return;

                Activity a = getActivity();
                if (a == null) return;

                dataChanged();

                // The rating prompt is asked for only after a frame update, when the user has not
                // rated and the controller allows a prompt; any exception is printed and
                // swallowed, so the refresh above is unaffected.
                try {

                    AppController ac = AppController.getInstance();
                    if (!ac.hasRated() && ac.canPromptRate() && mListener != null) {
                        mListener.showRate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Removes the four handlers added in registerPubSubHandlers, keyed by the same event and TAG.
     */
    private void deregisterPubSubHandlers() {
        PubSubBus.DeregisterEventHandler(ChatEvent.HIDE_KEYBOARD, TAG);
        PubSubBus.DeregisterEventHandler(ChatEvent.CONVERSATIONS_UPDATED, TAG);
        PubSubBus.DeregisterEventHandler(ChatEvent.MESSAGE_ACK, TAG);
        PubSubBus.DeregisterEventHandler(ChatEvent.FRAME_UPDATED, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // newInstance sets arguments only for a non-null id, so with no id this block is skipped
        // and no adapter is created.
        if (getArguments() != null) {
            conversationId = UUID.fromString(getArguments().getString(ARG_PARAM1));
            AppState.refreshPendingMessages(conversationId);

            // The adapter uses the application context rather than the activity, and the flag
            // makes it register a content observer on the cursor it is given.
            frameAdapter = new FrameCursorAdapter(AppController.getInstance().getApplicationContext(), AppState.getFramesCursor(conversationId), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);



        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_comic, container, false);

        action_frame = rootView.findViewById(R.id.action_frame);
        gv = (ListView) rootView.findViewById(R.id.frame_grid_list);
        emoteButtons = (LinearLayout) rootView.findViewById(R.id.horiz_emote_list_view);
        attachButtons = (LinearLayout) rootView.findViewById(R.id.horiz_attach_list_view);

        // Without an adapter the list is left empty and no initial scroll position is set.
        if (frameAdapter != null) {
            gv.setAdapter(frameAdapter);

            // Scroll to the last unread frame

            int index = AppState.getLastUnreadFrameIndex(conversationId);

            gv.setSelection(index);
        }
        // One listener shared by the eight action buttons, dispatching on the view id; it has to
        // exist before registerEventHandlers assigns it to those buttons.
        actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {

                    case R.id.img_button_emote_neutral:
                        mListener.onEmoteSelection(Emote.NEUTRAL);
                        break;

                    case R.id.img_button_emote_happy:
                        mListener.onEmoteSelection(Emote.HAPPY);
                        break;

                    case R.id.img_button_emote_sad:
                        mListener.onEmoteSelection(Emote.SAD);
                        break;

                    case R.id.img_button_emote_angry:
                        mListener.onEmoteSelection(Emote.ANGRY);
                        break;

                    case R.id.img_button_emote_surprised:
                        mListener.onEmoteSelection(Emote.SURPRISED);
                        break;

                    // The tag is a Boolean once showThumb or clearThumb has run; only its type is
                    // checked, not its value, so after either call a reset with a null option
                    // always goes out before the photo request.
                    case R.id.img_button_attach_photo: {
                        Object img = attPhoto.getTag();
                        if (img != null && img.getClass() == Boolean.class)
                            mListener.onAttachSelection(null,false);

                        mListener.onAttachSelection(AttachOption.PHOTO, true);
                    }
                    break;

                    case R.id.img_button_attach_video: {
                        Object img = attPhoto.getTag();
                        if (img != null && img.getClass().equals(Boolean.class))
                            mListener.onAttachSelection(null,false);

                        mListener.onAttachSelection(AttachOption.PHOTO, false);
                    }
                    break;

                    // Audio is requested with fromGallery set to false.
                    case R.id.img_button_attach_audio:
                        mListener.onAttachSelection(AttachOption.AUDIO, false);
                        break;
                }
            }
        };


        et = (EditText) rootView.findViewById(R.id.comicEditText);
        // Applies the app's typeface to the input field.
        AppController.getInstance().setTypeface(et);


        sendButton = (ImageButton) rootView.findViewById(R.id.img_button_submit);

        emoteButton = (ImageButton) rootView.findViewById(R.id.img_button_emote);
        emoteCategoryButton = (ImageButton) rootView.findViewById(R.id.img_button_emote_category);
        attachCategoryButton = (ImageButton) rootView.findViewById(R.id.img_button_attach_category);


        emoNeutral = (ImageButton) action_frame.findViewById(R.id.img_button_emote_neutral);
        emoHappy = (ImageButton) action_frame.findViewById(R.id.img_button_emote_happy);
        emoAngry = (ImageButton) action_frame.findViewById(R.id.img_button_emote_angry);
        emoSurprised = (ImageButton) action_frame.findViewById(R.id.img_button_emote_surprised);
        emoSad = (ImageButton) action_frame.findViewById(R.id.img_button_emote_sad);
        attPhoto = (ImageButton) action_frame.findViewById(R.id.img_button_attach_photo);
        attVideo = (ImageButton) action_frame.findViewById(R.id.img_button_attach_video);
        attAudio = (ImageButton) action_frame.findViewById(R.id.img_button_attach_audio);


        // Must run after every view lookup above and after actionClickListener is created, since
        // it dereferences all of them.
        registerEventHandlers();

        // The emote row is the one shown first.
        fillActionList(ActionType.EMOTE);

        return rootView;
    }

    /**
     * Synchronized because it is reached from bus callbacks and from the cooldown's onFinish, and
     * the two flags must be tested and set together. Example: a call at 0 s posts a swap; calls at
     * 1 s and 3 s only set queuedRefresh; 5 s after the swap runs, onFinish replays one refresh,
     * so three requests yield two swaps.
     */
    public synchronized void dataChanged() {
        if (recentlyRefreshed) {
            Log.d(TAG, "Queueing Refresh...");
            queuedRefresh = true;
            return;
        }

        Log.d(TAG, "DataChanged()");
        // Newly loaded data from SQLite
        Log.d(TAG, "Changing Cursor...");

        // The cursor is queried on the calling thread; only the swap is posted to the UI thread.
        final Cursor c = AppState.getFramesCursor(conversationId);


        // This method could be called from
        // another thread, so force it to run
        // on UI thread..
        final Activity a = getActivity();
        if (a != null) {
            // Set before the swap is posted, so calls made before it runs are queued too. If the
            // activity is missing, no cooldown starts.
            recentlyRefreshed = true;
            a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (frameAdapter != null) {
                        Log.d(TAG, "Changing Cursor...");
                        // changeCursor closes the cursor it replaces, so every older cursor is
                        // released here.
                        frameAdapter.changeCursor(c);
                        // The cooldown starts only once the swap has actually run, and it runs on
                        // the UI thread.
                        startCooldown();
                    }


                }
            });
        }
        else {
            // With no activity the new cursor is never handed to the adapter, so it is closed here
            // to release it.
            c.close();
        }

    }

    /**
     * Runs for 5000 ms with 1000 ms ticks that only log; it is created inside the UI-thread
     * runnable, so its callbacks also run on the UI thread.
     */
    private void startCooldown() {

        CountDownTimer countDown = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "Tick");
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "countDown finished!");
                recentlyRefreshed = false;

                if (queuedRefresh) {
                    queuedRefresh = false;
                    // The replay goes through dataChanged again, which sets recentlyRefreshed and
                    // starts a fresh cooldown, so any number of queued requests collapse into one
                    // swap.
                    dataChanged();
                }

            }
        };
        countDown.start();

    }

    /**
     * Posting to the list defers reading the count and moving the selection until the list's
     * already queued work has run; the count used is one past the last index.
     */
    public void scrollToBottom() {

        gv.post(new Runnable() {
            @Override
            public void run() {

                int position = frameAdapter.getCount();
                Log.d(TAG, "Scrolling to bottom at position: " + position);
                gv.setSelection(position);
            }
        });
    }

    private void registerEventHandlers() {

        // The keyboard's send action takes the same path as the send button; it returns true only
        // for that action, leaving others to default handling.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    doSendMessage();
                    handled = true;
                }
                return handled;
            }
        });
        gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // On a cursor adapter the item is the shared cursor moved to that row; column 0
                // marks the row kind, 1 for a message and 0 for a frame.
                Object o = parent.getItemAtPosition(position);

                if (o.getClass().equals(SQLiteCursor.class)) {
                    SQLiteCursor cursor = (SQLiteCursor) o;

                    if (cursor.getCount() > 0 && cursor.getInt(0) == 1) {

                        ChatMessage cm = ComixDatabase.populateMessageFromCursor(cursor);

                        if (cm != null) {
                            showMessageContextFragment(cm);
                        }
                    }

                }

                // Always consumes the long press, even for frame rows, so no item click follows
                // it.
                return true;
            }

        });
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "OnItemClick");
                // The overlay inside the tapped row; comparing it with overlayView tells whether
                // the same row was tapped again.
                RelativeLayout thisView = (RelativeLayout) view.findViewById(R.id.frame_overlay);

                if (overlayView != null && !overlayView.equals(thisView)) {
                    // Close any previous item we may have opened up
                    overlayView.setVisibility(View.GONE);
                    overlayView = null;
                }

                Object o = parent.getItemAtPosition(position);

                if (o != null && o.getClass().equals(SQLiteCursor.class)) {
                    SQLiteCursor cursor = (SQLiteCursor) o;

                    // Only frame rows (kind 0) open an overlay; message rows are handled by the
                    // long-press listener.
                    if (cursor.getInt(0) == 0) {
                        FrameResponse frame = ComixDatabase.populateFrameFromCursor(cursor);

                        if (frame != null) {

                            // Metadata is read again on every tap, so the labels reflect the
                            // latest stored avatars.
                            frame.Metadata = AppState.readFrameMetadata(frame.FrameId);

                            overlayView = thisView;

                            // With the overlay not clickable, taps on it reach the list row, so
                            // tapping the same row again closes it.
                            overlayView.setClickable(false);


                            // Toggles between VISIBLE and GONE; an overlay in any other state is
                            // left as it is, though the attachment button below is still updated.
                            switch (overlayView.getVisibility()) {
                                case View.VISIBLE:
                                    overlayView.setVisibility(View.GONE);
                                    break;

                                case View.GONE: {
                                    overlayView.setVisibility(View.VISIBLE);

                                    if (frame.Metadata != null) {
                                        // X and Y are fractions of the row size. Example: X=0.25,
                                        // Y=0.5 on an 800×600 row gives margins left 200, top 300;
                                        // a position of (0,0) or with either value above 1 is
                                        // skipped.
                                        for (FrameAvatar fa : frame.Metadata.Avatars) {
                                            // Skip avatars without a usable position
                                            if ((fa.X == 0 && fa.Y == 0) ||
                                                    fa.X > 1 || fa.Y > 1)
                                                continue;

                                            // Labels are tagged with FriendKey, and the old one is
                                            // removed first so reopening the overlay does not
                                            // stack duplicates.
                                            ComicTextView ctv = (ComicTextView) thisView.findViewWithTag(fa.FriendKey);
                                            if (ctv != null)
                                                thisView.removeView(ctv);

                                            ctv = new ComicTextView(getActivity());
                                            ctv.setTag(fa.FriendKey);
                                            ctv.setText(fa.Username);
                                            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            int left = (int) (fa.X * view.getWidth());
                                            int top = (int) (fa.Y * view.getHeight());
                                            rlp.setMargins(left, top, 0, 0);
                                            ctv.setLayoutParams(rlp);
                                            thisView.addView(ctv);
                                        }

                                    }
                                }
                                break;
                            }

                            // The attachment button's visibility is set on every tap of a frame,
                            // whichever way the overlay was toggled.
                            ImageButton ib = (ImageButton) overlayView.findViewById(R.id.button_view_attachment);
                            // Check if we need to show the button prompting the user
                            if (frame.hasReadyAttachment()) {
                                ib.setVisibility(View.VISIBLE);
                            } else {
                                ib.setVisibility(View.GONE);
                            }


                        }
                    }

                }
            }
        });

        // Lets the list take focus in touch mode.
        gv.setFocusableInTouchMode(true);
        gv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                // Only the start of a finger-driven scroll counts: it closes any open overlay and
                // marks the conversation viewed off the UI thread.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if (overlayView != null) {
                        overlayView.setVisibility(View.GONE);
                        overlayView = null;
                    }
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            Log.w(TAG, "MarkConversationViewed");
                            int changed = AppState.markConversationViewed(conversationId);
                            // The event is raised only when rows actually changed; it comes back
                            // to this fragment's CONVERSATIONS_UPDATED handler, which refreshes
                            // through the throttle.
                            if (changed > 0) {
                                // Raise an event
                                PubSubBus.RaiseEvent(ChatEvent.CONVERSATIONS_UPDATED, AppState.getConversation(conversationId));
                            }
                            return null;
                        }
                    }.execute();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The send button may be absent, in which case sending happens only through the keyboard's
        // send action.
        if (sendButton != null)
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doSendMessage();
                }
            });

        // Opening the panel first hides the soft keyboard; closing the panel leaves the keyboard
        // as it is.
        emoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (action_frame != null) {
                    switch (action_frame.getVisibility()) {
                        case View.GONE:
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(action_frame.getWindowToken(), 0);
                            action_frame.setVisibility(View.VISIBLE);
                            break;

                        case View.VISIBLE:
                            action_frame.setVisibility(View.GONE);
                            break;
                    }

                }
            }
        });
        // The two category buttons switch which button row the panel shows.
        emoteCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillActionList(ActionType.EMOTE);
            }
        });
        attachCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillActionList(ActionType.ATTACH);
            }
        });

        emoNeutral.setOnClickListener(actionClickListener);
        emoHappy.setOnClickListener(actionClickListener);
        emoSad.setOnClickListener(actionClickListener);
        emoAngry.setOnClickListener(actionClickListener);
        emoSurprised.setOnClickListener(actionClickListener);
        attAudio.setOnClickListener(actionClickListener);
        attVideo.setOnClickListener(actionClickListener);
        attPhoto.setOnClickListener(actionClickListener);
    }

    /**
     * The text is copied out before the field is cleared; the keyboard is hidden and the action
     * panel closed before the listener receives the message.
     */
    private void doSendMessage() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.Text = et.getText().toString();
        et.getText().clear();

        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getApplicationContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(et.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);


        if (action_frame != null)
            action_frame.setVisibility(View.GONE);

        mListener.onSendInteraction(chatMessage);
    }

    /**
     * Shows exactly one of the emote and attach rows; it does nothing until both rows have been
     * found in the inflated view.
     */
    private void fillActionList(ActionType type) {
        if (emoteButtons == null || attachButtons == null)
            return;

        switch (type) {

            case EMOTE:
                emoteButtons.setVisibility(View.VISIBLE);
                attachButtons.setVisibility(View.GONE);
                break;

            case ATTACH:
                emoteButtons.setVisibility(View.GONE);
                attachButtons.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * A null id leaves the arguments unset, giving a fragment with no conversation and no adapter.
     */
    public static ComicFragment newInstance(UUID cId) {
        ComicFragment fragment = new ComicFragment();
        if (cId != null) {
            Bundle args = new Bundle();
            args.putString(ARG_PARAM1, cId.toString());
            fragment.setArguments(args);
        }
        return fragment;
    }


    /**
     * Implemented by the host activity; onAttach enforces this.
     */
    public interface ComicInteractionListener {
        public void onImageSelected(RichContent attachment);

        public void onAttachSelection(AttachOption option, boolean fromGallery);

        public void onEmoteSelection(Emote emote);

        public void onSendInteraction(ChatMessage chatMessage);

        public void showRate();
    }

    /**
     * The Boolean tag records whether a thumbnail is shown: null content restores the default icon
     * with tag false, otherwise the thumbnail bytes are decoded and shown with tag true.
     */
    public void showThumb(RichContent richContent) {
        if (attPhoto != null) {
            if (richContent == null) {
                attPhoto.setTag(false);
                attPhoto.setImageResource(R.drawable.attachphoto);
            } else {
                attPhoto.setTag(true);
                attPhoto.setImageBitmap(BitmapFactory.decodeByteArray(richContent.ThumbData, 0, richContent.ThumbData.length));
            }
        }
    }

    /**
     * Same result as showThumb(null), resetting both the icon and the tag.
     */
    public void clearThumb() {
        if (attPhoto != null) {
            attPhoto.setTag(false);
            attPhoto.setImageDrawable(getResources().getDrawable(R.drawable.attachphoto));
        }
    }


    /**
     * Opens the message's context dialog keyed by its UID, using the activity's support fragment
     * manager.
     */
    private void showMessageContextFragment(ChatMessage chatMessage) {
        MessageContextFragment mcf = MessageContextFragment.newInstance(chatMessage.UID);
        mcf.show(getActivity().getSupportFragmentManager(), "MessageContextFragment");
    }

    /**
     * Shows the chosen emote's image on the emote button; before the view exists this does
     * nothing.
     */
    public void selectEmote(Emote emote) {
        if (emoteButton != null)
            emoteButton.setImageResource(emote.getImageResource());
    }
}
