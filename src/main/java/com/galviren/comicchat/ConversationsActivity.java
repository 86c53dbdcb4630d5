/*
 * The main screen after sign-in: a two-page ViewPager (conversation list, then settings) with
 * overlay fragments for contacts, topic, avatar, profile, help and feedback added into
 * R.id.page_container on the back stack. The fragments call back through the listener interfaces,
 * and most actions are handed to the AppController singleton. Results that arrive later, such as a
 * created conversation or matched contacts, come back as PubSubBus events. Handlers are registered
 * in onResume and removed in onPause, so events raised while the activity is paused are not
 * handled here. Each resume also runs background checks that start conversation, contact and
 * avatar syncs once their delays have passed.
 */
package com.galviren.comicchat;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.galviren.comicchat.Adapters.ConversationPagerAdapter;
import com.galviren.comicchat.Fragments.AvatarSelectionFragment;
import com.galviren.comicchat.Fragments.ContactContextDialogFragment;
import com.galviren.comicchat.Fragments.ContactHelpFragment;
import com.galviren.comicchat.Fragments.ContactsFragment;
import com.galviren.comicchat.Fragments.ConversationContextDialogFragment;
import com.galviren.comicchat.Fragments.ConversationsFragment;
import com.galviren.comicchat.Fragments.FeedbackFragment;
import com.galviren.comicchat.Fragments.ProfileFragment;
import com.galviren.comicchat.Fragments.SettingsFragment;
import com.galviren.comicchat.Fragments.TopicFragment;
import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.Model.ChatService.ChatDevice;
import com.galviren.comicchat.Model.ChatService.ChatMessage;
import com.galviren.comicchat.Model.ChatService.ChatUser;
import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.ServiceClients.ChatClient;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ChatExceptionHandler;
import com.galviren.comicchat.State.ScreenCapture;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;


/**
 * Implements every fragment listener so that fragments stay decoupled: each overlay fragment
 * reports back here, and this class decides whether to call AppController, open another activity
 * or remove the overlay.
 */
public class ConversationsActivity extends ActionBarActivity
        implements
        AvatarSelectionFragment.OnAvatarSelectionListener,
        FeedbackFragment.OnFragmentInteractionListener,
        ContactsFragment.OnContactInteractionListener,
        ConversationContextDialogFragment.OnFragmentInteractionListener,
        ConversationsFragment.ConversationListInteractionListener,
        TopicFragment.OnTopicChangeListener,
        SettingsFragment.OnSettingSelected,
        ProfileFragment.OnProfileInteractionListener,
        ContactHelpFragment.OnFragmentInteractionListener,
        ContactContextDialogFragment.OnFragmentInteractionListener


{

    /**
     * Log tag used by the lifecycle log in onStart and the reflection error in onMenuOpened.
     */
    private final String TAG = "ConversationActivity";
    private ConversationPagerAdapter pagerAdapter;
    private ViewPager mViewPager;
    private FeedbackFragment feedbackFragment;
    private TopicFragment topicFragment;
    private AvatarSelectionFragment avatarFragment;
    private ContactsFragment contactFragment;
    private ProfileFragment profileFragment;
    private ContactHelpFragment helpFragment;
    /**
     * Set from the Boolean payload of SHOW_FEEDBACK and cleared by CLOSE_FEEDBACK; while true,
     * onOptionsItemSelected skips its own handling and defers to the superclass.
     */
    private boolean ignoreAppBarButtons = false;
    /**
     * Pager index of the settings page; it matches getFragments, which adds the conversations list
     * at index 0 and SettingsFragment at index 1.
     */
    private static final int SETTINGS_FRAGMENT = 1;
    /**
     * 60 × 5 × 1000 = 300,000 ms.
     */
    private static final int FIVE_MINUTES_IN_MILLISECONDS = 60 * 5 * 1000;
    /**
     * 300,000 ms × 12 = 3,600,000 ms, the interval between avatar reloads in onResume.
     */
    private static final int ONE_HOUR_IN_MILLISECONDS = FIVE_MINUTES_IN_MILLISECONDS * 12;
    private static final long CONTACT_SYNC_DELAY = FIVE_MINUTES_IN_MILLISECONDS;
    private static final long CONVERSATION_SYNC_DELAY = FIVE_MINUTES_IN_MILLISECONDS;
    private AdView adView;
    private View progressContainer;

    /**
     * The Flurry session start is posted to an AsyncTask, so the call runs in doInBackground off
     * the main thread and does not delay the first frame.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart Called");


        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                startFlurrySession();
                return null;
            }
        };
        task.execute();


    }

    /**
     * When the settings page (index 1) is showing, Back returns to the conversation list instead
     * of running the default handling; from page 0 the default pops overlay fragments or finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {

        if (mViewPager != null && mViewPager.getCurrentItem() == 1) {
            moveToFragment(0);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * The order matters: the layout must be set before any findViewById, and the crash handler is
     * installed before the SignalR start-up, so failures on any thread during later setup reach
     * ChatExceptionHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversations);

        Thread.setDefaultUncaughtExceptionHandler(new ChatExceptionHandler(this));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo);


        // Start signalR here.
        AppController.getInstance().initSignalR();

        mViewPager = (ViewPager) findViewById(R.id.pager);

        // The pager and adapter are only built when the layout contains R.id.pager; code that uses
        // mViewPager checks it for null.
        if (mViewPager != null) {
            pagerAdapter = new ConversationPagerAdapter(getParent(), getSupportFragmentManager(), getFragments());
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(pagerAdapter);
        }

        adView = (AdView) this.findViewById(R.id.adView);
        // The listed device IDs receive test ads instead of live ones; the request is built even
        // when the layout has no AdView, but it is only loaded when one exists.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("83DB70C75B5D969D694C3820AD790622")
                .addTestDevice("0E27AD8B53A85F4BED58B544075C6CD9")
                .addTestDevice("83A3ACC95B5004FD9E50E8A537FDA438")
                .build();

        if (adView != null) {
            adView.loadAd(adRequest);
        }
    }

    /**
     * Releases the AdView together with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Deregistering here pairs with registerEventHandlers in onResume, so bus callbacks do not
     * touch fragments or start activities while this screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }

        deregisterEventHandlers();

    }

    /**
     * SignalR is started again and handlers are re-registered on every resume, because onPause
     * removed them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        AppController.getInstance().initSignalR();
        registerEventHandlers();

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                // With no stored device nothing is synced; with an unverified device only the
                // verification state is checked, and the three syncs are skipped.
                ChatDevice cd = AppState.getDevice();
                boolean refresh = false;

                if (cd != null) {
                    if (!cd.IsVerified) {
                        AppController.getInstance().checkVerifyState();
                    } else {

                        // A sync is due when its last time plus its delay is earlier than now. For
                        // example, lastConversationSync = 1,000,000 gives a due time of 1,300,000,
                        // so at now = 1,300,001 getExistingConversations runs.
                        long now = System.currentTimeMillis();
                        long conversationSyncDue = AppController.getInstance().lastConversationSync + CONVERSATION_SYNC_DELAY;
                        long contactSyncDue = AppController.getInstance().lastContactSync + CONTACT_SYNC_DELAY;

                        if (conversationSyncDue < now) {
                            AppController.getInstance().getExistingConversations();
                            refresh = true;
                        }

                        if (contactSyncDue < now) {
                            AppController.getInstance().loadProviderContacts();
                            refresh = true;
                        }


                        // Avatars use the hourly interval instead of the five-minute one: with
                        // lastAvatarSync = 0 the reload runs on the first verified resume, then
                        // only after a further 3,600,000 ms.
                        if (AppController.getInstance().lastAvatarSync + ONE_HOUR_IN_MILLISECONDS < now) {
                            AppController.getInstance().loadAvatars();
                            refresh = true;
                        }

                        // trigger refresh if we need to do work...
                        if (refresh) {
                            // doInBackground runs on a worker thread, so the Toast is posted to
                            // the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.com_facebook_loading, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }

                return null;
            }
        };

        task.execute();


    }

    private void startFlurrySession() {
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_app_id));
    }

    /**
     * Each handler is keyed by event and getLocalClassName(); deregisterEventHandlers removes the
     * same seven pairs, so any event added here must also be added there.
     */
    private void registerEventHandlers() {

        // Same behaviour as navigateToInvite: logs the Flurry event, then opens InviteActivity.
        PubSubBus.RegisterEventHandler(ChatEvent.NAVIGATE_INVITE, getLocalClassName(), new ChatCallback() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), InviteActivity.class);
                FlurryAgent.logEvent("Invite_Activity");
                startActivity(i);
            }
        });


        // Removes the overlay and pops the back stack entry named "FeedbackFragment" inclusively,
        // so a later Back press does not return to an empty entry. It then re-enables the app bar
        // buttons. It does nothing if no feedback fragment was shown.
        PubSubBus.RegisterEventHandler(ChatEvent.CLOSE_FEEDBACK, getLocalClassName(), new ChatCallback() {
            @Override
            public void run() {
                if (feedbackFragment != null) {

                    getSupportFragmentManager().beginTransaction().remove(feedbackFragment).commit();
                    getSupportFragmentManager().popBackStack("FeedbackFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ignoreAppBarButtons = false;
                }

            }
        });

        // Registered with an empty body, so INIT_COMPLETE has no effect on this screen.
        PubSubBus.RegisterEventHandler(ChatEvent.INIT_COMPLETE, getLocalClassName(), new ChatCallback() {
            @Override
            public void run() {
            }
        });

        // The payload is the created Conversation. It is sent to ComicActivity as JSON under
        // "conversation", unlike openConversation, which sends only the "conversationId" string. A
        // null payload leaves the progress indicator as it is.
        PubSubBus.RegisterEventHandler(ChatEvent.CONVERSATION_CREATED, getLocalClassName(), new ChatCallback() {
            @Override
            public void run() {
                // convert to json and open the conversation
                Conversation c = (Conversation) getData();
                if (c != null) {

                    Intent i = new Intent(getApplicationContext(), ComicActivity.class);
                    Gson g = new Gson();
                    i.putExtra("conversation", g.toJson(c));

                    FlurryAgent.logEvent("Start_New_Conversation");
                    hideProgress();
                    startActivity(i);
                }
            }
        });


        // An empty match list sends the user to the invite screen. Otherwise each matched contact
        // goes through onContactSelected, so three matches start three separate one-to-one
        // conversations. A null list is ignored.
        PubSubBus.RegisterEventHandler(ChatEvent.USER_MATCH_COMPLETED, getLocalClassName(), new ChatCallback() {
            @Override
            public void run() {
                ArrayList<ChatContact> contacts = (ArrayList<ChatContact>) getData();
                if (contacts != null) {

                    if (contacts.size() == 0) {
                        navigateToInvite();
                    } else {
                        for (ChatContact cc : contacts) {
                            onContactSelected(cc);
                        }
                    }

                }
            }
        });

        // The bus may call this off the UI thread, so the refresh is posted; calling
        // helpFragment.onResume directly makes the help page reload user-dependent content.
        PubSubBus.RegisterEventHandler(ChatEvent.USER_UPDATED, getLocalClassName(), new ChatCallback() {
            @Override
            public void run() {

                // refresh the help page if it exists.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (helpFragment != null)
                            helpFragment.onResume();
                    }
                });

            }
        });


        // Captured so the callback can pass the activity to ScreenCapture, because inside the
        // anonymous ChatCallback `this` is the callback.
        final ConversationsActivity activity = this;
        // The payload must be a Boolean, as raised by the feedback menu item with true; the cast
        // fails on anything else, and false only resets ignoreAppBarButtons without opening
        // anything.
        PubSubBus.RegisterEventHandler(ChatEvent.SHOW_FEEDBACK, getLocalClassName(), new ChatCallback() {
            @Override
            public void run() {

                ignoreAppBarButtons = (Boolean) getData();
                if (ignoreAppBarButtons) {

                    ScreenCapture pic = new ScreenCapture(activity);

                    Bitmap waterMarkScreen = pic.ScreenShot(false);

                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    // Quality 100 gives the largest JPEG. Base64.DEFAULT inserts line breaks into
                    // the encoded string.
                    waterMarkScreen.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    // The encoded screenshot and the controller's metrics string are the two
                    // arguments FeedbackFragment.newInstance takes.
                    String encodedImage = Base64.encodeToString(outStream.toByteArray(), Base64.DEFAULT);


                    AppController ac = AppController.getInstance();
                    String metrics = ac.getMetrics();

                    feedbackFragment = FeedbackFragment.newInstance(encodedImage, metrics);
                    // The back stack name "FeedbackFragment" is what the CLOSE_FEEDBACK handler
                    // pops, so the two strings must stay equal.
                    getSupportFragmentManager().beginTransaction().add(R.id.page_container, feedbackFragment).addToBackStack("FeedbackFragment").commit();
                    FlurryAgent.logEvent("Feedback_screen", true);
                }
            }
        });
    }

    private void deregisterEventHandlers() {
        PubSubBus.DeregisterEventHandler(ChatEvent.NAVIGATE_INVITE, getLocalClassName());
        PubSubBus.DeregisterEventHandler(ChatEvent.CLOSE_FEEDBACK, getLocalClassName());
        PubSubBus.DeregisterEventHandler(ChatEvent.INIT_COMPLETE, getLocalClassName());
        PubSubBus.DeregisterEventHandler(ChatEvent.CONVERSATION_CREATED, getLocalClassName());
        PubSubBus.DeregisterEventHandler(ChatEvent.USER_MATCH_COMPLETED, getLocalClassName());
        PubSubBus.DeregisterEventHandler(ChatEvent.USER_UPDATED, getLocalClassName());
        PubSubBus.DeregisterEventHandler(ChatEvent.SHOW_FEEDBACK, getLocalClassName());
    }

    /**
     * Rebuilds the pager with a fresh set of page fragments, like onCreate, but without checking
     * for a missing pager view.
     */
    private void populateMainView() {
        pagerAdapter = new ConversationPagerAdapter(getParent(), getSupportFragmentManager(), getFragments());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(pagerAdapter);
    }

    /**
     * The SearchView streams every keystroke to the bus as MAIN_SEARCH carrying the current query,
     * so subscribers can filter as the user types; submitting only closes the keyboard. Returning
     * true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_conversations, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem mi = menu.findItem(R.id.search_conversations);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(mi);

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {

                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                PubSubBus.RaiseEvent(ChatEvent.MAIN_SEARCH, s);
                return true;
            }
        };

        searchView.setOnQueryTextListener(textChangeListener);

        // Keeps the search field expanded in the action bar instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (ignoreAppBarButtons) return super.onOptionsItemSelected(item);

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            moveToFragment(SETTINGS_FRAGMENT);
            return true;
        }

        if (id == R.id.feedback) {
            PubSubBus.RaiseEvent(ChatEvent.SHOW_FEEDBACK, true);
            return true;
        }

        // Consumed without action, because the SearchView action view handles its own input.
        if (id == R.id.search_conversations) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches pages only when the pager exists and has more child views than the target index;
     * for example, position 1 needs at least two children. After the switch the soft keyboard is
     * hidden.
     */
    void moveToFragment(int position) {
        if (mViewPager != null && mViewPager.getChildCount() > position) {


            mViewPager.setCurrentItem(position);
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);

        }
    }

    private void navigateToInvite() {
        Intent i = new Intent(getApplicationContext(), InviteActivity.class);
        FlurryAgent.logEvent("Invite_Activity");
        startActivity(i);
    }


    /**
     * Request code matched in onActivityResult to route the Facebook login result;
     * RINGTONE_REQUEST has no case there.
     */
    private static final int REQUEST_CODE_FACEBOOK = 0xFACE;
    private static final int RINGTONE_REQUEST = 5;

    /**
     * For the Facebook request, a RESULT_OK result is handed to the active Session. If the Session
     * reports that it should continue, OAuth is finished through AppController. Any other result
     * code, or an exception while handling the Session, calls failFacebook. Other request codes
     * only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_FACEBOOK: {

                AppController ac = AppController.getInstance();
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Session session = Session.getActiveSession();
                        boolean continueSession = session.onActivityResult(this, requestCode, resultCode, data);
                        if (continueSession)
                            ac.doFacebookOAuth(this);

                    } catch (Exception e) {
                        e.printStackTrace();
                        ac.failFacebook();
                    }
                } else {
                    ac.failFacebook();
                }

                break;

            }
        }
    }

    /**
     * Uses reflection to call the support MenuBuilder's setOptionalIconsVisible(true) before the
     * overflow menu opens. The class is matched by simple name. A missing method is only logged,
     * and any other reflection failure is rethrown as a RuntimeException.
     */
    @Override // makes the icons show up next to menu items
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "onMenuOpened", e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }


    /**
     * The list order defines the pager indices that onBackPressed and SETTINGS_FRAGMENT rely on; a
     * new list is built on each call.
     */
    private ArrayList<Fragment> getFragments() {

        final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        fragments.add(ConversationsFragment.newInstance());
        fragments.add(new SettingsFragment());


        return fragments;
    }

    /**
     * Opens at most one contact picker at a time, bound to the conversation UID, so that a pick is
     * treated as an invitation in onContactInteraction.
     */
    @Override
    public void inviteContact(Conversation conversation) {

        // Add participant here
        if (contactFragment == null || !contactFragment.isAdded()) {
            contactFragment = ContactsFragment.newInstance(conversation.UID);

            getSupportFragmentManager().beginTransaction().add(R.id.page_container, contactFragment).addToBackStack("ContactSelection").commit();
        }
    }

    /**
     * A null conversationId does nothing. Otherwise the contact is invited, and the picker is
     * removed and its back stack entry popped so that Back does not reopen it.
     */
    @Override
    public void onContactInteraction(ChatContact contact, UUID conversationId) {

        if (conversationId != null) {
            AppController.getInstance().inviteToConversation(contact, conversationId);
            if (contactFragment != null && contactFragment.isAdded()) {
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().remove(contactFragment).commit();

                // this effectively removes the page fragment from the back stack
                fm.popBackStack();
                contactFragment = null;
            }
        }
    }

    @Override
    public void changeTopic(Conversation conversation) {
        showTopicFragment(conversation.UID);
    }

    /**
     * Unlike showAvatarFragment, there is no isAdded check: each call adds a new picker bound to
     * the conversation UID and replaces the field reference.
     */
    @Override
    public void changeConversationAvatar(Conversation conversation) {
        // change avatar for all...
        avatarFragment = AvatarSelectionFragment.newInstance(conversation.UID);
        getSupportFragmentManager().beginTransaction().add(R.id.page_container, avatarFragment).addToBackStack("AvatarSelection").commit();
    }

    /**
     * Shows one topic editor at a time; hideTopicFragment removes it after onTopicChange.
     */
    void showTopicFragment(UUID conversationId) {
        if (topicFragment == null || !topicFragment.isAdded()) {
            topicFragment = TopicFragment.newInstance(conversationId);
            getSupportFragmentManager().beginTransaction().add(R.id.page_container, topicFragment).addToBackStack("TopicFragment").commit();
        }
    }

    /**
     * popBackStack removes the topmost entry, which is the topic editor's only when it was the
     * last fragment added.
     */
    void hideTopicFragment() {
        if (topicFragment != null && topicFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(topicFragment).commit();
            getSupportFragmentManager().popBackStack();
            topicFragment = null;
        }
    }

    /**
     * Passes a null conversation id, which marks this picker as changing the user's own avatar
     * rather than one conversation's.
     */
    void showAvatarFragment() {

        if (avatarFragment == null || !avatarFragment.isAdded()) {
            avatarFragment = AvatarSelectionFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction().add(R.id.page_container, avatarFragment).addToBackStack("AvatarSelection").commit();
        }
    }

    /**
     * Shared by both avatar callbacks; it removes the picker and pops the top back stack entry.
     */
    private void hideAvatarFragment() {
        if (avatarFragment != null && avatarFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(avatarFragment).commit();
            getSupportFragmentManager().popBackStack();
            avatarFragment = null;
        }
    }

    @Override
    public void onConversationSelected(Conversation conversation) {

        openConversation(conversation.UID);

    }


    /**
     * Only the UID string is passed to ComicActivity, so that activity has to load the
     * conversation itself; the same UID is sent to Flurry as the "UID" parameter.
     */
    void openConversation(UUID UID) {

        Intent i = new Intent(getApplicationContext(), ComicActivity.class);
        i.putExtra("conversationId", UID.toString());

        Map<String, String> params = new HashMap<String, String>();
        params.put("UID", UID.toString());

        FlurryAgent.logEvent("Open_Conversation", params);

        startActivity(i);
    }

    /**
     * Builds a one-participant conversation with an empty topic and a first message of "/title "
     * followed by the topic, here just "/title ". The created conversation comes back later
     * through CONVERSATION_CREATED, which hides the progress view and opens it.
     */
    @Override
    public void onContactSelected(ChatContact contact) {

        Conversation conversation = new Conversation();
        conversation.Participants.add(contact.toParticipant());

        conversation.Topic = "";

        ChatMessage cm = new ChatMessage();
        cm.UserUID = AppState.getUser().UID;
        cm.Text = "/title " + conversation.Topic;


        AppController.getInstance().newConversation(conversation, cm);
        showProgress();
    }

    /**
     * The Facebook login result returns through onActivityResult under REQUEST_CODE_FACEBOOK.
     */
    @Override
    public void onFacebook() {

        AppController.getInstance().doFacebookOAuth(this);

    }

    @Override
    public void onInvite() {
        navigateToInvite();
    }

    /**
     * Adds at most one help page; the tag lets FragmentManager find it, and USER_UPDATED refreshes
     * it.
     */
    @Override
    public void onHelp() {
        if (helpFragment == null || !helpFragment.isAdded()) {
            helpFragment = ContactHelpFragment.newInstance();

            getSupportFragmentManager().
                    beginTransaction().
                    add(R.id.page_container, helpFragment, "ContactHelpFragment").
                    addToBackStack("ContactHelpFragment").
                    commit();
        }
    }

    /**
     * Shows progress and asks ChatClient directly for a mystery conversation with the stored user
     * and device.
     */
    @Override
    public void onMystery() {

        showProgress();
        new ChatClient().newMysteryConversation(AppState.getUser(), AppState.getDevice());

    }

    /**
     * A locked avatar only shows a toast. An unlocked one becomes the stored user's default avatar
     * and is passed to the controller. In both cases the picker closes.
     */
    @Override
    public void OnAvatarSelection(ChatAvatar ca) {
        if (ca.IsLocked) {
            Toast.makeText(getApplicationContext(), "Starting buy avatar... or not...", Toast.LENGTH_LONG).show();
        } else {
            ChatUser cu = AppState.getUser();
            cu.DefaultAvatar = ca.Id;
            AppState.updateUser(cu);
            AppController.getInstance().setMyAvatar(ca);

        }

        hideAvatarFragment();
    }

    /**
     * Same locked or unlocked split as OnAvatarSelection, but the avatar applies only to the given
     * conversation and the stored user is not changed.
     */
    @Override
    public void OnConversationAvatarSelection(ChatAvatar ca, UUID conversationId) {
        if (ca.IsLocked) {
            Toast.makeText(getApplicationContext(), "Starting buy avatar... or not...", Toast.LENGTH_LONG).show();
        } else {
            AppController.getInstance().setConversationAvatar(ca, conversationId);
        }
        hideAvatarFragment();
    }

    /**
     * Sends the new topic through the controller, then closes the editor.
     */
    @Override
    public void onTopicChange(String newTopic, UUID conversationId) {
        AppController.getInstance().setConversationTopic(newTopic, conversationId);
        hideTopicFragment();
    }

    @Override
    public void onProfileSettingSelected() {
        showProfileFragment();
    }

    @Override
    public void onChangeAvatarSelected() {
        changeAvatarSelected();
    }


    /**
     * Shows one profile page at a time, named "ProfileFragment" on the back stack.
     */
    private void showProfileFragment() {
        if (profileFragment == null || !profileFragment.isAdded()) {
            profileFragment = ProfileFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.page_container, profileFragment).addToBackStack("ProfileFragment").commit();
        }
    }

    /**
     * Removes the profile page and pops the top back stack entry.
     */
    private void hideProfileFragment() {
        if (profileFragment != null && profileFragment.isAdded()) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(profileFragment).commit();
            fm.popBackStack();
            profileFragment = null;
        }
    }


    @Override
    public void changeAvatarSelected() {
        showAvatarFragment();
    }

    /**
     * Listener method with an empty body; nothing happens on this screen.
     */
    @Override
    public void onNext() {

    }

    /**
     * Both progress helpers check for null, so they do nothing when progressContainer is not set.
     */
    private void showProgress() {
        if (progressContainer != null)
            progressContainer.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        if (progressContainer != null)
            progressContainer.setVisibility(View.GONE);
    }

    /**
     * A new conversation from the contact context menu uses the same flow as picking a contact.
     */
    @Override
    public void onNewConversation(ChatContact contact) {
        onContactSelected(contact);
    }

    /**
     * Hide and block are accepted from the contact context menu but have no effect here.
     */
    @Override
    public void onHideShow(ChatContact contact) {

    }

    @Override
    public void onBlock(ChatContact contact) {

    }
}
