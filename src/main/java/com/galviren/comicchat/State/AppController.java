/*
 * Created by the platform before any activity. onCreate publishes the instance, opens AppState,
 * creates a device with a random UID when none is stored, and registers bus handlers for invite
 * pushes and stored avatar images. The request methods build a new ChatClient per call and pass it
 * AppState's user and device. The reply methods (…Completed, process…, update…) write to AppState
 * and then raise events in one of three ways: directly on the calling thread, through raiseOnMain
 * on the main looper, or through raiseAfterWrites behind the serial AsyncTask executor.
 * requestFailed maps the tag of a failed request to the event its screen waits for.
 */
package com.galviren.comicchat.State;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.galviren.comicchat.ComicActivity;
import com.galviren.comicchat.Model.ChatAttachment;
import com.galviren.comicchat.Model.ChatService.AvatarAttachment;
import com.galviren.comicchat.Model.ChatService.AvatarResponse;
import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.Model.ChatService.ChatDevice;
import com.galviren.comicchat.Model.ChatService.ChatError;
import com.galviren.comicchat.Model.ChatService.ChatMessage;
import com.galviren.comicchat.Model.ChatService.ChatParticipant;
import com.galviren.comicchat.Model.ChatService.ChatPreferences;
import com.galviren.comicchat.Model.ChatService.ChatResponse;
import com.galviren.comicchat.Model.ChatService.ChatUser;
import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.Model.ChatService.ConversationResponse;
import com.galviren.comicchat.Model.ChatService.DeviceUpdateResponse;
import com.galviren.comicchat.Model.ChatService.FileObject;
import com.galviren.comicchat.Model.ChatService.FindFriendResponse;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.Model.ChatService.NewMessageResponse;
import com.galviren.comicchat.Model.ChatService.NewUser;
import com.galviren.comicchat.Model.ChatService.NewUserResponse;
import com.galviren.comicchat.Model.DataProvider;
import com.galviren.comicchat.Model.Emote;
import com.galviren.comicchat.Model.ProviderType;
import com.galviren.comicchat.Model.Push.AndroidPushMessage;
import com.galviren.comicchat.Providers.ProviderAccess;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.ServiceClients.ChatClient;
import com.galviren.comicchat.ServiceClients.SignalR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Application. It owns the Volley queue and the SignalR connection, stands between the screens
 * and ChatClient, stores what the server answers through AppState and raises the PubSubBus events
 * the screens wait for, and keeps the app's preferences and notifications.
 */
public class AppController extends Application implements IComixController {

    private static final String TAG = "AppController";
    private static final String PREFS = "comicchat";
    private static final String PREF_ONBOARD_COMPLETED = "onboardCompleted";
    private static final String PREF_MYSTERY = "mysteryEnabled";
    private static final String PREF_INVITE_URL = "inviteUrl";
    private static final String PREF_NEXT_ASK = "nextAskTime";
    private static final String PREF_RATED = "rated";
    private static final String PREF_NEVER_RATE = "neverRate";
    private static final String PREF_HAS_SHARED = "hasShared";
    /** The key SettingsActivity stores the notification setting under. */
    public static final String PREF_NOTIFICATIONS = "notifications_enabled";
    /**
     * Three days in milliseconds, 259,200,000, which setNextAskTime adds to the current time to
     * get the earliest next rating prompt.
     */
    private static final long RATE_ASK_INTERVAL = 3L * 24 * 60 * 60 * 1000;
    /**
     * Longest side, in pixels, of an uploaded photo; it is also the target when the photo is
     * sampled down during decoding.
     */
    private static final int UPLOAD_SIZE = 1024;
    private static final String TYPEFACE_ASSET = "fonts/comic.ttf";

    /**
     * Set in onCreate; getInstance returns null before the Application has been created.
     */
    private static AppController instance;

    /** Frame ids with a request in flight. */
    public static final Set<Long> frameRequestSet = Collections.synchronizedSet(new HashSet<Long>());
    /** The device's memory class in MB. */
    public static int memoryClass;

    /**
     * Epoch milliseconds of the last sync of each kind, where 0 means none yet; the loaders set
     * them when a sync starts, and some replies set them again when it ends.
     */
    public long lastConversationSync = 0;
    public long lastContactSync = 0;
    public long lastAvatarSync = 0;
    /**
     * Used as the number on each notification; clearNotifications resets it to 0.
     */
    public int messageCount = 0;
    public NotificationManager notifyManager;

    private RequestQueue requestQueue;
    private Typeface typeface;
    private SignalR signalR;
    /**
     * A single thread, so connects and pings run one at a time, in the order they are submitted.
     */
    private final ExecutorService signalRExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Avatar ids with an image request in flight. */
    private final Set<Long> avatarRequestSet = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Counts activities between onStart and onStop across the whole app; any value above 0 means
     * an activity is visible.
     */
    private int startedActivities = 0;
    /**
     * Starts at 1, grows with each call to getNextNotifyId and is never reset.
     */
    private int nextNotifyId = 1;
    /** The attachment whose download is under way; the error callback has no attachment argument. */
    private AvatarAttachment pendingDownload;

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // AppState is opened first, because the device check below reads it.
        AppState.getInstance(this);

        // A device is built only when none is stored; its random UID lasts until initializeUser
        // replaces it with the server's key.
        if (AppState.getDevice() == null) {
            ChatDevice device = new ChatDevice();
            device.init(getAppVersion(this), this);
            device.UID = UUID.randomUUID();
            AppState.updateDevice(device);
        }

        // Read once at start and reported by getMetrics.
        memoryClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
        notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            // A missing or unreadable font asset is logged and leaves typeface null, which
            // setTypeface then skips.
            typeface = Typeface.createFromAsset(getAssets(), TYPEFACE_ASSET);
        } catch (Exception e) {
            Log.w(TAG, "No comic typeface, the default font stays");
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Paired with onActivityStopped. When the app moves between its own activities,
                // the new one starts before the old one stops, so the count does not drop to 0 in
                // between.
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // A push of type 2 says an invite frame is ready to fetch.
        PubSubBus.RegisterEventHandler(ChatEvent.INVITE_FRAME_NOTIFICATION, TAG, new ChatCallback() {
            @Override
            public void run() {
                new ChatClient().getInviteFrame(AppState.getUser(), AppState.getDevice());
            }
        });

        // An avatar's image request is over when the image is stored.
        PubSubBus.RegisterEventHandler(ChatEvent.AVATARS_UPDATED, TAG, new ChatCallback() {
            @Override
            public void run() {
                // UpdateAvatars raises this event with null data, and then no request id is
                // released.
                if (getData() instanceof ChatAvatar) {
                    avatarRequestSet.remove(((ChatAvatar) getData()).Id);
                }
            }
        });

        // Raised last, once the device exists and both handlers are registered.
        PubSubBus.RaiseEvent(ChatEvent.INIT_COMPLETE, null);
    }

    //region Device and context helpers

    public Display getDisplay() {
        return ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    }

    public int getAppVersion(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public String getAppVersionString(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isAppForeGround() {
        return startedActivities > 0;
    }

    public long getAvailableMemInMb() {
        Runtime rt = Runtime.getRuntime();
        // Heap still available: the maximum heap minus the used part (total minus free), in MB.
        // Example: max 256, total 100 and free 20 give 256 − 80 = 176.
        return (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / (1024L * 1024L);
    }

    public String getMetrics() {
        // Locale.US keeps the digits and separators the same whatever the device locale is.
        return String.format(Locale.US, "version %s (%d), %s %s, Android %s (API %d), memory class %d MB, free %d MB",
                getAppVersionString(this), getAppVersion(this), Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT, memoryClass, getAvailableMemInMb());
    }

    public void setTypeface(TextView v) {
        if (typeface != null) {
            v.setTypeface(typeface);
        }
    }

    //endregion

    //region Preferences

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    public boolean isOnboardCompleted() {
        return prefs().getBoolean(PREF_ONBOARD_COMPLETED, false);
    }

    public void setOnboardCompleted() {
        // commit writes synchronously, so the flag is on disk when the call returns.
        prefs().edit().putBoolean(PREF_ONBOARD_COMPLETED, true).commit();
    }

    public boolean mysteryEnabled() {
        return prefs().getBoolean(PREF_MYSTERY, false);
    }

    public void setMystery(boolean on) {
        // The local value is stored first and read back by mysteryEnabled; the same value is then
        // sent to the server.
        prefs().edit().putBoolean(PREF_MYSTERY, on).commit();
        ChatPreferences p = new ChatPreferences();
        p.MysteryEnabled = on;
        new ChatClient().updatePrefs(AppState.getUser(), AppState.getDevice(), p);
    }

    public void setUrlPref(String url) {
        prefs().edit().putString(PREF_INVITE_URL, url).commit();
    }

    public String getUrlFromPref() {
        return prefs().getString(PREF_INVITE_URL, null);
    }

    public boolean hasRated() {
        return prefs().getBoolean(PREF_RATED, false);
    }

    public void setRated() {
        prefs().edit().putBoolean(PREF_RATED, true).commit();
    }

    public void setNeverRate() {
        prefs().edit().putBoolean(PREF_NEVER_RATE, true).commit();
    }

    public void setHasShared() {
        prefs().edit().putBoolean(PREF_HAS_SHARED, true).commit();
    }

    public void setNextAskTime() {
        prefs().edit().putLong(PREF_NEXT_ASK, System.currentTimeMillis() + RATE_ASK_INTERVAL).commit();
    }

    /**
     * Asked only of users who have shared a frame, never after "never", and not before the next
     * ask time (a first share asks at once).
     */
    public boolean canPromptRate() {
        SharedPreferences p = prefs();
        // All three conditions must hold. Example: after a first share, with "never" unset and no
        // ask time stored, the time defaults to 0 and the prompt is allowed at once; after
        // setNextAskTime it waits three days.
        return p.getBoolean(PREF_HAS_SHARED, false) && !p.getBoolean(PREF_NEVER_RATE, false)
                && System.currentTimeMillis() >= p.getLong(PREF_NEXT_ASK, 0);
    }

    //endregion

    //region Networking plumbing

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // The queue is created on the first request, with the application context, and reused
        // after that.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        // The tag comes back through requestError, where requestFailed chooses the recovery by it.
        req.setTag(tag);
        requestQueue.add(req);
    }

    public void requestError(VolleyError error, String tag) {
        Log.e(TAG, "Request " + tag + " failed: " + error);
        requestFailed(tag);
    }

    public void requestError(ChatError error, String tag) {
        Log.e(TAG, "Request " + tag + " answered an error: " + error.Code + " " + error.Message);
        requestFailed(tag);
    }

    /**
     * Raises what the screens wait for, so that a failed request does not leave them waiting.
     */
    private void requestFailed(String tag) {
        // The failed request's tag carries no avatar id, so every id in flight is released; the
        // next UpdateAvatars can then request the missing images again.
        if (tag.equals("get_avatar_image")) {
            avatarRequestSet.clear();
        } else if (tag.equals("user_search") || tag.equals("v2_user_search")) {
            // Both search versions end the contact sync, just as an empty result does in
            // updateContacts.
            syncRequestCompleted();
        } else if (tag.equals("request_invite")) {
            // Null data tells the invite screen that no frame came.
            PubSubBus.RaiseEvent(ChatEvent.INVITE_FRAME_UPDATED, null);
        } else if (tag.equals("download_attachment")) {
            AvatarAttachment attachment = pendingDownload;
            if (attachment != null) {
                // An empty LocalUri marks the download as failed, as in the failure path of
                // downloadComplete.
                attachment.LocalUri = "";
                AppState.updateAttachment(attachment);
            }
            raiseOnMain(ChatEvent.DOWNLOAD_COMPLETE, attachment);
        }
    }

    /**
     * AppState writes the user on the serial AsyncTask executor; an event raised from a task
     * queued behind those writes reaches handlers that already see them.
     */
    private void raiseAfterWrites(final ChatEvent event, final Object data) {
        // execute() uses the serial executor, so this task runs after the tasks that were queued
        // before it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                PubSubBus.RaiseEvent(event, data);
                return null;
            }
        }.execute();
    }

    /**
     * For the events whose handlers touch views, or throttle flags and timers kept on the main
     * thread.
     */
    private void raiseOnMain(final ChatEvent event, final Object data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PubSubBus.RaiseEvent(event, data);
            }
        });
    }

    //endregion

    //region SignalR

    /**
     * Connects the hub on a single background thread, as its waits block; calls from several
     * screens queue up behind each other.
     */
    public void initSignalR() {
        // Returns at once; the connect runs on signalRExecutor.
        signalRExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ChatUser user = AppState.getUser();
                ChatDevice device = AppState.getDevice();
                // Nothing is connected until both the user and the device hold server keys.
                if (user == null || user.UID == null || device == null || device.UID == null) return;
                // A single SignalR object is reused; later calls only reconnect it.
                if (signalR == null) {
                    signalR = new SignalR();
                }
                signalR.reConnect();
            }
        });
    }

    public void checkSignalR() {
        // The reconnect is queued first, so the ping below runs after it on the same thread.
        initSignalR();
        signalRExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (signalR != null) signalR.Marco();
            }
        });
    }

    //endregion

    //region User, device and verification

    /**
     * Stores the new user and device keys; AUTH_COMPLETED follows once the user row is written.
     */
    public void initializeUser(NewUserResponse r, ChatUser cu) {
        NewUser nu = r.Response;
        // The server's key and default avatar overwrite the local user; a null username from the
        // server keeps the locally typed one.
        cu.UID = nu.userKey;
        if (nu.username != null) cu.Username = nu.username;
        cu.DefaultAvatar = nu.defaultAvatar;
        // A resent verification creates the stored user again, which has its address already.
        if (cu.Email != null && !AppState.hasProviderType(ProviderType.Email)) {
            DataProvider email = new DataProvider(ProviderType.Email);
            email.ProviderId = cu.Email;
            cu.providers.add(email);
        }
        if (nu.preferences != null) {
            // The server's mystery setting replaces the local one without being sent back.
            prefs().edit().putBoolean(PREF_MYSTERY, nu.preferences.MysteryEnabled).commit();
        }

        ChatDevice device = AppState.getDevice();
        // The device takes the server's key and starts unverified; verifyDevice sets the flag when
        // the server reports the user as verified.
        device.UID = nu.deviceKey;
        device.IsVerified = false;
        AppState.updateDevice(device);
        // The user is written last; both branches below raise their event from the serial
        // executor, which puts it behind these writes.
        AppState.updateUser(cu);

        // For a verified user, verifyDevice runs on the serial executor and raises DEVICE_VERIFY
        // instead of AUTH_COMPLETED.
        if (nu.isVerified) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    verifyDevice();
                    return null;
                }
            }.execute();
        } else {
            raiseAfterWrites(ChatEvent.AUTH_COMPLETED, Boolean.TRUE);
        }
    }

    public void checkVerifyState() {
        new ChatClient().checkVerificationState(AppState.getUser(), AppState.getDevice());
    }

    public void verifyDevice() {
        ChatDevice device = AppState.getDevice();
        device.IsVerified = true;
        AppState.updateDevice(device);
        // Raised on the caller's thread, which is the serial executor when initializeUser is the
        // caller.
        PubSubBus.RaiseEvent(ChatEvent.DEVICE_VERIFY, null);
    }

    /**
     * The server keeps no separate resend call: asking it to create the stored user again sends
     * a new verification link for this device.
     */
    public void resendVerify() {
        ChatUser user = AppState.getUser();
        // Does nothing before a user has been stored.
        if (user != null) {
            new ChatClient().createUser(user, Locale.getDefault().toString(), AppState.getDevice(), null);
        }
    }

    public void processDeviceUpdate(DeviceUpdateResponse r) {
        // Nothing in the app acts on the server's answer.
    }

    public void updateUsername(String name) {
        ChatUser user = AppState.getUser();
        // The name is saved locally before the server call, and USER_UPDATED follows in
        // UserUpdateCompleted.
        user.Username = name;
        AppState.updateUser(user);
        new ChatClient().userUpdate(user, AppState.getDevice());
    }

    public void UserUpdateCompleted(ChatResponse r) {
        PubSubBus.RaiseEvent(ChatEvent.USER_UPDATED, null);
    }

    //endregion

    //region Facebook

    /**
     * Opens the Facebook session, then either signs up with it (no user yet) or adds it to the
     * user and looks for friends. The session calls block, so they run off the UI thread.
     */
    public void doFacebookOAuth(final Activity a) {
        Session session = Session.getActiveSession();
        // An open session is reused; otherwise one is opened with the activity and allowed to show
        // the login UI.
        if (session == null || !session.isOpened()) {
            session = Session.openActiveSession(a, true);
        }
        final Session open = session;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // executeAndWait blocks this worker until the callback below has run.
                com.facebook.Request.newMeRequest(open, new com.facebook.Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser fbUser, Response response) {
                        // No Graph user came back: the session is closed and its token cleared.
                        if (fbUser == null) {
                            failFacebook();
                            return;
                        }
                        DataProvider provider = new DataProvider(ProviderType.Facebook);
                        provider.ProviderId = fbUser.getId();
                        provider.auth_token = open.getAccessToken();

                        ChatClient cc = new ChatClient();
                        ChatUser user = AppState.getUser();
                        // With no local user, the app signs up with Facebook as the first
                        // provider. An existing user without Facebook gets it added, followed by a
                        // contact sync. A user who already has Facebook gets nothing done.
                        if (user == null) {
                            user = new ChatUser();
                            user.Username = fbUser.getName();
                            user.providers.add(provider);
                            cc.createUser(user, Locale.getDefault().toString(), AppState.getDevice(), provider);
                        } else if (!AppState.hasProviderType(ProviderType.Facebook)) {
                            user.providers.add(provider);
                            cc.addProvider(user, AppState.getDevice(), provider);
                            loadProviderContacts();
                        }
                    }
                }).executeAndWait();
                return null;
            }
        }.execute();
    }

    public void failFacebook() {
        Log.w(TAG, "Facebook sign-in failed or was cancelled");
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    //endregion

    //region Contacts

    public void getContact(UUID friendKey) {
        new ChatClient().getUserDetails(AppState.getUser(), AppState.getDevice(), friendKey);
    }

    /**
     * Asks each provider for friends, then the server for the users among them and those who share
     * a conversation with me. It always ends in CONTACTS_SYNC_COMPLETED.
     */
    public void loadProviderContacts() {
        // Stamped when the sync starts, and again in syncRequestCompleted when it ends with no
        // matches.
        lastContactSync = System.currentTimeMillis();
        // Runs on the thread pool rather than the serial executor, so slow provider lookups do not
        // hold up tasks queued there.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ChatUser user = AppState.getUser();
                ArrayList<ChatContact> friends = new ArrayList<ChatContact>();
                HashSet<Integer> types = new HashSet<Integer>();
                for (DataProvider dp : user.providers) {
                    // One lookup per provider type: a second provider of a type already asked is
                    // skipped.
                    if (types.add(dp.Type)) {
                        ArrayList<ChatContact> found = ProviderAccess.getFriends(dp);
                        // A provider that returns null adds no friends, and the search still runs,
                        // possibly with an empty list.
                        if (found != null) friends.addAll(found);
                    }
                }
                new ChatClient().userSearchV2(friends, user.UID, AppState.getDevice(), ChatEvent.CONTACTS_UPDATED);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateContacts(FindFriendResponse ffr, ChatEvent event) {
        // On an empty result, a user match gets an empty list so its screen stops waiting, and any
        // other event ends the contact sync.
        if (ffr.Result == null || ffr.Result.isEmpty()) {
            if (event.equals(ChatEvent.USER_MATCH_COMPLETED)) {
                PubSubBus.RaiseEvent(ChatEvent.USER_MATCH_COMPLETED, new ArrayList<ChatContact>());
            } else {
                syncRequestCompleted();
            }
        } else {
            AppState.updateContacts(ffr.Result, event);
        }
    }

    /**
     * The conversation list shows the contacts too, so it is told to refresh.
     */
    public void syncRequestCompleted() {
        lastContactSync = System.currentTimeMillis();
        PubSubBus.RaiseEvent(ChatEvent.CONTACTS_SYNC_COMPLETED, null);
        // The contact event goes out on the caller's thread, while the list refresh is posted to
        // the main looper.
        raiseOnMain(ChatEvent.CONVERSATIONS_UPDATED, null);
    }

    //endregion

    //region Avatars

    public void loadAvatars() {
        lastAvatarSync = System.currentTimeMillis();
        ChatUser user = AppState.getUser();
        ChatDevice device = AppState.getDevice();
        // The authenticated call is used only when both the user and the device hold server keys;
        // otherwise the public avatar list is requested.
        if (user != null && user.UID != null && device != null && device.UID != null) {
            new ChatClient().getAvatarsAuthenticated(user, device);
        } else {
            new ChatClient().getAvatars();
        }
    }

    public void UpdateAvatars(AvatarResponse r) {
        if (r.Response != null) {
            for (ChatAvatar a : r.Response) {
                ChatAvatar stored = AppState.getAvatar(a.Id);
                // The stored image is kept when the versions match, so only new or changed avatars
                // are fetched. Example: a stored v2 with an image and a server v2 reuse it; a
                // server v3 leaves ImageData null, and the image is requested.
                if (stored != null && stored.Version == a.Version && stored.ImageData != null) {
                    a.ImageData = stored.ImageData;
                }
                AppState.setAvatar(a);
                if (a.ImageData == null) {
                    getAvatarImage(a);
                }
            }
        }
        lastAvatarSync = System.currentTimeMillis();
        // Raised with null data, so the handler registered in onCreate releases no request id
        // here.
        PubSubBus.RaiseEvent(ChatEvent.AVATARS_UPDATED, null);
    }

    public void getAvatarImage(ChatAvatar a) {
        // add returns false for an id already in flight, so each avatar has at most one image
        // request open at a time.
        if (avatarRequestSet.add(a.Id)) {
            new ChatClient().getAvatarImage(a);
        }
    }

    public void setMyAvatar(ChatAvatar a) {
        new ChatClient().setAvatar(AppState.getUser(), AppState.getDevice(), a.Id);
    }

    public void changeAvatarComplete(long avatar) {
        ChatUser user = AppState.getUser();
        // Applied only here, once the server has confirmed; setMyAvatar changes nothing locally.
        user.DefaultAvatar = avatar;
        AppState.updateUser(user);
        raiseAfterWrites(ChatEvent.USER_UPDATED, null);
    }

    public void setConversationAvatar(ChatAvatar a, UUID conversationId) {
        new ChatClient().setConversationAvatar(AppState.getUser(), AppState.getDevice(), conversationId, a.Id);
    }

    public void changeConversationAvatarComplete(long avatar, UUID conversationId) {
        Conversation c = AppState.getConversation(conversationId);
        // A change for a conversation that is not stored is dropped.
        if (c != null) {
            c.Avatar = avatar;
            AppState.updateConversation(c);
            raiseOnMain(ChatEvent.CONVERSATIONS_UPDATED, c);
        }
    }

    //endregion

    //region Conversations

    public void getExistingConversations() {
        lastConversationSync = System.currentTimeMillis();
        new ChatClient().getMyConversations(AppState.getUser(), AppState.getDevice());
    }

    public void getConversationUpdate(UUID conversationId) {
        new ChatClient().getConversation(AppState.getUser(), AppState.getDevice(), conversationId);
    }

    public void newConversation(Conversation c, ChatMessage first) {
        new ChatClient().newConversation(c, AppState.getUser(), AppState.getDevice(), first);
    }

    @Override
    public void inviteToConversation(ChatContact chatContact, UUID conversationId) {
        new ChatClient().inviteConversation(chatContact.FriendKey, AppState.getUser(), AppState.getDevice(), conversationId);
    }

    public void inviteConversationComplete(UUID conversationId) {
        // The conversation is fetched again from the server, and its reply goes through
        // getConversationCompleted.
        getConversationUpdate(conversationId);
    }

    public void leaveConversation(UUID conversationId) {
        new ChatClient().leaveConversation(AppState.getUser(), AppState.getDevice(), conversationId);
    }

    public void leaveConversationComplete(UUID conversationId) {
        // Removed locally before either event is raised, so handlers no longer find the
        // conversation.
        AppState.removeConversation(conversationId);
        PubSubBus.RaiseEvent(ChatEvent.CONVERSATION_LEAVE_COMPLETE, conversationId);
        raiseOnMain(ChatEvent.CONVERSATIONS_UPDATED, null);
    }

    public void setConversationTopic(String newTopic, UUID conversationId) {
        new ChatClient().setConversationTopic(AppState.getUser(), AppState.getDevice(), conversationId, newTopic);
    }

    public void setTopicCompleted(ConversationResponse r) {
        if (r.Response != null) {
            for (Conversation c : r.Response) {
                processConversation(c, true);
            }
        }
    }

    public void createConversation(Conversation c) {
        // Stored before either event. CONVERSATION_CREATED is raised at once on the caller's
        // thread, while the list update waits for the main looper.
        storeConversation(c);
        raiseOnMain(ChatEvent.CONVERSATIONS_UPDATED, c);
        PubSubBus.RaiseEvent(ChatEvent.CONVERSATION_CREATED, c);
    }

    public void getAllConversationsCompleted(ConversationResponse r) {
        // Starts with every stored id and strikes each one the server returns; the ids left over
        // are deleted. Example: stored A, B and C with A and C returned removes B.
        HashSet<UUID> gone = AppState.getAllConversationIds();
        if (r.Response != null) {
            for (Conversation c : r.Response) {
                // notify is false here, so a single CONVERSATIONS_UPDATED is raised after the
                // whole list.
                processConversation(c, false);
                gone.remove(c.UID);
            }
        }
        for (UUID id : gone) {
            AppState.removeConversation(id);
        }
        lastConversationSync = System.currentTimeMillis();
        // LOAD_STATE_COMPLETE is posted after the list update, so its handlers run after the list
        // has been refreshed.
        raiseOnMain(ChatEvent.CONVERSATIONS_UPDATED, null);
        raiseOnMain(ChatEvent.LOAD_STATE_COMPLETE, null);
    }

    public void getConversationCompleted(ConversationResponse r) {
        if (r.Response != null) {
            for (Conversation c : r.Response) {
                processConversation(c, true);
            }
        }
        raiseOnMain(ChatEvent.LOAD_STATE_COMPLETE, null);
    }

    /**
     * Stores a conversation from the server, then its frames: those that came with their image
     * are stored at once, the others are requested.
     */
    public void processConversation(Conversation c, boolean notify) {
        // The conversation is stored before its frames, so processFrame finds it and does not
        // request it again.
        storeConversation(c);
        if (c.NewFrames != null) {
            for (FrameResponse fr : c.NewFrames) {
                // A frame with a non-empty image is stored now; a frame without one is requested
                // by its id.
                if (fr.Base64ImageData != null && !fr.Base64ImageData.isEmpty()) {
                    processFrame(fr);
                } else {
                    requestFrame(c.UID, fr.FrameId);
                }
            }
        }
        if (c.OldFrames != null) {
            for (Long frameId : c.OldFrames) {
                // Old frames are requested only when they are not stored locally.
                if (AppState.getFrame(frameId, false) == null) {
                    requestFrame(c.UID, frameId);
                }
            }
        }
        if (notify) {
            raiseOnMain(ChatEvent.CONVERSATIONS_UPDATED, c);
        }
    }

    /**
     * The database refuses a conversation without topic or time and a participant without name,
     * so those are filled in before it is written. The hub and a sync may bring the same
     * conversation at once: one is written at a time, as its participants are replaced.
     */
    private synchronized void storeConversation(Conversation c) {
        // Defaults for the fields the database requires. Example: a null topic becomes "", and a
        // null time becomes now.
        if (c.Topic == null) c.Topic = "";
        if (c.LastUpdated == null) c.LastUpdated = System.currentTimeMillis();
        if (c.LastEmote == null) c.LastEmote = Emote.NEUTRAL;
        Conversation stored = AppState.getConversation(c.UID);
        // The higher frame id is kept, so a reply older than a frame that processFrame has already
        // stored does not move LastFrame back. Example: stored 42 and incoming 40 keep 42.
        if (stored != null && stored.LastFrame > c.LastFrame) c.LastFrame = stored.LastFrame;
        AppState.updateConversation(c);
        if (c.Participants != null) {
            for (ChatParticipant cp : c.Participants) {
                if (cp.username == null) {
                    ChatContact contact = AppState.getContact(cp.userKey);
                    // The name comes from the contact list, or is empty when there is no contact
                    // or the contact has no name.
                    cp.username = contact != null && contact.Username != null ? contact.Username : "";
                }
            }
            AppState.updateParticipants(c);
        }
    }

    //endregion

    //region Frames and messages

    public void requestFrame(UUID conversationId, long frameId) {
        new ChatClient().getFrame(AppState.getUser(), AppState.getDevice(), conversationId, frameId);
    }

    /**
     * Runs on the caller's thread.
     */
    public void processFrame(FrameResponse fr) {
        // A pending photo hands its local file to the frame's attachment before the frame is
        // stored.
        AppState.clearPendingMessages(fr);
        AppState.updateFrame(fr);
        Conversation c = AppState.getConversation(fr.ConversationId);
        // A frame for an unknown conversation triggers a fetch of that conversation, and the frame
        // itself stays stored.
        if (c == null) {
            getConversationUpdate(fr.ConversationId);
        } else if (fr.FrameId >= c.LastFrame) {
            c.LastFrame = fr.FrameId;
            c.LastUpdated = System.currentTimeMillis();
            AppState.updateConversation(c);
        }
        // Ends the timer that sendMessage started; only the first frame after a send ends it.
        if (AppState.AwaitingFrame) {
            AppState.AwaitingFrame = false;
            FlurryAgent.endTimedEvent("Awaiting_Frame");
        }
        raiseOnMain(ChatEvent.FRAME_UPDATED, fr);
        if (c != null) raiseOnMain(ChatEvent.CONVERSATIONS_UPDATED, c);
        // A notification is shown only while no activity is started and the frame is not marked
        // viewed.
        if (!isAppForeGround() && !fr.Viewed) notifyFrame(fr);
    }

    public void processInviteFrame(FrameResponse fr) {
        // The Base64 image is decoded before the event, so handlers get the frame ready to show.
        fr.popImageDataFromBase64();
        PubSubBus.RaiseEvent(ChatEvent.INVITE_FRAME_UPDATED, fr);
    }

    public void processAttachmentReady(AndroidPushMessage apm) {
        // The attachment is marked ready, and then the frame is requested again.
        AppState.setAttachmentReady(apm);
        requestFrame(apm.ConversationId, apm.FrameId);
    }

    public void sendMessage(ChatMessage m) {
        // The flag is cleared by the next processFrame, which also ends the timed event.
        AppState.AwaitingFrame = true;
        new ChatClient().sendMessage(AppState.getUser(), AppState.getDevice(), m);
    }

    /**
     * The reply carries the server's message id, which the photo upload needs, so a photo goes up
     * only now.
     */
    public void updateMessage(NewMessageResponse r, ChatMessage m) {
        // m is updated in place and stored with the server's id before MESSAGE_ACK is raised.
        m.Id = r.Id;
        AppState.updateMessage(m);
        if (m.Content == null) {
            // The frame may have come over the hub before this reply: then the pending copy goes.
            AppState.clearAttachmentMessages(m);
        }
        PubSubBus.RaiseEvent(ChatEvent.MESSAGE_ACK, m);
        // A photo that is not yet uploaded (Uploaded false or null) is decoded, shrunk and
        // uploaded; a bitmap that cannot be read ends in uploadAttachment's null check.
        if (m.Content != null && !Boolean.TRUE.equals(m.Content.Uploaded)) {
            uploadAttachment(scaleBitmapForUpload(getBitmapFromUri(m.Content.LocalUri)), m.ConversationUID, m);
        }
    }

    //endregion

    //region Attachments, images and sharing

    /**
     * Decodes a file path or a content:// address, sampled down to the upload size; null when it
     * cannot be read.
     */
    public Bitmap getBitmapFromUri(String localUri) {
        if (localUri == null || localUri.isEmpty()) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size. The sample size is computed from it, and the
            // second pass decodes the pixels.
            options.inJustDecodeBounds = true;
            decode(localUri, options);
            options.inSampleSize = com.galviren.comicchat.util.BitmapHelper.calculateInSampleSize(options, UPLOAD_SIZE, UPLOAD_SIZE);
            options.inJustDecodeBounds = false;
            return decode(localUri, options);
        } catch (Exception e) {
            Log.e(TAG, "Cannot decode " + localUri, e);
            return null;
        }
    }

    private Bitmap decode(String localUri, BitmapFactory.Options options) throws Exception {
        if (localUri.startsWith("content://") || localUri.startsWith("file://")) {
            InputStream in = getContentResolver().openInputStream(Uri.parse(localUri));
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }
        return BitmapFactory.decodeFile(localUri, options);
    }

    public Bitmap scaleBitmapForUpload(Bitmap b) {
        if (b == null) return null;
        int longest = Math.max(b.getWidth(), b.getHeight());
        // Within bounds, the same bitmap is returned, not a copy.
        if (longest <= UPLOAD_SIZE) return b;
        // Example: 3000×2000 gives scale 1024 / 3000 ≈ 0.341, so the result is 1024×683.
        float scale = (float) UPLOAD_SIZE / longest;
        return Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * scale), Math.round(b.getHeight() * scale), true);
    }

    /**
     * ChatClient compresses and encodes the image on the calling thread, so the upload starts on a
     * worker thread.
     */
    public void uploadAttachment(final Bitmap b, final UUID conversationId, final ChatMessage m) {
        // A bitmap that could not be decoded ends the upload here, with no event raised.
        if (b == null) return;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new ChatClient().uploadAttachment(AppState.getUser(), AppState.getDevice(), conversationId, b, m);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void uploadCompleted(ChatMessage m, boolean success) {
        if (success && m.Content != null) {
            // On failure the message stays not uploaded; MESSAGE_ACK is raised in both cases.
            m.Content.Uploaded = true;
            AppState.updateMessage(m);
            AppState.clearAttachmentMessages(m);
        }
        PubSubBus.RaiseEvent(ChatEvent.MESSAGE_ACK, m);
    }

    public void downloadAttachment(UUID conversationId, AvatarAttachment att) {
        // Only one download is tracked: a second call before the first one ends replaces it.
        pendingDownload = att;
        new ChatClient().downloadAttachment(AppState.getUser(), AppState.getDevice(), conversationId, att);
    }

    /**
     * Writes the file into the app's files; an empty LocalUri tells MediaActivity it failed.
     */
    public void downloadComplete(ChatAttachment ca, AvatarAttachment att) {
        // Starts as failed, so a missing file body or a write error leaves it empty.
        att.LocalUri = "";
        try {
            if (ca.Base64File != null && !ca.Base64File.isEmpty()) {
                byte[] data = Base64.decode(ca.Base64File, Base64.DEFAULT);
                File dir = new File(getFilesDir(), "attachments");
                dir.mkdirs();
                // The name is the message id plus only the last path part of the server's name, so
                // the file stays inside the attachments directory; a missing name gives
                // attachment.jpg.
                File file = new File(dir, att.MessageId + "_" + (ca.Name == null ? "attachment.jpg" : new File(ca.Name).getName()));
                FileOutputStream out = new FileOutputStream(file);
                out.write(data);
                out.close();
                att.LocalUri = file.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot store the attachment", e);
        }
        // The attachment is stored whether or not the write succeeded, so MediaActivity can read
        // the outcome from LocalUri.
        AppState.updateAttachment(att);
        raiseOnMain(ChatEvent.DOWNLOAD_COMPLETE, att);
    }

    /**
     * Draws the drawable into the bottom-right corner of a mutable bitmap.
     */
    public Bitmap waterMark(Bitmap b, int drawableRes) {
        if (b == null) return null;
        Bitmap mark = BitmapFactory.decodeResource(getResources(), drawableRes);
        if (mark != null) {
            // The mark is placed at width − markWidth, height − markHeight. Canvas throws on an
            // immutable bitmap.
            new Canvas(b).drawBitmap(mark, b.getWidth() - mark.getWidth(), b.getHeight() - mark.getHeight(), null);
        }
        return b;
    }

    public String insertImage(ContentResolver cr, Bitmap b, String title, String description) {
        // Returns the address of the new image, or null when the insert fails.
        return MediaStore.Images.Media.insertImage(cr, b, title, description);
    }

    public void requestShare(UUID conversationId, String title) {
        new ChatClient().requestShare(AppState.getUser(), AppState.getDevice(), conversationId, AppState.getSelectedFrames(conversationId), title);
    }

    public void shareComplete(FileObject f) {
        raiseOnMain(ChatEvent.SHARE_CONVERSATION_READY, f);
    }

    //endregion

    //region Invites

    public void requestInviteUrl() {
        new ChatClient().getInviteUrl(AppState.getUser(), AppState.getDevice());
    }

    public void requestInviteFrame(String text, Emote emote) {
        new ChatClient().requestInvite(AppState.getUser(), AppState.getDevice(), text, emote.getIntValue());
    }

    //endregion

    //region Notifications

    public int getNextNotifyId() {
        // Post-increment, so calls return 1, 2, 3 and so on.
        return nextNotifyId++;
    }

    public void clearNotifications() {
        // Removes every notification of the app and resets the count.
        notifyManager.cancelAll();
        messageCount = 0;
    }

    /**
     * Tells of a frame that came while no screen of the app is in front, unless the notification
     * setting is off. The notification opens that conversation.
     */
    private void notifyFrame(FrameResponse fr) {
        // Read from the default preference file, where SettingsActivity stores it; a missing key
        // counts as on.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_NOTIFICATIONS, true)) return;
        Conversation c = AppState.getConversation(fr.ConversationId);
        ChatMessage last = AppState.getLastMessage(fr.FrameId);
        // One id per conversation, so a newer frame replaces that conversation's notification. The
        // same id serves as the PendingIntent request code, so each conversation keeps its own
        // intent.
        int notifyId = fr.ConversationId.hashCode();

        Intent intent = new Intent(this, ComicActivity.class);
        intent.putExtra("conversationId", fr.ConversationId.toString());
        intent.putExtra("notifyId", notifyId);
        // NEW_TASK is needed to start an activity from outside one; CLEAR_TOP reuses a
        // ComicActivity that is already in the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent with
        // these ones.
        PendingIntent pending = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(c != null ? c.getTopic() : getString(R.string.app_name))
                .setContentText(last != null && last.Text != null ? last.Text : "")
                .setNumber(messageCount)
                .setAutoCancel(true)
                .setContentIntent(pending);
        notifyManager.notify(notifyId, builder.build());
    }

    //endregion
}
