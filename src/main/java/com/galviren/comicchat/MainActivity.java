/*
 * Drives the sign-in and onboarding screens by stacking fragments in page_container, and moves on
 * to the conversations screen once onboarding is marked complete. Each onResume registers bus
 * handlers for device verification, auth completion and user updates. It then runs a background
 * task that checks the stored app version and the onboarding and verification state, and picks
 * auth, onboarding or conversations; onPause deregisters the same three handlers under the same
 * class-name key. Fragment callbacks carry the flow forward: provider choice leads to the email
 * page, email entry creates the user behind a progress page, verification starts onboarding with
 * the profile page, and the avatar, contact sync, low-contact and help pages follow from their
 * listeners. Each show method is guarded so a fragment that is still attached is not added again,
 * and several hide methods also pop a back-stack entry.
 */
package com.galviren.comicchat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galviren.comicchat.Fragments.AuthFragment;
import com.galviren.comicchat.Fragments.AvatarSelectionFragment;
import com.galviren.comicchat.Fragments.ContactHelpFragment;
import com.galviren.comicchat.Fragments.ContactSyncFragment;
import com.galviren.comicchat.Fragments.EmailFragment;
import com.galviren.comicchat.Fragments.LowContactFragment;
import com.galviren.comicchat.Fragments.ProfileFragment;
import com.galviren.comicchat.Fragments.ProgressFragment;
import com.galviren.comicchat.Fragments.VerifyFragment;
import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.Model.ChatService.ChatDevice;
import com.galviren.comicchat.Model.ChatService.ChatUser;
import com.galviren.comicchat.Model.ProviderType;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.ServiceClients.ChatClient;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ChatExceptionHandler;

import java.util.Locale;
import java.util.UUID;

public class MainActivity extends ActionBarActivity
								implements AuthFragment.OnProviderTypeSelected,
										   ProfileFragment.OnProfileInteractionListener,
										   EmailFragment.OnEmailInteractionListener,
										   ProgressFragment.OnProgressCompleteListener,
										   AvatarSelectionFragment.OnAvatarSelectionListener,
										   ContactSyncFragment.OnSyncInteractionListener,
										   LowContactFragment.OnLowContactInteractionListener,
										   ContactHelpFragment.OnFragmentInteractionListener
{

	private static final String TAG = "MainActivity";

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play services error dialog; onActivityResult only has a case for
     * the Facebook code, so this result goes no further than super.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Passed to gcm.register; the registration id it returns becomes the device endpoint.
     */
    private final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Request code matched in onActivityResult to route the Facebook login result to the active
     * session.
     */
    private final static int REQUEST_CODE_FACEBOOK = 64206;

    /**
     * Set in checkGCMRegistration, and created in registerInBackground if it is still null there.
     */
    private GoogleCloudMessaging gcm;


	// FRAGMENTS
	private AuthFragment authFragment;
	private VerifyFragment verifyFragment;
	private ProgressFragment progressFragment;
	private ProfileFragment profileFragment;
	private EmailFragment emailFragment;
	private AvatarSelectionFragment avatarFragment;
	private ContactSyncFragment contactSyncFragment;
	private LowContactFragment lowContactFragment;
	private ContactHelpFragment helpFragment;

    /**
     * Clears notifications when the launching intent carries notifyId. For a cxc link, it reads
     * the fk query parameter as a friend's UUID and asks the controller to fetch that contact,
     * unless the id is the user's own or is already stored. Any failure is caught and only
     * printed, such as a link with no data or an fk that is not a UUID (UUID.fromString throws
     * IllegalArgumentException).
     */
    private void handleIntents(Intent intent) {
        if (intent.hasExtra("notifyId")) {
            AppController.getInstance().clearNotifications();
        }

        String scheme = intent.getScheme();
        // The scheme is null-checked first because plain launcher intents have no data URI.
        if (scheme != null && intent.getScheme().equals("cxc")) {
            try {
                String fk = intent.getData().getQueryParameter("fk");
                if (fk != null) {
                    UUID friendKey = UUID.fromString(fk);
                    ChatUser me = AppState.getUser();

                    if (!friendKey.equals(me.UID) && null == AppState.getContact(friendKey)) {
                        AppController.getInstance().getContact(friendKey);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart Called");

        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                startFlurrySession();
                return null;
            }
        }).execute();
    }

    private void startFlurrySession() {
        FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurry_app_id));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Installed before anything else so that uncaught exceptions on threads without their own
        // handler go to ChatExceptionHandler for this activity.
        Thread.setDefaultUncaughtExceptionHandler(new ChatExceptionHandler(this));
        handleIntents(getIntent());

	    getSupportActionBar().hide();
        loadAvatars();
    }

    private void goToConversations() {
        Intent i = new Intent(getApplicationContext(), ConversationsActivity.class);
        startActivity(i);
        // finish removes this activity, so going back from conversations does not return to
        // sign-in.
        finish();
    }

	/**
	 * Unlike goToConversations, this does not finish, so back returns to onboarding.
	 */
	private void goToInvite() {
		Intent i = new Intent(getApplicationContext(), InviteActivity.class);
		startActivity(i);
	}

	private void loadAvatars(){
		AppController.getInstance().loadAvatars();
	}

	/**
	 * Clears every sign-in page, progress included, before the profile page is added on top.
	 */
	private void startOnboarding(){
		finishAuth();
		showProfileFragment();
	}

	/**
	 * The auth page is always present. When AppState.isNew() is false, the email and verify pages
	 * are stacked above it, so backing out of verify returns to the email page.
	 */
	private void startAuth(){

		showAuthFragment();
		if (!AppState.isNew()) {
			showEmailFragment();
			showVerifyFragment();
		}
	}

	/**
	 * Removes each sign-in page if attached; the verify and email hides also pop one back-stack
	 * entry each.
	 */
	private void finishAuth(){
		hideVerifyFragment();
		hideEmailFragment();
		hideAuthFragment();
		hideProgressFragment();
	}

	/**
	 * Registers only when Play services are usable; otherwise checkPlayServices has already
	 * offered the fix dialog or logged that the device is unsupported.
	 */
	private void checkGCMRegistration()
	{
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			registerInBackground();

		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Only ever raises the stored version. If the version from getAppVersion is above the device
	 * record's, the new value is saved and, when the device has a UID and a user exists, pushed to
	 * the server. Example: stored 12 and installed 14 gives a record of 14 that is sent; stored 14
	 * and installed 14 does nothing. A null device skips everything.
	 */
	private void checkAppVersion()
	{

		ChatDevice device = AppState.getDevice();
		int version = AppController.getInstance().getAppVersion(getApplicationContext());
		if (device != null && device.AppVersion < version)
		{
			device.AppVersion = version;
			AppState.updateDevice(device);

			ChatUser user = AppState.getUser();

			if (device.UID != null && user != null) {
				ChatClient cc = new ChatClient();
				cc.deviceUpdateV2(user, device);
			}
		}

	}

	/**
	 * Each handler is keyed by getLocalClassName so onPause can remove exactly these. Each posts
	 * its work with runOnUiThread, so fragment changes run on the UI thread whichever thread the
	 * bus calls from.
	 */
	private void registerEventHandlers()
	{
		PubSubBus.RegisterEventHandler(ChatEvent.DEVICE_VERIFY, getLocalClassName(), new ChatCallback(){
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startOnboarding();
					}
				});
			}
		});

		PubSubBus.RegisterEventHandler(ChatEvent.AUTH_COMPLETED, getLocalClassName(), new ChatCallback(){
			@Override
			public void run() {
				// Read before posting so the Runnable captures a final value.
				final boolean success = (Boolean)(getData());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The progress page shown by onEmailInteraction is removed on both success
						// and failure.
						hideProgressFragment();

						if (success){
							showVerifyFragment();
						}
						else{
							showToast(R.string.connect_create_user_failed);
						}
					}
				});
			}
		});


		PubSubBus.RegisterEventHandler(ChatEvent.USER_UPDATED, getLocalClassName(), new ChatCallback(){
			@Override
			public void run() {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// Calling onResume directly makes whichever of these pages exist refresh
						// from the updated user; the null checks skip pages not created or already
						// cleared by their hide method.
						if (helpFragment != null) {
							helpFragment.onResume();
						}

						if (lowContactFragment != null) {
							lowContactFragment.onResume();
						}
					}
				});

			}
		});

	}

	/**
	 * Posts to the UI thread, so it can be called from bus callbacks or background tasks.
	 */
	private void showToast(final int stringResource) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), stringResource, Toast.LENGTH_LONG).show();
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {

			case REQUEST_CODE_FACEBOOK:
				AppController ac = AppController.getInstance();
				if (resultCode == RESULT_OK)
				{
					try {
						if (Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data)) {
							ac.doFacebookOAuth(this);
						}
					} catch (Exception ex) {ex.printStackTrace();

						ac.failFacebook();
					}
				}
				else
				{
					ac.failFacebook();
				}
				break;
		}
	}

	/**
	 * A fresh fragment is made whenever the old one is null or detached, so the field always
	 * points to the latest instance. Auth has no back-stack entry, so only hideAuthFragment
	 * removes it.
	 */
	void showAuthFragment(){
		if (authFragment == null || !authFragment.isAdded()) {
			Log.d(TAG, "Showing Auth Fragment...");
			authFragment = new AuthFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.page_container, authFragment).commit();
			FlurryAgent.logEvent("Log_in");


		}
	}

	void hideAuthFragment(){
		if (authFragment != null && authFragment.isAdded()) {
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().remove(authFragment).commit();
		}

	}
	void showVerifyFragment(){
		if (verifyFragment == null || !verifyFragment.isAdded()) {
			verifyFragment = new VerifyFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.page_container, verifyFragment).addToBackStack("VerifyFragment").commit();
			// Starts a timed event that hideVerifyFragment ends.
			FlurryAgent.logEvent("Awaiting Verification", true);
		}
	}

	void hideVerifyFragment(){
		if (verifyFragment != null && verifyFragment.isAdded()) {
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().hide(verifyFragment).remove(verifyFragment).commit();
			// Pops the entry added by showVerifyFragment so the back stack stays in step with the
			// removal.
			fm.popBackStack();
			FlurryAgent.endTimedEvent("Awaiting Verification");
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items.
		return true;
	}


	/**
	 * Clears stored email providers first, then sends a user whose username is the email, along
	 * with the locale string (for example en_US) and the stored device.
	 */
	void createUser(final String email) {
		AppState.removeProvidersOfType(ProviderType.Email);
		ChatClient cc = new ChatClient();
		ChatUser cu = new ChatUser();
		cu.Email = email;
		cu.Username = email;
		cc.createUser(cu, Locale.getDefault().toString(),AppState.getDevice(), null);
	}

	/**
	 * Removes the three handlers registered in onResume, using the same key.
	 */
	@Override
	public void onPause() {
		super.onPause();

		PubSubBus.DeregisterEventHandler(ChatEvent.DEVICE_VERIFY, getLocalClassName());
		PubSubBus.DeregisterEventHandler(ChatEvent.USER_UPDATED, getLocalClassName());
		PubSubBus.DeregisterEventHandler(ChatEvent.AUTH_COMPLETED, getLocalClassName());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered before the background task runs, so events it triggers are caught.
		registerEventHandlers();

		(new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {

				// The version check runs first, whichever screen is chosen below.
				checkAppVersion();

				if (AppController.getInstance().isOnboardCompleted()) {
					// A completed onboarding skips every other check, including the GCM endpoint
					// check.
					goToConversations();
				} else {

					if (AppState.IsVerified()) {
						AppController.getInstance().loadAvatars();
						startOnboarding();
					} else {
						startAuth();
					}

					// A device that is not verified yet asks the server for its state. A verified
					// device may call startOnboarding a second time, and showProfileFragment's guard
					// keeps the profile page from being added twice.
					ChatDevice cd = AppState.getDevice();
					if (null != cd) {
						if (!cd.IsVerified) {
							AppController.getInstance().checkVerifyState();
						} else {
							startOnboarding();
						}

						// An empty endpoint means this device has no GCM registration yet.
						if (cd.Endpoint.isEmpty()) {
							FlurryAgent.logEvent("No GCM Endpoint");
							checkGCMRegistration();
						}
					}
				}

				return null;
			}
		}).execute();
	}



	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Every result other than SUCCESS reaches the false return, whether or not a dialog is
		// offered.
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		try {
			if (resultCode == ConnectionResult.SUCCESS) {
				return true;
			} else {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					// Called from a background task: the dialog is built and shown on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GooglePlayServicesUtil.getErrorDialog(resultCode, MainActivity.this,
									PLAY_SERVICES_RESOLUTION_REQUEST).show();
						}
					});
				} else {
					Log.i(TAG, "This device is not supported.");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID as the device endpoint and sends the
	 * updated device to the chat service.
	 */
	private void registerInBackground() {
		(new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... voids) {

				try {
					// gcm is only set here when checkGCMRegistration did not set it first.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					String regid = gcm.register(SENDER_ID);
					ChatDevice device = AppState.getDevice();
					// A registration id equal to the stored endpoint causes no write and no server
					// call.
					if (device != null && !device.Endpoint.equals(regid)) {
						device.Endpoint = regid;
						AppState.updateDevice(device);
						Log.i("GCM: ", "Endpoint updated - " + regid);

						ChatUser user = AppState.getUser();
						// The server update needs the device's UID and a stored user; without them
						// the endpoint is only kept locally.
						if (device.UID != null && user != null) {
							ChatClient cc = new ChatClient();
							cc.deviceUpdateV2(user, device);

						}

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return null;
			}
		}).execute();
	}




	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the session started in onStart.
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onProviderSelected(ProviderType type) {

		// Provider types other than Facebook and Email do nothing.
		switch (type) {
			case Facebook:
				AppController.getInstance()
						.doFacebookOAuth(this);
			break;

			case Email:
				showEmailFragment();
			break;
		}
	}


	private void showProfileFragment(){
        // Runs on every call, even when the guard below adds nothing.
        AppController.getInstance().initSignalR();
		// A fragment has its manager from the moment its add is committed, while isAdded waits
		// until the add has run, so a second call right after the first adds nothing.
		if (profileFragment == null || profileFragment.getFragmentManager() == null) {
			profileFragment = ProfileFragment.newInstance();

			getSupportFragmentManager().beginTransaction().add(R.id.page_container, profileFragment, profileFragment.TAG).addToBackStack(profileFragment.TAG).commit();
		}
	}

	private void hideProfileFragment() {
		if (profileFragment != null && profileFragment.isAdded()) {
			getSupportFragmentManager().beginTransaction().remove(profileFragment).commit();
		}
	}

	/**
	 * The progress page has no back-stack entry, so back does not remove it; hideProgressFragment
	 * does.
	 */
	private void showProgressFragment(){
		if (progressFragment == null || !progressFragment.isAdded()) {
			progressFragment = ProgressFragment.newInstance(true, 0);

			getSupportFragmentManager().beginTransaction().add(R.id.page_container, progressFragment, ProgressFragment.TAG).commit();
		}
	}

	private void hideProgressFragment(){
		if (progressFragment != null && progressFragment.isAdded()) {
			getSupportFragmentManager().beginTransaction().remove(progressFragment).commit();
		}
	}

	private void showEmailFragment(){
		if (emailFragment == null || !emailFragment.isAdded()) {
			emailFragment = EmailFragment.newInstance();

			getSupportFragmentManager().beginTransaction().add(R.id.page_container, emailFragment, emailFragment.TAG).addToBackStack(emailFragment.TAG).commit();
		}
	}

	private void hideEmailFragment(){
		if (emailFragment != null && emailFragment.isAdded()) {
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().remove(emailFragment).commit();
			fm.popBackStack();
		}
	}

	private void showAvatarFragment(){
		if (avatarFragment == null || !avatarFragment.isAdded()) {
			avatarFragment = AvatarSelectionFragment.newInstance(null);

			getSupportFragmentManager().beginTransaction().add(R.id.page_container, avatarFragment, AvatarSelectionFragment.TAG).addToBackStack(AvatarSelectionFragment.TAG).commit();
		}
	}

	private void hideAvatarFragment(){
		if (avatarFragment != null && avatarFragment.isAdded()) {
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().remove(avatarFragment).commit();
			fm.popBackStack();
			// Clearing the field makes the next show build a new picker.
			avatarFragment = null;
		}
	}

	private void showContactSyncFragment(){
		if (contactSyncFragment == null || !contactSyncFragment.isAdded()) {
			contactSyncFragment = ContactSyncFragment.newInstance();

			// Sync has no back-stack entry; showLowContactFragment removes it directly.
			getSupportFragmentManager().beginTransaction().add(R.id.page_container, contactSyncFragment, contactSyncFragment.TAG).commit();
		}
	}

	private void hideContactSyncFragment(){
		if (contactSyncFragment != null && contactSyncFragment.isAdded()) {
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().remove(contactSyncFragment).commit();
			contactSyncFragment = null;
		}
	}

	private void showLowContactFragment(int friendCount) {
		if (lowContactFragment == null || !lowContactFragment.isAdded()) {
			lowContactFragment = LowContactFragment.newInstance(friendCount);

			getSupportFragmentManager().beginTransaction().add(R.id.page_container, lowContactFragment, lowContactFragment.TAG).addToBackStack(lowContactFragment.TAG).commit();
			// The sync page is removed only after the low-contact page is committed, so the
			// container is never left empty between them.
			hideContactSyncFragment();
		}
	}

	private void hideLowContactFragment(){
		if (lowContactFragment != null && lowContactFragment.isAdded()) {
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().remove(lowContactFragment).commit();
			fm.popBackStack();
			// Cleared so that USER_UPDATED stops refreshing a page that is gone.
			lowContactFragment = null;
		}
	}

	private void showHelpFragment() {

		if (helpFragment == null || !helpFragment.isAdded()) {
			helpFragment = ContactHelpFragment.newInstance();

			getSupportFragmentManager().beginTransaction().add(R.id.page_container, helpFragment, helpFragment.TAG).addToBackStack(helpFragment.TAG).commit();
		}
	}

	@Override
	public void changeAvatarSelected() {
		showAvatarFragment();
	}

	@Override
	public void onNext() {
		showContactSyncFragment();
	}

	@Override
	public void onEmailInteraction(final String email){
		showProgressFragment();
		createUser(email);
	}
	@Override
	public void onProgressComplete(){
	}

	@Override
	public void OnAvatarSelection(ChatAvatar avatar) {
		// A null avatar leaves the picker open and the user unchanged.
		if (avatar != null) {

			ChatUser me = AppState.getUser();
			// Stores the avatar id as the user's default, updates the profile page, and only then
			// closes the picker.
			me.DefaultAvatar = avatar.Id;
			AppState.updateUser(me);

			if (profileFragment != null)
			{
				profileFragment.fillAvatar(avatar);
			}

			hideAvatarFragment();
		}
	}

	@Override
	public void OnConversationAvatarSelection(ChatAvatar avatar, UUID conversationId) {
	}


	@Override
	public void startSync() {
		AppController.getInstance().loadProviderContacts();
	}

	@Override
	public void onboardComplete() {
		goToConversations();
	}

	@Override
	public void noFriends(int friendCount) {
		showLowContactFragment(friendCount);
	}

	@Override
	public void onFacebook() {
		AppController.getInstance().doFacebookOAuth(this);
	}


	@Override
	public void onHelpSelected() {
		showHelpFragment();
	}

	@Override
	public void onInvite() {
		goToInvite();
	}

	@Override
	public void onFinishSelected() {
		// Marks onboarding complete before leaving; onboardComplete, by contrast, leaves without
		// marking it.
		AppController.getInstance().setOnboardCompleted();
		goToConversations();
	}

}
