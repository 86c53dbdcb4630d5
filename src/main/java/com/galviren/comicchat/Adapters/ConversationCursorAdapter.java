/*
 * Binds a mixed cursor of conversations and contacts into one list, choosing each row's kind from
 * the first column. A conversation row shows its topic, an unread badge capped at "99+" and the
 * image of its last frame. A contact row shows the username and avatar with the badge hidden.
 * Images are decoded on background tasks that apply their bitmap only if the holder still shows
 * the row they started for. Frame decodes shrink by a factor worked out once and kept in a static
 * field shared by all instances.
 */
package com.galviren.comicchat.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.Model.ChatService.ChatAvatar;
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
import com.galviren.comicchat.util.BitmapHelper;

public class ConversationCursorAdapter extends CursorAdapter {

    /**
     * Class that holds the views for the ListView items.
     */
    private class ConversationViewHolder {
        /**
         * The holder keeps the row's views and the cursor position it is bound to, and it also
         * loads the images. Each background task compares this position with the one it captured,
         * so a bitmap that arrives late is not put on a row now bound to other data.
         */
        public int position;
        public ImageView img_frame_1;
        public TextView txt_title;
        public TextView txt_count;
        public FrameLayout splat_frame;

        public void setTitle(String title) {

            if (txt_title != null) {

                txt_title.setText(title);
            }
        }

        public void setFrame(final FrameResponse frame) {

            if (frame != null) {

                // The image bytes are refreshed from AppState's frame cache by frame id, replacing
                // whatever the response carried.
                frame.ImageData = AppState.getFrameImage(frame.FrameId);

                if (frame.ImageData == null) {

                    // When nothing is cached, the frame is requested from AppController, and the
                    // image stays cleared until a later bind finds the bytes.
                    AppController.getInstance().requestFrame(frame.ConversationId, frame.FrameId);
                }
                else {
                    new AsyncTask<ConversationViewHolder, Void, Bitmap>() {
                        private ConversationViewHolder v;
                        // Captured on the UI thread when the task is created, before
                        // doInBackground runs.
                        private final int bound = position;

                        @Override
                        protected Bitmap doInBackground(ConversationViewHolder... params) {
                            v = params[0];
                            BitmapFactory.Options options = new BitmapFactory.Options();

                            // A decode with inJustDecodeBounds reads only the frame's dimensions,
                            // and BitmapHelper turns them into a sample size for a frameDimen
                            // square. Once sampleSize is nonzero this step is skipped, and later
                            // frames reuse the first result.
                            if (sampleSize == 0) {
                                // First decode with inJustDecodeBounds=true to check dimensions
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(frame.ImageData, 0, frame.ImageData.length, options);

                                sampleSize = BitmapHelper.calculateInSampleSize(options, frameDimen, frameDimen);
                            }

                            // Pixels are then decoded at the chosen sample size, so for example a
                            // sample size of 4 gives a quarter of the width and height.
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = sampleSize;

                            return BitmapFactory.decodeByteArray(frame.ImageData, 0, frame.ImageData.length, options);
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);
                            // A row recycled for another one meanwhile keeps its own image.
                            if (v.position == bound) v.img_frame_1.setImageBitmap(result);
                        }
                    }.execute(this);
                }
            }
        }

        /**
         * Called at the start of every bind, so a reused row never shows the previous row's image
         * while its new one loads.
         */
        public void invalidateImages() {

            img_frame_1.setImageDrawable(null);
        }

        public void setSplatCount(String unreadCount) {

            txt_count.setText(unreadCount);
        }

        public void setSplatVisible(boolean visible) {

            if (visible) {

                splat_frame.setVisibility(View.VISIBLE);
            }
            else {

                // INVISIBLE, unlike GONE, keeps the badge's space, so the row layout does not
                // shift.
                splat_frame.setVisibility(View.INVISIBLE);
            }
        }

        public void setContactName(String name) {

            txt_title.setText(name);
        }

        /**
         * A contact's avatar is shown in the same img_frame_1 as conversation frames, and it is
         * decoded at full size with no sampling.
         */
        public void setContactAvatar(final ChatAvatar avatar) {

            if (avatar != null) {

                new AsyncTask<ConversationViewHolder, Void, Bitmap>() {
                    private ConversationViewHolder v;
                    private final int bound = position;

                    @Override
                    protected Bitmap doInBackground(ConversationViewHolder... params) {
                        v = params[0];
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        return BitmapFactory.decodeByteArray(avatar.ImageData, 0, avatar.ImageData.length, options);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (v.position == bound) v.img_frame_1.setImageBitmap(result);
                    }
                }.execute(this);
            }
        }
    }

    private LayoutInflater inflater;
    /**
     * Zero means not yet worked out; the first frame decode sets it, and every adapter instance
     * then shares that value.
     */
    private static int sampleSize;
    /**
     * The target side length, in pixels, for frame images, read from the contact_height dimension.
     */
    private final int frameDimen;

    public ConversationCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        frameDimen = AppController.getInstance().getResources().getDimensionPixelSize(R.dimen.contact_height);

        final String TAG = ConversationCursorAdapter.class.getSimpleName();

        // On each MAIN_SEARCH event, the callback's data is turned into text and passed to this
        // adapter's filter.
        PubSubBus.RegisterEventHandler(ChatEvent.MAIN_SEARCH, TAG, new ChatCallback() {
            @Override
            public void run() {
                ConversationCursorAdapter.this.getFilter().filter(getData().toString());
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // The inflater is created lazily from the context of the first newView call.
        if (inflater == null) {

            inflater = LayoutInflater.from(context);
        }

        ConversationViewHolder viewHolder = new ConversationViewHolder();

        View vi = inflater.inflate(R.layout.list_item_conversation, null);

        viewHolder.img_frame_1 = (ImageView) vi.findViewById(R.id.img_frame_1);
        viewHolder.txt_title = (TextView) vi.findViewById(R.id.txt_title);
        viewHolder.txt_count = (TextView) vi.findViewById(R.id.txt_splat);
        viewHolder.splat_frame = (FrameLayout) vi.findViewById(R.id.splat_control);

        vi.setTag(viewHolder);

        return vi;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ConversationViewHolder viewHolder = (ConversationViewHolder) view.getTag();
        viewHolder.position = cursor.getPosition();

        viewHolder.invalidateImages();

        // Column 0 gives the row kind, 0 for a conversation and 1 for a contact. Any other value
        // leaves the row with its images cleared and nothing else set.
        switch (cursor.getInt(0)) {
            case 0: {

                fillConversation(cursor, viewHolder);
                break;
            }
            case 1: {

                fillContact(cursor, viewHolder);
                break;
            }
        }
    }

    private void fillConversation(Cursor cursor, ConversationViewHolder viewHolder) {

        Conversation conversation = ComixDatabase.populateConversationFromCursor(cursor);

        // The unread count comes from AppState rather than the cursor, replacing whatever the row
        // stored.
        conversation.UnreadCount = AppState.getConversationUnreadCount(conversation.UID);

        viewHolder.setTitle(conversation.getTopic());
        viewHolder.setSplatVisible(conversation.UnreadCount > 0);

        // For example, 7 shows "7", 99 shows "99", and 100 or more shows "99+". At 0 the badge is
        // hidden and its text is left unchanged.
        if (conversation.UnreadCount > 0 && conversation.UnreadCount < 100) {

            viewHolder.setSplatCount(String.valueOf(conversation.UnreadCount));
        }
        else if (conversation.UnreadCount >= 100){

            viewHolder.setSplatCount("99+");
        }

        viewHolder.setFrame(AppState.getLastFrame(conversation.UID));
    }

    private void fillContact(Cursor cursor, ConversationViewHolder viewHolder) {

        ChatContact contact = ComixDatabase.populateContactFromCursor(cursor);

        viewHolder.setContactName(contact.Username);

        viewHolder.setContactAvatar(AppState.getAvatar(contact.Avatar));

        // Contact rows always hide the unread badge.
        viewHolder.setSplatVisible(false);
    }
}
