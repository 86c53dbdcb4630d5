/*
 * Fills avatar rows from a database cursor, each showing an image, a name and, for locked avatars,
 * a price. newView inflates a row and stores a holder in its tag. bindView turns the cursor's
 * current row into a ChatAvatar through ComixDatabase and fills the holder. Image bytes already
 * present on the avatar are decoded on a background task. An avatar without bytes is passed to
 * AppController and its image is left blank.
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
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.ComixDatabase;

public class AvatarCursorAdapter extends CursorAdapter {

    private final LayoutInflater inflater;

    /**
     * position records which cursor row the holder was last bound to, so a decode that finishes
     * late can tell whether the view now shows another row.
     */
    private class ViewHolder {
        public int position;
        public ImageView Image;
        public TextView Text;
        public TextView Price;
    }

    public AvatarCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();

        View vi = inflater.inflate(R.layout.list_item_avatar, null, false);

        viewHolder.Image = (ImageView) vi.findViewById(R.id.avatar_icon);
        viewHolder.Text = (TextView) vi.findViewById(R.id.avatar_name);
        viewHolder.Price = (TextView) vi.findViewById(R.id.avatar_price);

        vi.setTag(viewHolder);

        return vi;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Set before the decode task starts, because the task copies this value and compares it
        // when it finishes.
        viewHolder.position = cursor.getPosition();

        final ChatAvatar avatar = ComixDatabase.populateAvatarFromCursor(cursor);

        if (avatar != null) {
            // Cleared first so a reused row does not keep showing the previous avatar while the
            // new image decodes or while its bytes are missing.
            viewHolder.Image.setImageDrawable(null);
            if (avatar.ImageData == null) {
                // Nothing is decoded on this pass, and the row stays blank until it is bound
                // again.
                AppController.getInstance().getAvatarImage(avatar);
            }
            else {
                // Decoding runs off the UI thread. The holder is passed in so onPostExecute can
                // set the bitmap on the UI thread, unless the row was recycled for another one.
                new AsyncTask<ViewHolder, Void, Bitmap>() {
                    private ViewHolder v;
                    // Captured on the UI thread when the task is built, to compare with the
                    // holder's position once decoding is done.
                    private final int position = viewHolder.position;

                    @Override
                    protected Bitmap doInBackground(ViewHolder... params) {
                        v = params[0];
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        return BitmapFactory.decodeByteArray(avatar.ImageData, 0, avatar.ImageData.length, options);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (v.position == position) v.Image.setImageBitmap(result);
                    }
                }.execute(viewHolder);
            }
            viewHolder.Text.setText(avatar.Name);
            // Locked avatars show the price after a dollar sign, so a Price of 0.99 becomes
            // "$0.99". Unlocked avatars hide the price with GONE, so it takes no space.
            if (avatar.IsLocked) {
                viewHolder.Price.setText(String.format("$%s", avatar.Price));
                viewHolder.Price.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.Price.setVisibility(View.GONE);
            }
        }
    }
}
