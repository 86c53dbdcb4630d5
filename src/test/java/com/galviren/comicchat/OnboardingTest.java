/*
 * Drives MainActivity's onboarding under Robolectric against the chat server held in the inherited
 * server field, with one journey per test: sign-in, email verification, Facebook, the profile
 * page, contact sync, the low-contact and help pages, invite links and version reports. Tests read
 * the app's side through AppState and AppController. They check the server's side through its
 * verifyLink and appVersion answers, or by posting to its endpoints as another user. The started
 * and toast helpers build conditions for waitFor. launch builds a new activity over whatever state
 * earlier steps of the same test stored.
 */
package com.galviren.comicchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galviren.comicchat.Fragments.ContactHelpFragment;
import com.galviren.comicchat.Fragments.EmailFragment;
import com.galviren.comicchat.Fragments.LowContactFragment;
import com.galviren.comicchat.Fragments.VerifyFragment;
import com.galviren.comicchat.Model.ProviderType;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.Callable;

public class OnboardingTest extends ChatTestBase {

    /**
     * The condition turns true once the activity has asked to start an activity of the given
     * class. peekNextStartedActivity leaves the intent queued, so every later poll still sees it.
     * Before anything is started the intent is null, and the check answers false.
     */
    private Callable<Boolean> started(final android.app.Activity a, final Class<?> next) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent i = shadowOf(a).peekNextStartedActivity();
                return i != null && next.getName().equals(i.getComponent().getClassName());
            }
        };
    }

    /**
     * Compares the resource text with the latest toast. While no toast has been shown, the latest
     * text is null and equals gives false, so waitFor keeps polling.
     */
    private Callable<Boolean> toast(final int text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /**
     * Each call builds a new activity without an intent and runs it through setup. It shares the
     * stored user, device and AppState with earlier launches in the same test.
     */
    private MainActivity launch() throws Exception {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A user who opened the verification link and pressed Next on the profile page, with no contacts. */
    private MainActivity atLowContactPage() throws Exception {
        // After signUp the profile page is shown. With no contacts, Next ends on the low-contact
        // page, which the finish button marks.
        final MainActivity a = signUp("ann@example.com").get();
        a.findViewById(R.id.ll_next).performClick();
        waitFor("low-contact page", shows(a, R.id.button_finish));
        return a;
    }

    // J1

    @Test
    public void aVerifiedUserWhoseOnboardingIsNotCompleteStartsOnTheProfilePage() throws Exception {
        signUp("ann@example.com");
        MainActivity again = launch();
        waitFor("profile page", shows(again, R.id.txt_username));
        // The pause and the idle main looper let late background work post its results. A second
        // profile page added late would then be counted below.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Counting instances rather than checking for one catches a profile page added twice on
        // restart.
        int pages = 0;
        for (android.support.v4.app.Fragment f : again.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.galviren.comicchat.Fragments.ProfileFragment) pages++;
        }
        assertEquals(1, pages);
    }

    @Test
    public void aReturningUnverifiedUserLandsOnTheVerifyPageOverTheEmailPage() throws Exception {
        final MainActivity first = launch();
        waitFor("sign-in page", shows(first, R.id.ll_email));
        first.onEmailInteraction("ann@example.com");
        waitFor("verify page", () -> fragment(first, VerifyFragment.class) != null);
        // The second launch must find the user already stored, so the test waits for a UID before
        // launching again.
        waitFor("user stored", () -> AppState.getUser() != null && AppState.getUser().UID != null);

        final MainActivity again = launch();
        // The restored stack keeps the email page under the verify page, so both fragments exist.
        waitFor("verify page over the email page", () -> fragment(again, VerifyFragment.class) != null);
        assertNotNull(fragment(again, EmailFragment.class));
        // Resuming before the link is opened keeps the verify page.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(fragment(again, VerifyFragment.class));
        // The verification link was never opened, so the user stays unverified.
        assertFalse(AppState.IsVerified());
    }

    // J2, J3

    @Test
    public void pickingAnEmailAccountOfTheDeviceSignsUp() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ann@example.com", "com.google"));
        // Only the first of these two accounts is an email address.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("Ann's phone", "com.google"));
        final MainActivity a = launch();
        waitFor("sign-in page", shows(a, R.id.ll_email));
        a.findViewById(R.id.ll_email).performClick();
        waitFor("email page", shows(a, R.id.list_account));
        ListView accounts = (ListView) a.findViewById(R.id.list_account);
        // The header, the one account that is an email address, and the footer.
        assertEquals(3, accounts.getCount());
        // Position 1 is the first row after the header, which is the one email account.
        accounts.performItemClick(accounts.getChildAt(1), 1, 1);

        waitFor("verify page", () -> fragment(a, VerifyFragment.class) != null);
        assertEquals("ann@example.com", AppState.getUser().Email);
        // The server keeps a link only for a device it made wait for verification, which is the
        // path a typed email address takes.
        assertNotNull(server.verifyLink(AppState.getDevice().UID));
    }

    @Test
    public void aTypedTextThatIsNotAnEmailShowsInvalidEmailAndSendsNothing() throws Exception {
        MainActivity a = launch();
        waitFor("sign-in page", shows(a, R.id.ll_email));
        a.findViewById(R.id.ll_email).performClick();
        waitFor("email page", shows(a, R.id.ll_email_send));
        ((TextView) a.findViewById(R.id.text_email)).setText("ann at example");
        a.findViewById(R.id.ll_email_send).performClick();
        waitFor("invalid_email toast", toast(R.string.invalid_email));
        // The pause and idle give any sign-up work a chance to run, so the null user shows that
        // nothing was sent rather than that nothing had finished yet.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(AppState.getUser());
    }

    @Test
    public void aServerErrorShowsCreateUserFailed() throws Exception {
        // A second server on a free local port answers every path with HTTP 200 and a body holding
        // only an Error object. The failure therefore reaches the app as a successful response
        // that carries an error.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "{\"Error\":{\"Code\":500,\"Message\":\"refused\"}}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        failing.start();
        // The property is set before launch, so the activity built next is pointed at the failing
        // server.
        System.setProperty("comicchat.server", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            MainActivity a = launch();
            waitFor("sign-in page", shows(a, R.id.ll_email));
            a.onEmailInteraction("ann@example.com");
            waitFor("connect_create_user_failed toast", toast(R.string.connect_create_user_failed));
        } finally {
            // Stopping in finally frees the port even when the toast never comes.
            failing.stop(0);
        }
    }

    // J4

    @Test
    public void facebookFromTheSignInPageCreatesAVerifiedUserAndOnboardingGoesOn() throws Exception {
        MainActivity a = launch();
        waitFor("sign-in page", shows(a, R.id.ll_facebook));
        a.findViewById(R.id.ll_facebook).performClick();
        waitFor("profile page", shows(a, R.id.txt_username));
        // Facebook vouches for the user, so no link has to be opened.
        assertTrue(AppState.IsVerified());
        assertTrue(AppState.hasProviderType(ProviderType.Facebook));
        // The profile keeps the Facebook account's name: the server was given no username.
        assertTrue(((TextView) a.findViewById(R.id.txt_username)).getText().toString().startsWith("Stand-in "));
    }

    @Test
    public void facebookFromTheLowContactPageIsAddedToTheUserAndTheChoiceHides() throws Exception {
        final MainActivity a = atLowContactPage();
        // The view is fetched before the click, so the wait can watch the same view become GONE.
        final View facebook = fragment(a, LowContactFragment.class).getView().findViewById(R.id.ll_facebook);
        facebook.performClick();
        waitFor("Facebook choice hidden", () -> facebook.getVisibility() == View.GONE);
        assertTrue(AppState.hasProviderType(ProviderType.Facebook));
    }

    // J5, J6

    @Test
    public void afterAMinuteResendAsksTheServerForANewLinkAndCountsDown() throws Exception {
        final MainActivity a = launch();
        waitFor("sign-in page", shows(a, R.id.ll_email));
        a.onEmailInteraction("ann@example.com");
        // All three must hold before the first link is read, since the device UID and its link
        // come after the verify page.
        waitFor("verify page", () -> fragment(a, VerifyFragment.class) != null && AppState.getDevice().UID != null
                && server.verifyLink(AppState.getDevice().UID) != null);
        String firstLink = server.verifyLink(AppState.getDevice().UID);

        // The page keeps its first resume's time: a minute later, a resume shows the resend button.
        java.lang.reflect.Field started = VerifyFragment.class.getDeclaredField("timestamp");
        started.setAccessible(true);
        started.set(null, System.currentTimeMillis() - 61000);
        VerifyFragment verify = fragment(a, VerifyFragment.class);
        verify.onResume();
        View resend = verify.getView().findViewById(R.id.ll_email);
        assertEquals(View.VISIBLE, resend.getVisibility());

        resend.performClick();
        assertFalse(resend.isEnabled());
        // The server issues a new token each time it is asked again for an unverified device, so a
        // link that differs from the first shows that the request arrived.
        waitFor("a new link", () -> !firstLink.equals(server.verifyLink(AppState.getDevice().UID)));
        // Two seconds on the main looper clock leave a countdown label ending in "(5x)", a value
        // between 50 and 59.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(((TextView) resend.findViewById(R.id.button_text)).getText().toString().matches(".*\\(5\\d\\)"));
        // After another 60 seconds the countdown has run out and the button works again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        assertTrue(resend.isEnabled());
        // The static start time is put back, so later tests in the same run do not inherit it.
        started.set(null, 0L);
    }

    // J7, J8

    @Test
    public void theProfilePageStepsThroughTheAvatarsAndNextSendsNameAndAvatar() throws Exception {
        final MainActivity a = signUp("ann@example.com").get();
        // The server offers six avatars, and the wrap-around arithmetic below depends on that
        // count.
        waitFor("the server's avatars", () -> AppState.getAvatarCount() == 6);
        final TextView name = (TextView) a.findViewById(R.id.txt_avatar_name);
        long first = AppState.getUser().DefaultAvatar;
        a.findViewById(R.id.img_button_left).performClick();
        // Stepping left wraps from the first avatar to the last. For example, first 3 gives 2 and
        // first 1 gives 6.
        long left = first == 1 ? 6 : first - 1;
        assertEquals(AppState.getAvatar(left).Name, name.getText().toString());
        // Six steps right go through all six avatars and come back to the same one.
        for (long i = 0; i < 6; i++) a.findViewById(R.id.img_button_right).performClick();
        assertEquals(AppState.getAvatar(left).Name, name.getText().toString());

        TextView username = (TextView) a.findViewById(R.id.txt_username);
        // An empty name keeps Next disabled, and any text enables it.
        username.setText("");
        assertFalse(a.findViewById(R.id.ll_next).isEnabled());
        username.setText("Ann");
        assertTrue(a.findViewById(R.id.ll_next).isEnabled());
        a.findViewById(R.id.ll_next).performClick();
        waitFor("the contact sync page, then the low-contact page", shows(a, R.id.button_finish));

        JsonObject bob = otherUser("Bob");
        // The server answers only for a known pair of user and device keys, so Bob asks about Ann.
        // This reads what Next actually stored on the server.
        JsonObject found = post("/comicchat.svc/User/Detail", "{" + keys(bob) + ",\"friendKey\":\"" + AppState.getUser().UID + "\"}");
        JsonObject me = found.getAsJsonArray("Result").get(0).getAsJsonObject();
        assertEquals("Ann", me.get("Username").getAsString());
        assertEquals(left, me.get("Avatar").getAsLong());
    }

    @Test
    public void viewAllOpensThePickerAndATapSetsTheAvatar() throws Exception {
        final MainActivity a = signUp("ann@example.com").get();
        a.findViewById(R.id.view_all_button).performClick();
        // The picker position is zero-based and avatar ids start at 1, so position 2 gives avatar
        // 3.
        pickAvatar(a, 2);
        waitFor("picker closed", () -> a.findViewById(R.id.avatar_list) == null);
        assertEquals(3, AppState.getUser().DefaultAvatar);
        assertEquals(AppState.getAvatar(3L).Name, ((TextView) a.findViewById(R.id.txt_avatar_name)).getText().toString());
    }

    // J9, J10, J11

    @Test
    public void withFiveContactsOnboardingCompletesAndTheConversationsOpen() throws Exception {
        final MainActivity a = signUp("ann@example.com").get();
        UUID me = AppState.getUser().UID;
        // Each conversation shares a participant with Ann, and those participants are what the
        // contact sync finds.
        for (int i = 0; i < 5; i++) {
            startConversation(otherUser("Friend" + i), "", me);
        }
        a.findViewById(R.id.ll_next).performClick();
        waitFor("conversations screen", started(a, ConversationsActivity.class));
        // Five contacts are enough here to skip the low-contact page and complete onboarding.
        assertEquals(5, AppState.getFilteredContactCount(""));
        assertTrue(AppController.getInstance().isOnboardCompleted());
    }

    @Test
    public void aContactSearchThatFailsEndsTheSyncPageToo() throws Exception {
        final MainActivity a = signUp("ann@example.com").get();
        // With the server stopped, the contact search fails. The sync page must still give way to
        // the low-contact page.
        server.stop();
        a.findViewById(R.id.ll_next).performClick();
        waitFor("the low-contact page", shows(a, R.id.button_finish));
    }

    @Test
    public void finishWithFewContactsCompletesOnboardingAndTheNextLaunchGoesStraightThere() throws Exception {
        MainActivity a = atLowContactPage();
        TextView text = (TextView) fragment(a, LowContactFragment.class).getView().findViewById(R.id.txt_avatar);
        assertEquals(a.getString(R.string.connect_no_friends), text.getText().toString());
        a.findViewById(R.id.button_finish).performClick();
        waitFor("conversations screen", started(a, ConversationsActivity.class));
        // Completed onboarding is stored, so a new launch goes to the conversations screen without
        // any onboarding page.
        MainActivity again = launch();
        waitFor("conversations screen at once", started(again, ConversationsActivity.class));
    }

    @Test
    public void helpShowsTheHelpTextAndInviteOpensTheInviteScreen() throws Exception {
        final MainActivity a = atLowContactPage();
        a.findViewById(R.id.ll_help).performClick();
        waitFor("help page", () -> fragment(a, ContactHelpFragment.class) != null);
        View help = fragment(a, ContactHelpFragment.class).getView();
        assertEquals(a.getString(R.string.contacts_help_full_text_1), ((TextView) help.findViewById(R.id.txt_avatar)).getText().toString());
        assertTrue(help.findViewById(R.id.ll_facebook).isShown());
        help.findViewById(R.id.ll_invite).performClick();
        waitFor("invite screen", started(a, InviteActivity.class));
    }

    // J37

    @Test
    public void anInviteLinkAddsTheInviterAsAContact() throws Exception {
        signUp("ann@example.com");
        JsonObject bob = otherUser("Bob");
        final UUID bobKey = UUID.fromString(bob.get("userKey").getAsString());
        // The invite link carries the inviter's key in fk, as the server's Invite/Url answer does.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("cxc://invite?fk=" + bobKey))).setup();
        waitFor("the inviter as a contact", () -> AppState.getContact(bobKey) != null);
    }

    @Test
    public void linksToMyselfOrWithABadKeyAddNothing() throws Exception {
        signUp("ann@example.com");
        UUID me = AppState.getUser().UID;
        // A link to one's own key and a link with an unparsable key should both be ignored.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("cxc://invite?fk=" + me))).setup();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("cxc://invite?fk=not-a-key"))).setup();
        // Ann has no conversations, so any contact counted after the pause could only have come
        // from these links.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, AppState.getFilteredContactCount(""));
    }

    // J40

    @Test
    public void aNewerInstalledVersionIsReportedToTheServerOnce() throws Exception {
        signUp("ann@example.com");
        final UUID device = AppState.getDevice().UID;
        // The package manager now reports a higher versionCode than the one the device registered
        // with, and the next launch should send it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        launch();
        waitFor("the new version on the server", () -> server.appVersion(device) == 2);

        // The server is told of another version; a restart, which reads the device from the
        // database, does not report the same upgrade again.
        post("/comicchat.svc/Device/Update", "{\"userKey\":\"" + AppState.getUser().UID + "\",\"deviceKey\":\"" + device
                + "\",\"device\":{\"AppVersion\":1}}");
        // Setting the server's version back to 1 and clearing the singleton makes the next
        // AppState read the device from the database. A second report would then show up as 2 on
        // the server.
        setStatic(AppState.class, "ourInstance", null);
        AppState.getInstance(RuntimeEnvironment.getApplication());
        MainActivity again = launch();
        waitFor("profile page", shows(again, R.id.txt_username));
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // appVersion is a double, so the comparison uses a delta of 0.
        assertEquals(1, server.appVersion(device), 0);
    }
}
