/*
 * Lets the user write invite text, pick an emote, request a comic frame rendered from that text
 * and share an invite link through the system chooser. onCreate wires the views and registers two
 * bus handlers. One handler shows a returned frame bitmap and hides the progress overlay. The
 * other stores the invite URL through AppController and opens the share chooser. Sending shares a
 * stored URL at once, or asks for one and leaves the sharing to that handler. When the chooser
 * comes back with RESULT_OK, the activity finishes.
 */
package com.galviren.comicchat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galviren.comicchat.Controls.ComicEditText;
import com.galviren.comicchat.Fragments.ProgressFragment;
import com.galviren.comicchat.Model.ActionType;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.Model.Emote;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;

public class InviteActivity extends ActionBarActivity implements ProgressFragment.OnProgressCompleteListener {

    private ComicEditText inviteText;
    private ImageView inviteImage;
    private ImageButton emoteButton;
    private LinearLayout emoteButtons;
    /**
     * Starts as NEUTRAL, so a frame request made before any emote tap, including the automatic one
     * in onCreate, uses the neutral emote; only onEmoteSelection changes it.
     */
    private Emote selectedEmote = Emote.NEUTRAL;
    private View action_frame;
    ImageButton emoteCategoryButton;
    ImageButton attachCategoryButton;
    ImageButton attPhoto;
    ImageButton attVideo;
    ImageButton attAudio;
    /**
     * Created lazily by showProgress and then reused, so every show and hide adds or removes this
     * same instance.
     */
    private ProgressFragment progressFragment;
    private boolean showOnPause;
    private ContentValues cv;
    private Uri imgUri;
    int IMAGE_PICKER = 999;
    int CAMERA_REQUEST = 998;

    /**
     * Both handlers are keyed by the activity's local class name. Every view change is posted
     * through runOnUiThread, so it happens on the UI thread whatever thread the bus calls from.
     */
    private void registerForPubSubEvents() {

        PubSubBus.RegisterEventHandler(ChatEvent.INVITE_FRAME_UPDATED, this.getLocalClassName(), new ChatCallback() {
            @Override
            public void run() {
                if (inviteImage != null) {
                    // The payload is cast to FrameResponse, so a payload of any other type throws
                    // ClassCastException here. The final local lets the posted Runnable capture
                    // it.
                    final FrameResponse fr = (FrameResponse) getData();
                    if (fr != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                inviteImage.setImageBitmap(fr.getBitmap());
                            }
                        });
                    }
                }
                // Progress is hidden even when no frame or image view is present, so a failed or
                // empty response does not leave the progress fragment showing. The hide runs on the
                // UI thread; once the state is saved it can't, and the overlay's own timeout takes
                // it away when the screen is back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showProgress(false);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        PubSubBus.RegisterEventHandler(ChatEvent.INVITE_URL_REQUEST_COMPLETE, this.getLocalClassName(), new ChatCallback() {
            @Override
            public void run() {
                // Any non-null payload becomes the URL through toString. Saving it with setUrlPref
                // lets later sends share it directly without another request. A null payload does
                // nothing, and no chooser opens.
                Object o = getData();
                if (o != null){
                    String url = o.toString();
                    AppController ac = AppController.getInstance();
                    ac.setUrlPref(url);
                    shareUrl(url);
                }
            }
        });

    }

    /**
     * Request code that matches the share chooser's result to its case in onActivityResult.
     */
    private static final int INVITE = 69;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        // Handlers are registered before the views are looked up. A frame event that arrives early
        // skips the image while inviteImage is still null, but it still hides the progress
        // overlay.
        registerForPubSubEvents();

        View sendButton = findViewById(R.id.button_send_invite);
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  sendClicked();
                                              }
                                          }
            );
        }

        inviteImage = (ImageView)findViewById(R.id.img_invite_frame);
        inviteText = (ComicEditText)findViewById(R.id.comicEditText);
        inviteText.setText(R.string.invite_default_text);
        // Puts the caret after the default text, so typing appends to it instead of replacing it.
        inviteText.setSelection(inviteText.getText().length());

        emoteButtons = (LinearLayout) findViewById(R.id.horiz_emote_list_view);
        LinearLayout layout = (LinearLayout) findViewById(R.id.horiz_attach_list_view);
        emoteButton = (ImageButton) findViewById(R.id.img_button_emote);
        action_frame = findViewById(R.id.action_frame);
        // The five emote buttons are found inside action_frame and get listeners without null
        // checks. The layout must therefore provide action_frame and all five ids.
        ImageButton emoNeutral = (ImageButton) action_frame.findViewById(R.id.img_button_emote_neutral);
        ImageButton emoHappy = (ImageButton) action_frame.findViewById(R.id.img_button_emote_happy);
        ImageButton emoAngry = (ImageButton) action_frame.findViewById(R.id.img_button_emote_angry);
        ImageButton emoSurprised = (ImageButton) action_frame.findViewById(R.id.img_button_emote_surprised);
        ImageButton emoSad = (ImageButton) action_frame.findViewById(R.id.img_button_emote_sad);

        ImageButton requestFrameButton = (ImageButton) findViewById(R.id.img_button_submit);
        if (requestFrameButton != null){
            requestFrameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The overlay goes up before the request. It comes down when
                    // INVITE_FRAME_UPDATED arrives or the fragment reports completion. With empty
                    // text requestClicked sends nothing, so only the fragment's own completion
                    // clears the overlay.
                    showProgress(true);
                    requestClicked();
                }
            });
        }

        emoteButton = (ImageButton) findViewById(R.id.img_button_emote);
        if (emoteButton != null){
            emoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emoteClicked();
                }
            });
        }

        // One listener serves all five emote buttons and picks the emote by view id. Ids not
        // listed are ignored.
        View.OnClickListener actionClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.img_button_emote_neutral:
                        onEmoteSelection(Emote.NEUTRAL);
                        break;
                    case R.id.img_button_emote_happy:
                        onEmoteSelection(Emote.HAPPY);
                        break;
                    case R.id.img_button_emote_sad:
                        onEmoteSelection(Emote.SAD);
                        break;
                    case R.id.img_button_emote_angry:
                        onEmoteSelection(Emote.ANGRY);
                        break;
                    case R.id.img_button_emote_surprised:
                        onEmoteSelection(Emote.SURPRISED);
                        break;
                    default:
                        break;
                }
            }
        };

        emoNeutral.setOnClickListener(actionClickListener);
        emoHappy.setOnClickListener(actionClickListener);
        emoSad.setOnClickListener(actionClickListener);
        emoAngry.setOnClickListener(actionClickListener);
        emoSurprised.setOnClickListener(actionClickListener);

        fillActionList(ActionType.EMOTE);

        // Shows a frame AppState already holds for the key 0L. If it has none, it requests one
        // from the default text and the current emote. No progress overlay is shown on this path.
        if (inviteImage != null) {
            FrameResponse fr = AppState.getFrame(0L, false);
            if (fr != null) {
                inviteImage.setImageBitmap(fr.getBitmap());
            } else {
                requestClicked();
            }
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        // initSignalR runs on every resume, not only on first creation.
        AppController.getInstance().initSignalR();

        ActionBar ab = getSupportActionBar();
        if (ab != null && ab.isShowing()) ab.hide();
    }

    /**
     * Does nothing when inviteImage is null. Without a stored URL it only starts the request, and
     * the INVITE_URL_REQUEST_COMPLETE handler opens the chooser once the URL arrives.
     */
    private void sendClicked() {

        if (inviteImage != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inviteImage.getWindowToken(), 0);

            AppController ac = AppController.getInstance();
            String url = ac.getUrlFromPref();
            if (url == null) AppController.getInstance().requestInviteUrl();
            else shareUrl(url);
        }
    }

    /**
     * Sends the URL as plain text through a chooser titled with invite_title. It starts the
     * chooser for a result under INVITE so onActivityResult can close this screen afterwards.
     */
    private void shareUrl(String url){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, url);
        startActivityForResult(Intent.createChooser(share, getResources().getText(R.string.invite_title).toString()), INVITE);
    }

    /**
     * Hides the keyboard and asks AppController for a frame made from the current text and
     * selectedEmote. Empty text sends no request.
     */
    private void requestClicked(){
        if (inviteText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inviteText.getWindowToken(), 0);

            String text = inviteText.getText().toString();
            if (!text.isEmpty()) {
                AppController ac = AppController.getInstance();
                ac.requestInviteFrame(text, selectedEmote);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the INVITE result is handled. RESULT_OK finishes the activity, and any other result
        // code keeps it open so the user can share again.
        switch (requestCode) {

            case INVITE:
                if (resultCode == RESULT_OK) finish();
                break;

            default:
                break;
        }
    }

    /**
     * Toggles the emote panel between GONE and VISIBLE. If the panel is INVISIBLE, neither case
     * matches and it stays as it is.
     */
    private void emoteClicked(){
        if (action_frame != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(action_frame.getWindowToken(), 0);

            switch (action_frame.getVisibility()) {

                case View.GONE:
                    action_frame.setVisibility(View.VISIBLE);
                    break;
                case View.VISIBLE:
                    action_frame.setVisibility(View.GONE);
                    break;
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.invite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The action_invite item takes the same path as the on-screen send button.
        switch (item.getItemId())
        {
            case R.id.action_invite:
                sendClicked();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Stores the emote for the next frame request and shows its image on the emote button. The
     * panel stays open, and the frame shown is not requested again.
     */
    void onEmoteSelection(Emote emote) {
        selectedEmote = emote;

        if (emoteButton != null) {
            emoteButton.setImageResource(emote.getImageResource());
        }
    }

    /**
     * EMOTE shows the emote row and ATTACH hides it. Other ActionType values leave it unchanged.
     * emoteButtons must already be looked up, because it is used without a null check.
     */
    private void fillActionList(ActionType type){

        switch (type){

            case EMOTE:

                emoteButtons.setVisibility(View.VISIBLE);
                break;

            case ATTACH:
                emoteButtons.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Showing adds the fragment to page_container and records a back-stack entry named
     * ProgressFragment. Hiding removes the fragment and pops that entry, so Back does not later
     * replay the add. Both paths check isAdded, so repeated shows or hides do nothing.
     */
    private void showProgress(boolean show) {

        if (progressFragment == null) {
            progressFragment = ProgressFragment.newInstance(true, R.string.share_progress);
        }

        if (show) {
            if (progressFragment != null && !progressFragment.isAdded()) {

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.page_container, progressFragment)
                        .addToBackStack("ProgressFragment").commit();
            }
        }
        else
        {
            if (progressFragment != null && progressFragment.isAdded()) {
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().remove(progressFragment).commit();
                fm.popBackStack();
            }
        }
    }

    @Override
    public void onProgressComplete() {
        showProgress(false);
    }
}
