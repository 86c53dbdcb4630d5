/*
 * Hosts one comic-style conversation. It finds the conversation from the launch intent: in memory,
 * as a JSON extra, or from the database once state loading finishes. It then builds a two-page
 * ViewPager (comic frames, then participants) and an action bar showing the topic. Callbacks from
 * the pager and overlay fragments for sending, emotes, attachments, avatars, topics, contacts,
 * message retry and rating all land here and are passed on to the AppController singleton and
 * AppState. Feedback, attachment and share bus handlers are registered in onResume and removed in
 * onPause, while camera, gallery and share results return through onActivityResult keyed by three
 * private request codes.
 */
package com.galviren.comicchat;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.galviren.comicchat.Adapters.ComicPagerAdapter;
import com.galviren.comicchat.Controls.ComicTextView;
import com.galviren.comicchat.Fragments.AvatarSelectionFragment;
import com.galviren.comicchat.Fragments.ComicFragment;
import com.galviren.comicchat.Fragments.ContactsFragment;
import com.galviren.comicchat.Fragments.FeedbackFragment;
import com.galviren.comicchat.Fragments.MessageContextFragment;
import com.galviren.comicchat.Fragments.ParticipantFragment;
import com.galviren.comicchat.Fragments.RateFragment;
import com.galviren.comicchat.Fragments.TopicFragment;
import com.galviren.comicchat.Model.AttachOption;
import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.Model.ChatService.ChatMessage;
import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.Model.ChatService.RichContent;
import com.galviren.comicchat.Model.Emote;
import com.galviren.comicchat.Model.PendingMessageAction;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ChatExceptionHandler;
import com.galviren.comicchat.State.ComixDatabase;
import com.galviren.comicchat.State.ScreenCapture;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Implements every fragment listener so the pager pages and the overlays added to page_container
 * report to one place. The fields below hold the current conversation, the pending attachment and
 * each overlay fragment, so an overlay can be shown once and removed later.
 */
public class ComicActivity extends ActionBarActivity
        implements AvatarSelectionFragment.OnAvatarSelectionListener,
        FeedbackFragment.OnFragmentInteractionListener,
        ContactsFragment.OnContactInteractionListener,
        ComicFragment.ComicInteractionListener,
        TopicFragment.OnTopicChangeListener,
        MessageContextFragment.OnMessageContextInteractionListener,
        ParticipantFragment.OnParticipantInteractionListener,
        RateFragment.OnRateDialogInteraction {

    /**
     * Used both as the log tag and as the subscriber key for LOAD_STATE_COMPLETE. The other bus
     * handlers are keyed by getLocalClassName() instead, so each group must be deregistered with
     * its own key.
     */
    private String TAG = "ComicActivity";
    private String CONTENT_TAG = "content://";
    private ViewPager vp;
    private Conversation conversation;
    private UUID conversationId;
    private ComicFragment comicFragment;
    /**
     * Attachment chosen from the camera or gallery but not yet sent; onSendInteraction attaches it
     * to the next message and then clears it.
     */
    private RichContent richContent;
    private AdView adView;
    private AvatarSelectionFragment avatarFragment;
    private ContactsFragment contactsFragment;
    private FeedbackFragment feedbackFragment;
    private TopicFragment topicFragment;
    private RateFragment rateFragment;
    /**
     * Set only when a new camera photo is requested. onActivityResult reads imgUri to load the
     * captured photo, or to delete the reserved MediaStore row when capture is cancelled.
     */
    private ContentValues cv;
    private Uri imgUri;
    /**
     * Set by handleIntents when the conversation is not in memory. onCreate then skips
     * finishPageInit, and the LOAD_STATE_COMPLETE handler runs it instead.
     */
    private boolean awaitLoadState = false;
    private MenuItem avatarMenuItem;
    /**
     * True while the feedback overlay is open; onOptionsItemSelected handles only home while it is
     * set, and the CLOSE_FEEDBACK handler clears it.
     */
    private Boolean ignoreAppBarButtons = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with FlurryAgent.onEndSession in onStop.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_app_id));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad view is looked up in onCreate and may be absent from the layout, hence the null
        // checks here and in onPause and onResume.
        if ( adView != null )
            adView.destroy();
        // Still registered when the screen closes before the state has loaded.
        PubSubBus.DeregisterEventHandler(ChatEvent.LOAD_STATE_COMPLETE, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo);

        // Replaces the process-wide handler for uncaught exceptions on every thread, not just for
        // this screen.
        Thread.setDefaultUncaughtExceptionHandler(new ChatExceptionHandler(this));

        // Must run before finishPageInit because it sets conversation and awaitLoadState;
        // finishPageInit reads conversation.getTopic() and needs a non-null conversation.
        handleIntents(getIntent());

        adView = (AdView) this.findViewById(R.id.convAdView);
        // Requests from the listed test devices are served test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("83DB70C75B5D969D694C3820AD790622")
                .addTestDevice("0E27AD8B53A85F4BED58B544075C6CD9")
                .addTestDevice("83A3ACC95B5004FD9E50E8A537FDA438")
                .build();
        if (adView != null)
            adView.loadAd(adRequest);

        //Keeps the keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // When the conversation was not found, page construction is left to the
        // LOAD_STATE_COMPLETE handler registered in handleIntents.
        if ( !awaitLoadState )
            finishPageInit();
    }

    /**
     * Subscribes four bus handlers keyed by getLocalClassName(). Called from onResume and undone
     * by deregisterEventHandlers in onPause. Payloads are cast from getData(), so the raiser must
     * pass a FrameResponse for VIEW_ATTACHMENT and SHARE_FRAME and a Boolean for SHOW_FEEDBACK.
     */
    private void registerEventHandlers() {


        PubSubBus.RegisterEventHandler(ChatEvent.CLOSE_FEEDBACK,
                getLocalClassName(),
                new ChatCallback() {
                    @Override
                    public void run() {
                        if (feedbackFragment != null) {
                            // Removes the overlay and then pops the back-stack entry added under
                            // the same name in SHOW_FEEDBACK, together with anything above it, so
                            // back does not return to a removed overlay.
                            getSupportFragmentManager().beginTransaction()
                                    .remove(feedbackFragment)
                                    .commit();
                            getSupportFragmentManager().popBackStack("FeedbackFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            ignoreAppBarButtons = false;
                        }
                    }
                });

        PubSubBus.RegisterEventHandler(ChatEvent.VIEW_ATTACHMENT, getLocalClassName(),
                new ChatCallback() {
                    @Override
                    public void run() {
                        navigateToMedia( (FrameResponse)this.getData());
                    }
                });

        PubSubBus.RegisterEventHandler(ChatEvent.SHARE_FRAME, getLocalClassName(),
                new ChatCallback() {
                    @Override
                    public void run() {
                        shareFrame( (FrameResponse)this.getData());
                    }
                });

        // Captured for ScreenCapture, because inside the callback this refers to the ChatCallback.
        final ComicActivity  activity = this;
        PubSubBus.RegisterEventHandler(ChatEvent.SHOW_FEEDBACK, getLocalClassName(),
                new ChatCallback() {
                    @Override
                    public void run() {

                        // A false payload only re-enables the app bar. A true one screenshots the
                        // current screen, compresses it to JPEG at quality 100, Base64-encodes it
                        // and hands it, together with the controller's metrics, to a new feedback
                        // overlay.
                        ignoreAppBarButtons = (Boolean)this.getData();
                        if ( ignoreAppBarButtons ) {
                            ScreenCapture pic = new ScreenCapture(activity);
                            Bitmap waterMarkScreen = pic.ScreenShot(false);
                            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                            waterMarkScreen.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                            String encodedImage = Base64.encodeToString(outStream.toByteArray(), Base64.DEFAULT);
                            try {
                                outStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            AppController ac = AppController.getInstance();
                            String metrics = ac.getMetrics();

                            feedbackFragment = FeedbackFragment.newInstance(encodedImage, metrics);

                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.page_container, feedbackFragment)
                                    .addToBackStack("FeedbackFragment")
                                    .commit();

                            // The true flag starts a timed Flurry event.
                            FlurryAgent.logEvent("Feedback_screen", true);
                        }
                    }
                });
    }

    /**
     * Keys must match those used in registerEventHandlers. LOAD_STATE_COMPLETE is not touched here
     * because it is keyed by TAG and removed by its own handler or in onDestroy.
     */
    private void deregisterEventHandlers() {
        PubSubBus.DeregisterEventHandler(ChatEvent.SHOW_FEEDBACK, getLocalClassName() );
        PubSubBus.DeregisterEventHandler(ChatEvent.CLOSE_FEEDBACK, getLocalClassName() );

        PubSubBus.DeregisterEventHandler(ChatEvent.VIEW_ATTACHMENT, getLocalClassName() );

        PubSubBus.DeregisterEventHandler(ChatEvent.SHARE_FRAME, getLocalClassName() );
    }

    /**
     * Takes the user to the full screen media activity
     * @param frameResponse
     */
    private void navigateToMedia(FrameResponse frameResponse) {
        Intent i = new Intent(this, MediaActivity.class);
        // Only the frame id is passed to MediaActivity.
        i.putExtra("FrameId", frameResponse.FrameId);
        startActivity(i);
    }

    /**
     * Request code that onActivityResult checks to record that the user has shared.
     */
    private final int SHARE_FRAME_RESULT_CODE = 997;

    /**
     * Shows the share dialog for the image frame
     * @param frameResponse
     */
    void shareFrame(FrameResponse frameResponse) {
        // Watermarks the frame's mutable bitmap, saves it into the MediaStore to get a content
        // URI, and offers that URI to apps that accept an image through ACTION_SEND. Any failure,
        // including Uri.parse throwing when insertImage returns null, is only printed.
        try {
            if ( frameResponse != null ) {
                Bitmap shareBitmap = AppController.getInstance().waterMark(frameResponse.getMutableBitmap(), R.drawable.frame_watermark);
                String uri = MediaStore.Images.Media.insertImage(getContentResolver(), shareBitmap, frameResponse.getFileName(), frameResponse.getFileDescription());
                Uri path = Uri.parse(uri);
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, path);
                startActivityForResult(intent, SHARE_FRAME_RESULT_CODE);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the pager and the action bar title and requires a non-null conversation. It runs
     * either from onCreate or, after state loads, from the LOAD_STATE_COMPLETE callback.
     */
    private void finishPageInit() {
        vp = (ViewPager) findViewById(R.id.pager);
        ComicPagerAdapter cpAdapter = new ComicPagerAdapter(this, getSupportFragmentManager(), getFragments());
        vp.setAdapter(cpAdapter);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // A ComicTextView replaces the default title, centred on one line and ellipsized at the
        // end; onTopicChange rebuilds it the same way.
        ComicTextView ctv = new ComicTextView(this);
        ctv.setGravity(Gravity.CENTER);
        ctv.setMaxLines(1);
        ctv.setEllipsize(TextUtils.TruncateAt.END);
        ctv.setText(conversation.getTopic());
        getSupportActionBar().setCustomView(ctv);

        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Raises HIDE_KEYBOARD each time a swipe or programmatic page move comes to rest.
                if ( state == ViewPager.SCROLL_STATE_IDLE ) {
                    PubSubBus.RaiseEvent(ChatEvent.HIDE_KEYBOARD, null);
                }
            }
        });
    }

    /**
     * Page 0 is the comic frames and page 1 the participants; moveToFragment(1) and onBackPressed
     * rely on this order. comicFragment is kept for later calls from the send, emote and
     * attachment callbacks.
     */
    private ArrayList<Fragment> getFragments() {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        comicFragment = ComicFragment.newInstance(conversation.UID);

        fragments.add(comicFragment);

        fragments.add(ParticipantFragment.newInstance(conversation.UID));
        return fragments;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.comic, menu);

        // The menu may be built before a deferred conversation has loaded, in which case the
        // avatar icon is not set here.
        if ( menu != null && conversation != null ) {
            avatarMenuItem = menu.findItem(R.id.app_bar_avatar);
            ChatAvatar ca = AppState.getAvatar(conversation.Avatar);
            setAvatarMenuItem(ca);
        }


        return true;
    }

    /**
     * Falls back to the user's own avatar when the conversation's avatar is not found, and leaves
     * the icon unchanged if no bitmap is available.
     */
    private void setAvatarMenuItem(ChatAvatar ca) {
        if ( avatarMenuItem != null && conversation != null ) {
            if ( ca == null )
                ca = AppState.getMyAvatar();

            Bitmap b = ca.getBitmap();
            if ( b != null ) {
                BitmapDrawable bmd = new BitmapDrawable(getResources(), ca.getBitmap());
                avatarMenuItem.setIcon(bmd);
            }
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Calls the support MenuBuilder's hidden setOptionalIconsVisible through reflection so
        // overflow items show their icons. A missing method is only logged; other reflection
        // failures are rethrown unchecked.
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass()
                        .getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            }
            catch (NoSuchMethodException e) {
                Log.e(TAG, "onMenuOpened", e);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Home closes the screen even while the feedback overlay is open.
            finish();
        }
        else if ( !ignoreAppBarButtons && id == R.id.action_invite ) {
            showInviteContact();
            return true;
        }
        else if ( !ignoreAppBarButtons && id == R.id.feedback ) {
            PubSubBus.RaiseEvent(ChatEvent.SHOW_FEEDBACK, true);
            return true;
        }
        else if ( !ignoreAppBarButtons && id == R.id.app_bar_contacts ) {
            // Page 1 is the participants page.
            moveToFragment(1);
            return true;
        }
        else if ( !ignoreAppBarButtons && id == R.id.app_bar_avatar) {
            showAvatarFragment();
            return true;
        }
        else if ( !ignoreAppBarButtons && id == R.id.app_bar_share ) {
            Intent i = new Intent(getApplicationContext(), ShareActivity.class);
            i.putExtra("conversationId", conversationId.toString());
            startActivity(i);
            return true;
        }
        else if ( !ignoreAppBarButtons && id == R.id.app_bar_leave ) {
            // The screen closes as soon as the controller call returns.
            AppController.getInstance().leaveConversation(conversationId);
            finish();
            return true;
        }
        else if ( !ignoreAppBarButtons && id == R.id.app_bar_topic) {
            showTopicFragment(conversationId);
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    @Override
    public void onBackPressed() {
        // Back from the participants page first returns to the comic page. Only from page 0 does
        // it use normal back handling, which pops any overlay or finishes.
        if ( vp != null && vp.getCurrentItem() > 0) {
            moveToFragment(0);
        }
        else {
            super.onBackPressed();
        }
    }

    private void showInviteContact() {
        // The contacts fragment is reused until an invite is made, and isAdded prevents a second
        // add while it is still shown.
        if ( contactsFragment == null ) {
            contactsFragment = ContactsFragment.newInstance(conversationId);
        }

        if ( !contactsFragment.isAdded() ) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.page_container, contactsFragment)
                    .addToBackStack("select_contact")
                    .commit();
        }
    }

    private void handleIntents(Intent intent)
    {
        if ( intent != null){
            // The notifyId extra marks a launch from a notification, so pending notifications are
            // cleared.
            if ( intent.hasExtra("notifyId"))
                AppController.getInstance().clearNotifications();

            // A conversationId extra takes precedence over a serialized conversation extra; an
            // unparsable id makes UUID.fromString throw.
            if ( intent.hasExtra("conversationId") ) {
                conversationId = UUID.fromString(intent.getStringExtra("conversationId"));
                conversation = AppState.getConversation(conversationId);  //Check State to see if conversation already in memory
                if ( conversation == null ) {

                    //Conversation not found, wait for the state to load, then read it from the database.
                    awaitLoadState = true;
                    PubSubBus.RegisterEventHandler(ChatEvent.LOAD_STATE_COMPLETE,
                            this.TAG,
                            new ChatCallback() {
                                @Override
                                public void run() {
                                    //Now load conversation from database
                                    ComixDatabase db = new ComixDatabase(getApplicationContext());
                                    conversation = db.readConversation(conversationId);
                                    // Another load may complete first: the handler keeps waiting until
                                    // this conversation is stored, then deregisters itself so the
                                    // page is built only once.
                                    if ( conversation == null )
                                        return;
                                    PubSubBus.DeregisterEventHandler(ChatEvent.LOAD_STATE_COMPLETE,
                                            TAG );

                                    //Now complete UI construction
                                    finishPageInit();
                                }
                            });

                }
            }
            else if ( intent.hasExtra("conversation") ) {
                // Conversation/participants passed in
                Gson gson = new Gson();
                // The conversation is rebuilt from JSON, and conversationId is taken from it so
                // later controller calls use the same id.
                conversation = gson.fromJson(intent.getStringExtra("conversation"), Conversation.class );
                conversationId = conversation.UID;
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        if (adView != null) {adView.pause();}

        // Stops feedback, attachment and share events from reaching a paused screen.
        deregisterEventHandlers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {adView.resume();}

        // Asks the controller to start its SignalR connection on every resume.
        AppController.getInstance().initSignalR();

        registerEventHandlers();
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /**
     * Moves the view pager to the specified fragment
     * @param position
     */
    void moveToFragment(int position) {
        // Does nothing before the pager exists, for example while the screen is still waiting for
        // state to load.
        if ( vp != null && vp.getChildCount() >= position)
            vp.setCurrentItem(position);
    }

    //region Contact Interactions

    @Override
    public void onContactInteraction(ChatContact contact, UUID conversationId) {
        // The invite is sent first. Then the overlay is removed, its back-stack entry popped and
        // the field reset, so the next invite creates a fresh fragment.
        AppController.getInstance().inviteToConversation(contact, conversationId);
        if ( contactsFragment != null && contactsFragment.isAdded() ) {
            FragmentManager fm = this.getSupportFragmentManager();
            fm.beginTransaction()
                    .remove(contactsFragment)
                    .commit();
            fm.popBackStack();

            contactsFragment = null;
        }
    }
    //endregion

    @Override
    public void onImageSelected(RichContent rc) {
        // rc is null when the attachment is removed or the image could not be decoded; it is
        // stored and passed to showThumb unchanged.
        richContent = rc;
        comicFragment.showThumb(rc);
    }

    @Override
    public void showRate() {
        // Only one rating dialog is shown at a time, and showing it also pushes back the next ask
        // time.
        if ( rateFragment == null || !rateFragment.isAdded() ) {
            rateFragment = RateFragment.newInstance();
            rateFragment.show( getSupportFragmentManager(), rateFragment.TAG );
            AppController.getInstance().setNextAskTime();
        }
    }

    //region Avatar Selection Handling
    void showAvatarFragment() {
        // A new picker is created whenever none is currently added, so repeated taps do not stack
        // pickers.
        if ( avatarFragment == null || !avatarFragment.isAdded() ) {
            avatarFragment = AvatarSelectionFragment.newInstance(conversationId);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.page_container, avatarFragment)
                    .addToBackStack("AvatarSelection")
                    .commit();
        }
    }

    private void hideAvatarFragment() {
        if ( avatarFragment != null ) {
            getSupportFragmentManager().beginTransaction()
                    .remove(avatarFragment)
                    .commit();
            // Removal alone would leave the AvatarSelection entry on the back stack, so that entry
            // is popped too.
            getSupportFragmentManager().popBackStack();
            avatarFragment = null;
        }
    }

    @Override
    public void onSendInteraction(ChatMessage message) {
        //Apply the selected emote to the message, then reset it
        message.Emote = conversation.LastEmote.getIntValue();
        conversation.LastEmote = Emote.NEUTRAL;
        comicFragment.selectEmote(Emote.NEUTRAL);
        message.ConversationUID = conversation.UID;

        // A pending attachment goes with this message only; it and its thumbnail are cleared so it
        // is not sent again.
        if ( richContent != null ) {
            message.Content = richContent;
            richContent = null;
            comicFragment.clearThumb();
        }

        Log.d(TAG, "Inserting new message");
        // The message is added to local state and the frame list refreshed before the network
        // send, so it is shown before the send completes.
        AppState.addMessage(message);
        Log.i("Added Message: ", new Gson().toJson(message));

        if ( comicFragment != null && comicFragment.frameAdapter != null ) {
            comicFragment.dataChanged();
            comicFragment.scrollToBottom();
        }

        // Handed to the controller only after the emote, conversation id and attachment are set on
        // the message.
        AppController.getInstance().sendMessage(message);

        if ( !AppState.AwaitingFrame )
            FlurryAgent.logEvent("Awaiting_Frame", true);

        FlurryAgent.logEvent("Msg_sent");
    }

    @Override
    public void onEmoteSelection(Emote emote) {
        FlurryAgent.logEvent("Emo_change: " + emote.toString());
        conversation.LastEmote = emote;
        comicFragment.selectEmote(emote);
    }

    @Override
    public void onAttachSelection(AttachOption attachOption, boolean newPhoto) {
        // A null option clears any pending attachment.
        if ( attachOption == null ) {
            onImageSelected(null);
        }
        else {
            switch (attachOption) {
                case PHOTO: {
                    if ( newPhoto ) {
                        //Reserve a media store entry for the camera to write into
                        cv = new ContentValues();
                        cv.put(MediaStore.Images.Media.TITLE, getResources().getString(R.string.photo_title));
                        cv.put(MediaStore.Images.Media.DESCRIPTION, getResources().getString(R.string.photo_desc));
                        cv.put(MediaStore.Images.Media.MIME_TYPE, getResources().getString(R.string.photo_type));
                        cv.put(MediaStore.Images.Media.DATE_TAKEN, Long.valueOf(System.currentTimeMillis()));
                        cv.put(MediaStore.Images.Media.DATE_ADDED, Long.valueOf(System.currentTimeMillis()));
                        // imgUri is the row the camera writes into; onActivityResult deletes it if
                        // capture is cancelled.
                        imgUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                        startActivityForResult(cameraIntent, CAMERA_REQUEST);
                        break;
                    }
                    // For an existing photo, the gallery picker opens and its result arrives under
                    // IMAGE_PICKER.
                    Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoIntent, IMAGE_PICKER);
                    break;
                }
                default:
                    break;
            }
        }
    }



    @Override
    public void OnAvatarSelection(ChatAvatar ca) {

    }

    @Override
    public void OnConversationAvatarSelection(ChatAvatar ca, UUID conversationId) {
        // Locked avatars and selections for another conversation change nothing, but the picker is
        // still closed whenever all three values are non-null.
        if ( ca != null && conversation != null && conversationId != null ) {
            if ( !ca.IsLocked && conversationId.equals(conversation.UID) ) {
                conversation.Avatar = ca.Id;
                // Local state, the controller and the menu icon are updated in that order.
                AppState.updateConversation(conversation);
                AppController.getInstance().setConversationAvatar(ca, conversationId);

                //Update UI
                setAvatarMenuItem(ca);
            }
            hideAvatarFragment();
        }
    }

    //endregion

    //region Topic Handling
    void showTopicFragment(UUID conversationId) {

        // Only one topic editor is added at a time.
        if ( topicFragment == null || !topicFragment.isAdded() ) {
            topicFragment = TopicFragment.newInstance(conversationId);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.page_container, topicFragment)
                    .addToBackStack("TopicFragment")
                    .commit();
        }
    }

    void hideTopicFragment() {
        // Pops the back-stack entry as well as removing the fragment, matching hideAvatarFragment.
        if ( topicFragment != null && topicFragment.isAdded() ) {
            getSupportFragmentManager().beginTransaction()
                    .remove(topicFragment)
                    .commit();
            getSupportFragmentManager().popBackStack();
            topicFragment = null;
        }
    }

    /**
     * Request codes for the gallery and camera, read back in onActivityResult alongside
     * SHARE_FRAME_RESULT_CODE.
     */
    private final int IMAGE_PICKER = 999;
    private final int CAMERA_REQUEST = 998;

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // Gallery results with any other result code are ignored.
        if (reqCode == IMAGE_PICKER && resultCode == RESULT_OK) {
            RichContent rc = getRichContentFromData(data.getData(), this);
            ComicActivity.this.onImageSelected(rc);

        } else if ( reqCode == CAMERA_REQUEST ) {
            if ( resultCode == RESULT_OK ) {
                // cv and imgUri are set only when the camera was launched from this instance;
                // fields are not saved across recreation, so after a recreation the photo is not
                // attached.
                if (cv != null && imgUri != null ) {
                    RichContent rc = getRichContentFromData(imgUri, this);
                    ComicActivity.this.onImageSelected(rc);
                }
                return;
            }
            else
            {
                //Remove photo from database
                try {
                    // Removes the MediaStore row reserved before the camera was launched.
                    getContentResolver().delete(imgUri, null, null);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if ( reqCode == SHARE_FRAME_RESULT_CODE ) {
            // A share is recorded whichever result the chooser reports.
            if ( resultCode == RESULT_CANCELED || resultCode == RESULT_OK) {
                AppController.getInstance().setHasShared();
            }
        }
    }

    /**
     * Builds an image attachment with MediaType 1. It loads the bitmap from the file path behind a
     * MediaStore URI, or directly through the content resolver for other URIs, records that
     * location as LocalUri, and stores a JPEG thumbnail 128 pixels high. Returns null if no bitmap
     * could be decoded.
     */
    RichContent getRichContentFromData(Uri selectedImage, Context context ) {
        RichContent rc = new RichContent();
        rc.MediaType = 1;
        Bitmap b = null;
        // A URI with host media is a MediaStore URI, and its DATA column gives a file path that
        // BitmapFactory can read.
        if (selectedImage.getHost().equals("media")) { // from gallery
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            rc.LocalUri = cursor.getString(columnIndex);
            cursor.close();

            try {
               // Full-size decode. An OutOfMemoryError leaves b null, so the method returns null.
               b = BitmapFactory.decodeFile(rc.LocalUri);
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        } else {
            try {
                // Any other URI keeps its string form as LocalUri.
                rc.LocalUri = selectedImage.toString();
                b = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (b == null) {
            rc = null;
        } else {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            double aspectRatio =  (double)b.getWidth()/(double)b.getHeight();
            int THUMB_SIZE = 128;
            // Width keeps the aspect ratio: a 1600x1200 photo has a ratio of 1.333, giving a width
            // of 170.67, which truncates to a 170x128 thumbnail.
            Bitmap thumb =	ThumbnailUtils.extractThumbnail(b,(int)(THUMB_SIZE * aspectRatio), THUMB_SIZE);
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            rc.ThumbData = outStream.toByteArray();
            try {
                outStream.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return rc;
    }

    /**
     * Changes the conversation's topic
     * @param newTopic string representing the topic
     * @param conversationId
     */
    @Override
    public void onTopicChange(String newTopic, UUID conversationId) {
        // The topic is sent to the controller and the editor closed before the title is rebuilt.
        AppController.getInstance().setConversationTopic(newTopic, conversationId);
        hideTopicFragment();

        // A fresh title view is built and swapped through runOnUiThread, so the action bar is only
        // changed on the UI thread.
        final ComicTextView ctv = new ComicTextView(this);
        ctv.setGravity(Gravity.CENTER);
        ctv.setMaxLines(1);
        ctv.setEllipsize(TextUtils.TruncateAt.END);
        ctv.setText(newTopic);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setCustomView(ctv);
            }
        });
    }

    //endregion


    @Override
    public void onMessageContextInteraction(ChatMessage message, PendingMessageAction action) {

        if ( message != null ) {
            switch (action) {
                case RESEND: {
                    //Send message again
                    message.Id = 0L; //Reset id
                    // The state update and the send both use the zeroed id. CANCEL below chooses
                    // between removePendingMessage (id > 0) and cancelMessage by UID, so a resent
                    // message is cancelled by UID.
                    AppState.updateMessage(message);
                    AppController.getInstance().sendMessage(message);
                    break;
                }
                case RETRY: {
                    AppController ac = AppController.getInstance();
                    // Retries an image upload: the bitmap is reloaded from the message content's
                    // LocalUri, scaled for upload and sent with the message and its conversation
                    // id.
                    Bitmap imageAttachment = ac.scaleBitmapForUpload(ac.getBitmapFromUri(message.Content.LocalUri));
                    ac.uploadAttachment(imageAttachment, message.ConversationUID, message);
                    break;
                }
                case CANCEL: {
                    //Remove Pending Message
                    if ( message.Id > 0 )
                        AppState.removePendingMessage(message.Id);
                    else {
                        AppState.cancelMessage(message.UID);
                    }
                    //Dispatch Event to Event bus
                    PubSubBus.RaiseEvent(ChatEvent.CONVERSATIONS_UPDATED, conversation);
                    break;
                }
            }
        }
    }

    @Override
    public void onSelfInteraction() {
        // Tapping one's own participant entry opens the same avatar picker as the app bar button.
        showAvatarFragment();
    }

    //region Rating communication with Rate Fragment
    @Override
    public void rateNow() {
            // Opens the store app's page for this package. setRated is recorded only if that
            // launch succeeds; when no app handles market URIs, the store's web page opens instead
            // without marking the app as rated.
            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
                AppController.getInstance().setRated();
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
            }
    }

    @Override
    public void rateNever() {
        // Records that the user declined rating for good.
        AppController.getInstance().setNeverRate();
    }

    @Override
    public void rateLater() {
        // Postpones the next rating prompt, the same call showRate makes when it opens the dialog.
        AppController.getInstance().setNextAskTime();
    }

    //endregion
}
