/*
 * Shows frames from a cursor as thumbnails sized to the share_frame_size dimension, with a splat
 * overlay on selected frames. Image bytes come from AppState's cache. Missing bytes are requested
 * from AppController. Cached bytes are decoded at a reduced sample size on a background task, and
 * the result is applied only if the cell still shows the same cursor position.
 */
package com.galviren.comicchat.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ComixDatabase;
import com.galviren.comicchat.util.BitmapHelper;

@SuppressWarnings("deprecation")
public class ShareFrameCursorAdapter extends CursorAdapter {

	/**
	 * Static, so it is shared by every instance. It is computed once, from the bounds of the first
	 * frame decoded while it is still 0, and that value is then reused for all later frames.
	 */
	private static int sampleSize;
	private final LayoutInflater inflater;
	/**
	 * Target width and height of the thumbnail in pixels, read once from resources.
	 */
	private final int shareDimen;

	public ShareFrameCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater  = LayoutInflater.from(context);
		shareDimen = AppController.getInstance().getResources().getDimensionPixelSize(R.dimen.share_frame_size);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		ShareFrameViewHolder viewHolder = new ShareFrameViewHolder();
		View vi = inflater.inflate(R.layout.list_item_share_frame, null, false);
		viewHolder.img_frame = (ImageView)vi.findViewById(R.id.img_frame);
		viewHolder.img_splat = (ImageView)vi.findViewById(R.id.img_splat);
		vi.setTag(viewHolder);
		return vi;
	}

	@Override
	public void bindView(final View view, Context context, final Cursor cursor)
	{
		ShareFrameViewHolder viewHolder = (ShareFrameViewHolder) view.getTag();
		final FrameResponse frameResponse = ComixDatabase.populateFrameFromCursor(cursor);

		// The IsSelected value read from the cursor row alone decides whether the splat overlay is
		// shown.
		if (frameResponse.IsSelected){
			viewHolder.img_splat.setVisibility(View.VISIBLE);
		}
		else{
			viewHolder.img_splat.setVisibility(View.GONE);
		}

		viewHolder.img_frame.setImageDrawable(null);

		frameResponse.ImageData = AppState.getFrameImage(frameResponse.FrameId);

		if (frameResponse.ImageData ==null ){
			String TAG = "ShareFrameCursorAdapter";
			Log.d(TAG, "Version - " + frameResponse.Version);
			// Requested directly on the UI thread here, whereas FrameCursorAdapter requests from a
			// background task. The cell stays blank until a later bind finds the bytes cached.
			AppController.getInstance().requestFrame(frameResponse.ConversationId, frameResponse.FrameId);
		}
		else{
			//got data lets bind it
			viewHolder.img_frame.setImageDrawable(null);
			new AsyncTask<ShareFrameViewHolder, Void, Bitmap>() {
				private ShareFrameViewHolder v;
				// Captured from the cursor when the task is created on the UI thread, before the
				// cursor moves on to another row.
				private final int position = cursor.getPosition();
				// decode the frame image off the UI thread
				@Override
				protected Bitmap doInBackground(ShareFrameViewHolder... params) {
					v=params[0];
					BitmapFactory.Options options = new BitmapFactory.Options();

					//calculate and cache sample size if needed
					if (sampleSize==0){
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(frameResponse.ImageData, 0, frameResponse.ImageData.length, options);
						sampleSize = BitmapHelper.calculateInSampleSize(options, shareDimen, shareDimen);
					}

					// Reset because the same options object was used for the bounds pass, and
					// leaving it true would return no bitmap.
					options.inJustDecodeBounds = false;
					options.inSampleSize = sampleSize;

					return BitmapFactory.decodeByteArray(frameResponse.ImageData, 0, frameResponse.ImageData.length, options);
				}

				// show the decoded bitmap, unless the cell was recycled for another frame meanwhile
				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					if (v.position == position) v.img_frame.setImageBitmap(result);
				}
			}.execute(viewHolder);
		}
		// Recorded after the async task starts; the task compares it with its own position when it
		// ends.
		viewHolder.position = cursor.getPosition();
	}

	private class ShareFrameViewHolder{
		public int position;
		public ImageView img_frame;
		public ImageView img_splat;
	}
}
