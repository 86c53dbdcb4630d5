/*
 * Shows one frame's attachment image in a zoomable view, taking the frame from the FrameId intent
 * extra. A local URI that decodes to a bitmap is shown at once. Otherwise a DOWNLOAD_COMPLETE
 * handler is registered, a progress layout shown and the controller asked to download, after which
 * the handler reloads the attachment and shows the image or an error view. onDestroy deregisters
 * the handler under the same class-name key.
 */
package com.galviren.comicchat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.galviren.comicchat.Controls.ZoomImageView;
import com.galviren.comicchat.Model.ChatService.AvatarAttachment;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;

public class MediaActivity extends Activity {

    private final String TAG = "MediaActivity";
    private ZoomImageView zoomImageView;

    private FrameResponse frame;
    private AvatarAttachment attachment;

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActionBar returns null when the theme has no action bar, and then setup is skipped.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle("");
            ab.setDisplayShowHomeEnabled(true);
            ab.setIcon(R.drawable.logo);
        }

        setContentView(R.layout.activity_media);
        zoomImageView = (ZoomImageView)findViewById(R.id.image_viewer);
        handleIntents(getIntent());

        // A frame with no attachment has nothing to show, so the activity closes.
        if (null == attachment) {
            finish();
        } else if (null != attachment.LocalUri && !attachment.LocalUri.isEmpty()) {
            Log.i(TAG, attachment.LocalUri);
            try {
                Bitmap b = AppController.getInstance().getBitmapFromUri(attachment.LocalUri);
                if (null != b) {
                    zoomImageView.setImageBitmap(b);
                } else {
                    // A stored URI that yields no bitmap falls back to downloading.
                    beginDownload();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            beginDownload();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.getInstance().initSignalR();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PubSubBus.DeregisterEventHandler(ChatEvent.DOWNLOAD_COMPLETE, getLocalClassName());
    }

    private void beginDownload() {

        PubSubBus.RegisterEventHandler(ChatEvent.DOWNLOAD_COMPLETE, getLocalClassName(), new ChatCallback(){
            @Override
            public void run() {
                // Re-read from AppState rather than reusing the field, and an empty LocalUri there
                // counts as a failed download.
                attachment = AppState.getFrameAttachment(frame.FrameId);
                if (attachment.LocalUri.isEmpty()) {
                    showDownloadProgress(false);
                    showDownloadError();
                }
                else {

                    showDownloadProgress(false);
                    Log.i(TAG, attachment.LocalUri);

                    try {
                        zoomImageView.setImageBitmap(AppController.getInstance().getBitmapFromUri(attachment.LocalUri));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // The handler is registered before the download starts, so its completion event cannot
        // arrive unheard.
        showDownloadProgress(true);
        AppController.getInstance().downloadAttachment(frame.ConversationId, attachment);
    }

    private void handleIntents(Intent intent) {
        if (null != intent) {

            if (intent.hasExtra("FrameId")) {
                long frameId = intent.getLongExtra("FrameId", 0);
                frame = AppState.getFrame(frameId, false);
                attachment = AppState.getFrameAttachment(frame.FrameId);
            } else {
                // Without FrameId, frame and attachment stay null, and onCreate's null check also
                // ends the activity.
                finish();
            }
        }

    }

    private void showDownloadProgress(boolean show) {
        View v = findViewById(R.id.progress_layout);
        // The layout may lack progress_layout, so a missing view is skipped.
        if (null != v) {
            if (show) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }


    }

    private void showDownloadError() {
        findViewById(R.id.download_error).setVisibility(View.VISIBLE);
    }
}
