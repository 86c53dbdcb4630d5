/*
 * Lists contacts from a database cursor, each row showing a username and an avatar image. The
 * constructor subscribes to the main search event on PubSubBus, so search text goes through the
 * adapter's filter. bindView turns the current cursor row into a ChatContact and looks its avatar
 * up in AppState. It then decodes the avatar bytes on a background task before setting them on the
 * row's image.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ComixDatabase;

public class ContactCursorAdapter extends CursorAdapter {

    private final LayoutInflater inflater;

    private class ContactViewHolder {
        public int position;
        public ImageView contact_image;
        public TextView contact_name;
    }

    public ContactCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        inflater = LayoutInflater.from(context);

        final String TAG = "ContactCursorAdapater";

        // On each MAIN_SEARCH event, the callback's data is turned into text and passed to this
        // adapter's filter.
        PubSubBus.RegisterEventHandler(ChatEvent.MAIN_SEARCH, TAG, new ChatCallback() {
            @Override
            public void run() {
                ContactCursorAdapter.this.getFilter().filter(getData().toString());
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        ContactViewHolder viewHolder = new ContactViewHolder();

        View vi = inflater.inflate(R.layout.list_item_contact, null, false);

        viewHolder.contact_image = (ImageView) vi.findViewById(R.id.img_profile);
        viewHolder.contact_name = (TextView) vi.findViewById(R.id.txt_contact_name);


        vi.setTag(viewHolder);

        return vi;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();

        // Records which cursor row this view now shows.
        viewHolder.position = cursor.getPosition();

        final ChatContact contact = ComixDatabase.populateContactFromCursor(cursor);

        viewHolder.contact_name.setText(contact.Username);

        // The avatar is looked up in AppState by the contact's Avatar field, and only a found
        // avatar clears the image and starts a decode.
        final ChatAvatar avatar = AppState.getAvatar(contact.Avatar);

        if (avatar != null) {

            viewHolder.contact_image.setImageDrawable(null);

            // The bytes are decoded at full size on a background thread, and onPostExecute then
            // sets the bitmap on the holder's image view on the UI thread.
            new AsyncTask<ContactViewHolder, Void, Bitmap>() {

                private ContactViewHolder v;

                @Override
                protected Bitmap doInBackground(ContactViewHolder... params) {
                    v = params[0];
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    return BitmapFactory.decodeByteArray(avatar.ImageData, 0, avatar.ImageData.length, options);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    v.contact_image.setImageBitmap(result);
                }
            }.execute(viewHolder);
        }
    }
}
