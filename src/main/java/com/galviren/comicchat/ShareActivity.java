/*
 * Lets the user pick frames of one conversation, send a share request with a title, and pass the
 * returned image to the system share sheet. onCreate reads the conversation id from the launching
 * intent, builds a grid over the share-frames cursor and registers two bus handlers. Grid taps and
 * the select-all and select-none buttons change each frame's IsSelected flag through AppState, and
 * refreshView reloads the cursor and the "count/limit" label on the UI thread. Tapping send shows
 * a progress fragment and calls AppController.requestShare; the SHARE_CONVERSATION_READY handler
 * later gets a VolleyError or a FileObject, decodes, watermarks and stores the image, and starts
 * an ACTION_SEND whose result closes the screen.
 */
package com.galviren.comicchat;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.galviren.comicchat.Adapters.ShareFrameCursorAdapter;
import com.galviren.comicchat.Fragments.ProgressFragment;
import com.galviren.comicchat.Model.ChatService.FileObject;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ComixDatabase;

import java.util.Calendar;
import java.util.UUID;

public class ShareActivity extends ActionBarActivity implements ProgressFragment.OnProgressCompleteListener
{
    private static final String TAG = "ShareActivity";
    /**
     * Each of these characters is replaced by an underscore when getFileName builds the stored
     * image's name.
     */
    private static final char[] ILLEGAL_CHARACTERS = { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
    /**
     * Request code that onActivityResult matches to recognise the return from the share target.
     */
    private static final int SHARE_REQUEST = 997;
    /**
     * Number of frames that selectDefault selects when the screen opens.
     */
    private static final int DEFAULT_SELECTION_COUNT = 6;

    /**
     * Upper bound on selected frames; it is not final because onCreate may lower it from its
     * starting value of 12.
     */
    private int MAX_FRAMES = 12;
    private UUID conversationId;
    private EditText titleText;
    /**
     * Holds the position of the last grid tap; after setup it holds the adapter's row count, so
     * the grid scrolls to the end.
     */
    private int _lastSelection;
    private ShareFrameCursorAdapter frameAdapter;
    private TextView totalTxt;
    private ProgressFragment progressFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // With a memoryClass of 64 the cap is 64 / 8 = 8, so MAX_FRAMES becomes min(8, 12) = 8;
        // values of 96 and above leave it at 12.
        int MEM_MAX = AppController.memoryClass / 8;
        MAX_FRAMES = Math.min(MEM_MAX, MAX_FRAMES);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo);
        // finish() inside handleIntents only schedules closing and execution continues here, so
        // the null check below is what skips the UI setup.
        handleIntents(getIntent());

        // The adapter is built before the null check, so onDestroy can call changeCursor on it
        // even when the screen closes at once.
        frameAdapter = new ShareFrameCursorAdapter(this, AppState.getShareFramesCursor(conversationId), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        registerPubSubEventHandlers();

        if(conversationId == null)
        {
            finish();
        }
        else
        {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            RelativeLayout customActionBar = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.share_custom_action_bar, null);

            totalTxt = (TextView) customActionBar.findViewById(R.id.txt_total);
            // The label shows only the limit, such as "/8", until refreshView writes the selected
            // count in front of it.
            totalTxt.setText("/" + MAX_FRAMES);
            getSupportActionBar().setCustomView(customActionBar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            final GridView grid = (GridView) findViewById(R.id.share_grid);
            titleText = (EditText) findViewById(R.id.txt_title);
            ImageButton sendButton = (ImageButton) findViewById(R.id.ib_send);

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
                {
                    // Selected frames are deselected without a limit check; an unselected frame is
                    // selected only while the count is below MAX_FRAMES. At the limit a toast
                    // shows and nothing is written or refreshed.
                    ShareActivity.this._lastSelection = position;
                    SQLiteCursor cursor = (SQLiteCursor) adapterView.getItemAtPosition(position);
                    // Turns the tapped cursor row into a FrameResponse; if that gives null, the
                    // tap is ignored.
                    FrameResponse fr = ComixDatabase.populateFrameFromCursor(cursor);

                    if(fr != null)
                    {
                        if(fr.IsSelected)
                        {
                            fr.IsSelected = false;
                            // The flag is written through AppState; refreshView then re-queries
                            // the cursor so the grid and label show the change.
                            AppState.updateFrame(fr);
                        }
                        else
                        {
                            if(AppState.getSelectedFramesCount(ShareActivity.this.conversationId) >= MAX_FRAMES)
                            {
                                Toast.makeText(getApplicationContext(), R.string.max_frames, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            fr.IsSelected = true;
                            AppState.updateFrame(fr);
                        }

                        refreshView();
                    }
                }
            });

            ImageButton selectAll = (ImageButton) findViewById(R.id.btn_select_all);
            ImageButton selectNone = (ImageButton) findViewById(R.id.btn_select_none);

            selectAll.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // This button does nothing once twelve frames are selected, whatever
                    // MAX_FRAMES is; below that selectAll clears the selection and selects afresh.
                    if(AppState.getSelectedFramesCount(conversationId) < 12)
                    {
                        selectAll();
                    }
                }
            });

            selectNone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Clearing runs only when at least one frame is selected.
                    if(AppState.getSelectedFramesCount(conversationId) > 0)
                    {
                        selectNone();
                    }
                }
            });

            titleText.clearFocus();
            sendButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
                    View cfView = ShareActivity.this.getCurrentFocus();

                    if(cfView != null)
                    {
                        // The keyboard is hidden only when some view has focus, since
                        // hideSoftInputFromWindow needs that view's window token.
                        inputMethodManager.hideSoftInputFromWindow(cfView.getWindowToken(), 0);
                    }

                    requestShare();
                }
            });

            // selectDefault runs in the background, so the grid is first attached with the cursor
            // built above and refreshView swaps in a new one later.
            selectDefault();
            grid.setAdapter(frameAdapter);
            // Setting the selection to the row count moves the grid to its last rows.
            _lastSelection = frameAdapter.getCount();
            grid.setSelection(_lastSelection);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppController.getInstance().initSignalR();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Handlers are removed under the same event and TAG keys used when they were registered.
        PubSubBus.DeregisterEventHandler(ChatEvent.FRAME_UPDATED, TAG);
        PubSubBus.DeregisterEventHandler(ChatEvent.SHARE_CONVERSATION_READY, TAG);
        // Closes the grid's cursor.
        frameAdapter.changeCursor(null);
    }

    private void registerPubSubEventHandlers()
    {
        // The cursor is reloaded only for events about this conversation; null data and other
        // conversations' frames are ignored.
        PubSubBus.RegisterEventHandler(ChatEvent.FRAME_UPDATED, TAG, new ChatCallback()
        {
            @Override
            public void run()
            {
                FrameResponse frameResponse = (FrameResponse) getData();

                if (frameResponse != null && frameResponse.ConversationId.equals(conversationId))
                {
                    Log.d(TAG, "FrameUpdateReceived: " + frameResponse.FrameId);
                    frameAdapter.changeCursor(AppState.getShareFramesCursor(conversationId));
                }
            }
        });

        // The data is a VolleyError when the request fails and a FileObject on success; data of
        // any other type matches neither branch and the progress overlay stays.
        PubSubBus.RegisterEventHandler(ChatEvent.SHARE_CONVERSATION_READY, TAG, new ChatCallback()
        {
            @Override
            public void run()
            {
                final Object o = getData();

                if (o instanceof VolleyError)
                {
                    Toast.makeText(getApplicationContext(), R.string.share_request_error, Toast.LENGTH_LONG).show();
                    showProgress(false);
                }
                else if (o.getClass().equals(FileObject.class))
                {
                    try
                    {
                        FileObject fileObject = (FileObject) getData();
                        // With an empty payload nothing is shared, and the error shows as for a
                        // failed request.
                        if (fileObject != null && !fileObject.Base64File.isEmpty())
                        {
                            // The payload is a Base64 string; decoding gives the raw image bytes
                            // passed to BitmapFactory.
                            byte[] imgBytes = Base64.decode(fileObject.Base64File, Base64.DEFAULT);
                            long memAvail = AppController.getInstance().getAvailableMemInMb();

                            /*
                            * We first get the height/width dimensions of the bitmap
                            * to deduce the size in memory and then decode it again using the
                            * mutable property enabled. If there is not available memory we never
                            * reach the part where we decode the image and thus do not suffer
                            * any out of memory exceptions
                            * */
                            BitmapFactory.Options bmo = new BitmapFactory.Options();
                            bmo.inJustDecodeBounds = true;

                            //Get the bitmap info
                            BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, bmo);
                            // With inJustDecodeBounds set, only outHeight and outWidth are filled
                            // in and no pixels are allocated.
                            int bH = bmo.outHeight;
                            int bW = bmo.outWidth;

                            //Size in MB, 4 bytes per pixel for ARGB_8888
                            long sizeInMemForObject = (((bH * bW) * 4L) / 1024L) / 1024L;

                            // The comparison is strict, so available memory equal to the estimate
                            // also ends with the error toast.
                            if(memAvail > sizeInMemForObject)
                            {
                                bmo.inJustDecodeBounds = false;
                                bmo.inMutable = true;
                                Bitmap newBitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, bmo);
                                AppController ac = AppController.getInstance();
                                // The watermarked bitmap is stored with a name from getFileName
                                // and a fixed description; the returned string is parsed into the
                                // content Uri sent to the share target.
                                Uri contentUri = Uri.parse(ac.insertImage(getContentResolver(), ac.waterMark(newBitmap, R.drawable.share_watermark), getFileName(), getFileDescription()));

                                // The overlay is removed before the share target starts, so it is
                                // gone when this screen resumes.
                                showProgress(false);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("image/jpeg");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                // SHARE_REQUEST lets onActivityResult close the screen once the
                                // share target returns.
                                startActivityForResult(shareIntent, SHARE_REQUEST);
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), R.string.share_request_error, Toast.LENGTH_LONG).show();
                                showProgress(false);
                            }
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), R.string.share_request_error, Toast.LENGTH_LONG).show();
                            showProgress(false);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception from decoding, watermarking or storing ends the same way
                        // as a failed request: error toast and overlay removed.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.share_request_error, Toast.LENGTH_LONG).show();
                        showProgress(false);
                    }
                }
            }
        });
    }

    private String getFileName()
    {
        String title = titleText.getText().toString();

        // Each listed character becomes an underscore, so a title "a/b:c" becomes "a_b_c".
        for(int i = 0; i < ILLEGAL_CHARACTERS.length; i++)
        {
            title = title.replace(ILLEGAL_CHARACTERS[i], '_');
        }

        // A title longer than 100 characters keeps only its first 99; a title of exactly 100 is
        // kept whole.
        if(title.length() > 100)
        {
            title = title.substring(0, 99);
        }

        // For the title above the name looks like "comiXchat_a_b_c_<millis>.jpg"; the millisecond
        // timestamp keeps repeated shares of one title from sharing a name.
        return "comiXchat_" + title + "_" + String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".jpg";
    }

    private String getFileDescription()
    {
        return "comiXchat conversation share";
    }

    private void handleIntents(Intent i)
    {
        // Without the extra the screen closes and conversationId stays null, which onCreate
        // checks.
        if(!i.hasExtra("conversationId"))
        {
            finish();
        }
        else
        {
            // UUID.fromString throws IllegalArgumentException if the extra is not a well-formed
            // UUID string.
            conversationId = UUID.fromString(i.getStringExtra("conversationId"));
            AppState.getConversation(conversationId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any return from the share target ends this screen. A cancelled share still reports
        // RESULT_OK to the caller; other result codes leave the activity's default result,
        // RESULT_CANCELED.
        if (requestCode == SHARE_REQUEST)
        {
            if(resultCode == RESULT_CANCELED)
            {
                setResult(RESULT_OK);
            }

            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true with nothing inflated leaves the options menu empty.
        return true;
    }

    private void selectDefault()
    {
        // The selection update runs off the UI thread; refreshView then posts the grid and label
        // update back to it.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                AppState.selectAllFrames(conversationId, true, DEFAULT_SELECTION_COUNT);
                refreshView();
                return null;
            }
        }.execute();
    }

    private void selectNone()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // Clears the flag with the adapter's current row count as the count argument.
                AppState.selectAllFrames(conversationId, false, frameAdapter.getCount());
                refreshView();
                return null;
            }
        }.execute();
    }

    private void selectAll()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // Clears the flag with the adapter's row count as the count argument, then sets it
                // with MAX_FRAMES as the count argument.
                AppState.selectAllFrames(conversationId, false, frameAdapter.getCount());
                AppState.selectAllFrames(conversationId, true, MAX_FRAMES);
                refreshView();

                return null;
            }
        }.execute();
    }

    private void refreshView()
    {
        // refreshView is called from AsyncTask background threads as well as from click handlers,
        // so the cursor swap and text update are posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(frameAdapter != null)
                {
                    frameAdapter.changeCursor(AppState.getShareFramesCursor(conversationId));
                }

                // The count is queried again on each refresh, giving text such as "5/8".
                String text = String.valueOf(AppState.getSelectedFramesCount(conversationId)) + "/" + MAX_FRAMES;
                totalTxt.setText(text);
            }
        });
    }

    private void requestShare()
    {
        // The overlay appears before the request; the SHARE_CONVERSATION_READY handler removes it
        // on the error paths and before starting the share target.
        showProgress(true);
        AppController.getInstance().requestShare(conversationId, titleText.getText().toString());
    }

    private void showProgress(boolean show)
    {
        // The fragment is created once and reused for later shows and hides.
        if(progressFragment == null)
        {
            progressFragment = ProgressFragment.newInstance(true, R.string.share_progress);
        }

        if(show)
        {
            // isAdded keeps a second send tap from adding the fragment twice.
            if(progressFragment != null && !progressFragment.isAdded())
            {
                // The add goes on the back stack under "ProgressFragment", so the hide path both
                // removes the fragment and pops that entry.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.share_container, progressFragment)
                        .addToBackStack("ProgressFragment")
                        .commit();
            }
        }
        else
        {
            if(progressFragment != null && progressFragment.isAdded())
            {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(progressFragment)
                        .commit();
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * The progress fragment's completion callback needs no action here, so the body is empty.
     */
    @Override
    public void onProgressComplete()
    {
    }
}
