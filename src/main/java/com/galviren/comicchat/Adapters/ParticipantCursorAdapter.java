/*
 * Binds participant rows from a cursor to list rows that show a username and an avatar. bindView
 * builds a ChatParticipant from the cursor and looks up its avatar in AppState's cache. When the
 * avatar is found, its image bytes are decoded on a background task. The decoded bitmap is applied
 * only if the row still holds the cursor position it had when decoding started.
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
import com.galviren.comicchat.Model.ChatService.ChatParticipant;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ComixDatabase;

public class ParticipantCursorAdapter extends CursorAdapter {

	private String TAG = "ParticipantCursorAdapter";
	private final LayoutInflater inflater;

	public ParticipantCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		// Created once in the constructor and shared by every newView call.
		inflater  = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		ParticipantViewHolder viewHolder = new ParticipantViewHolder();
		View vi = inflater.inflate(R.layout.list_item_participant, null);
		viewHolder.contact_image = (ImageView)vi.findViewById(R.id.img_profile);
		viewHolder.contact_name = (TextView)vi.findViewById(R.id.txt_contact_name);
		vi.setTag(viewHolder);
		return vi;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		ParticipantViewHolder viewHolder = (ParticipantViewHolder) view.getTag();
		// Set before the decode starts, so that onPostExecute can compare it with the position
		// captured when the task was created.
		viewHolder.position = cursor.getPosition();
		ChatParticipant chatParticipant = ComixDatabase.populateParticipantFromCursor(cursor);
		viewHolder.contact_name.setText(chatParticipant.username);

		// The participant's avatar field is the key into AppState's cache; a null result leaves
		// the image cleared for this bind.
		final ChatAvatar ca = AppState.getAvatar(chatParticipant.avatar);
		// Cleared first so a recycled row does not show the previous participant's avatar while
		// this one decodes, or when this one is not cached.
		viewHolder.contact_image.setImageDrawable(null);
		if (ca != null) {
			// For example, if the task starts for position 2 and the row is rebound to position 7
			// before decoding ends, v.position is 7 and the bitmap is dropped.
			final int position = viewHolder.position;
			new AsyncTask<ParticipantViewHolder, Void, Bitmap>() {
				private ParticipantViewHolder v;
				// decode the avatar image off the UI thread
				@Override
				protected Bitmap doInBackground(ParticipantViewHolder... params) {
					v = params[0];
					BitmapFactory.Options options = new BitmapFactory.Options();
					return BitmapFactory.decodeByteArray(ca.ImageData, 0, ca.ImageData.length, options);
				}
				// show the decoded bitmap, unless the row was recycled for another one meanwhile
				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					if (v.position == position) v.contact_image.setImageBitmap(result);
				}
			}.execute(viewHolder);
		}
	}

	/**
	 * Caches the row's two views and the position of its last bind, so that recycled rows skip
	 * findViewById and background tasks can detect rebinding.
	 */
	private class ParticipantViewHolder{
		int position;
		ImageView contact_image;
		TextView contact_name;
	}
}
