/*
 * Binds a cursor that mixes two kinds of row, comic frames and chat messages, into one list whose
 * rows all use the list_item_frame layout. newView inflates that layout and caches its views in a
 * holder. bindView reads column 0 to choose fillFrame or fillMessage, and each of those shows one
 * half of the layout and hides the other. A frame's image is looked up in AppState's cache: cached
 * bytes are decoded on a background task, and missing ones are requested from AppController. The
 * share and attachment buttons publish events on PubSubBus instead of acting directly.
 */
package com.galviren.comicchat.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galviren.comicchat.Model.ChatService.ChatMessage;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.galviren.comicchat.State.ComixDatabase;

@SuppressWarnings("deprecation")
public class FrameCursorAdapter extends CursorAdapter {

	/**
	 * Created lazily in newView from the first context it receives, then reused for every later
	 * row.
	 */
	private LayoutInflater inflater;
	
	public FrameCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}


	@SuppressLint("NewApi")
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		if (inflater == null){
			inflater  = LayoutInflater.from(context);
		}
		View vi = inflater.inflate(R.layout.list_item_frame, null, false);
		FramesViewHolder viewHolder = new FramesViewHolder();
		viewHolder.frame_layout = (FrameLayout)vi.findViewById(R.id.frame_layout);
		viewHolder.img_frame = (ImageView)viewHolder.frame_layout.findViewById(R.id.img_frame);
		viewHolder.splat_layout = (LinearLayout)viewHolder.frame_layout.findViewById(R.id.splat_layout);
		viewHolder.message_layout = (RelativeLayout)vi.findViewById(R.id.message_layout);
		viewHolder.message_thumb = (ImageView)viewHolder.message_layout.findViewById(R.id.message_thumb);
		viewHolder.message_text = (TextView)viewHolder.message_layout.findViewById(R.id.message_text);
		viewHolder.progress_send = (ProgressBar)viewHolder.message_layout.findViewById(R.id.progress_send);
		viewHolder.progress_upload =  (ProgressBar)viewHolder.message_layout.findViewById(R.id.progress_upload);
		viewHolder.button_share_frame = (ImageButton)viewHolder.frame_layout.findViewById(R.id.button_share_frame);
		viewHolder.button_view_attachment = (ImageButton)viewHolder.frame_layout.findViewById(R.id.button_view_attachment);

		// A freshly inflated layout has not been measured yet, so its height reads 0 here. On API
		// 13 and up the frame area is given a square minimum equal to the screen width; for
		// example, a 1080-pixel-wide display gives a 1080 by 1080 minimum.
		if ( viewHolder.frame_layout.getHeight() == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Display d = AppController.getInstance().getDisplay();
				Point size = new Point();
				d.getSize(size);
				viewHolder.frame_layout.setMinimumWidth(size.x);
				viewHolder.frame_layout.setMinimumHeight(size.x);
			}
		}
		vi.setTag(viewHolder);
		return vi;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{

		FramesViewHolder viewHolder = (FramesViewHolder) view.getTag();
		// Stored so that background decodes started for this row can tell later whether the row
		// has since been rebound to another position.
		viewHolder.position = cursor.getPosition();
		
		// Column 0 holds the row kind: 0 for a frame and 1 for a message. Any other value changes
		// nothing on the row.
		switch (cursor.getInt(0)){
		case 0:	//frame
			fillFrame(cursor, viewHolder);
			break;
		case 1:	//message
			fillMessage(cursor, viewHolder);
			break;
		}
	}

	void fillFrame(Cursor cursor, FramesViewHolder viewHolder){
		
		// Built from the current cursor row. The null check below shows it may be absent, and in
		// that case only the layout visibility and button listeners are set.
		final FrameResponse f = ComixDatabase.populateFrameFromCursor(cursor);

		viewHolder.frame_layout.setVisibility(View.VISIBLE);
		viewHolder.message_layout.setVisibility(View.GONE);
		//wire up button click to open share dialog
		viewHolder.button_share_frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PubSubBus.RaiseEvent(ChatEvent.SHARE_FRAME, f) ;
			}
		});
		viewHolder.button_view_attachment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PubSubBus.RaiseEvent(ChatEvent.VIEW_ATTACHMENT, f);
			}
		});
		
		if (f != null) {
			// Cleared first so that a recycled row does not keep showing the previous frame while
			// this one loads.
			viewHolder.img_frame.setImageBitmap(null);
			// Image bytes come only from the AppState cache, keyed by FrameId; null means they are
			// not available yet.
			f.ImageData = AppState.getFrameImage(f.FrameId);
			if (f.ImageData ==null ) {
				// The frame is requested from a background task. This bind leaves the image empty;
				// a later bind that finds the bytes in the cache is what shows it.
				new AsyncTask<Void, Void, Void>() {
					// request the missing frame off the UI thread
					@Override
					protected Void doInBackground(Void... params) {
						String TAG = "FrameCursorAdapter";
						Log.i(TAG, "Lazy loading frame: " + f.FrameId);
						AppController.getInstance().requestFrame(f.ConversationId, f.FrameId);
						return null;
					}
				}.execute();
			}
			else {
				// Captured on the UI thread when the decode starts, and compared in onPostExecute
				// with the holder's position at that moment. For example, a task started for row 3
				// whose view has been rebound to row 9 discards its bitmap.
				final int position = viewHolder.position;
				new AsyncTask<FramesViewHolder, Void, Bitmap>() {
					private FramesViewHolder v;

					// decode the frame image off the UI thread
					@Override
					protected Bitmap doInBackground(FramesViewHolder... params) {
						v = params[0];
						BitmapFactory.Options options = new BitmapFactory.Options();
						return BitmapFactory.decodeByteArray(f.ImageData, 0, f.ImageData.length, options);
					}

					// show the decoded bitmap, unless the row was recycled for another one meanwhile
					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						if (v.position == position) v.img_frame.setImageBitmap(result);
					}
				}.execute(viewHolder);
			}

			// The splat overlay is shown only for frames not yet marked Viewed.
			if (f.Viewed) {
				viewHolder.splat_layout.setVisibility(View.GONE);
			}
			else{
				viewHolder.splat_layout.setVisibility(View.VISIBLE);
			}	
		}
	}
	
	void fillMessage(Cursor cursor, FramesViewHolder viewHolder){
		ChatMessage chatMessage = ComixDatabase.populateMessageFromCursor(cursor);
		viewHolder.frame_layout.setVisibility(View.GONE);
		viewHolder.message_layout.setVisibility(View.VISIBLE);
		
		if (chatMessage != null) {
			viewHolder.message_text.setText(chatMessage.Text);
			// Cleared so that a recycled row drops its earlier thumbnail; it stays empty for
			// messages without Content.
			viewHolder.message_thumb.setImageDrawable(null);	
			
			//load pics and set progress bars
			if (chatMessage.Content != null){
				// The thumbnail is decoded synchronously on the UI thread from ThumbData, unlike
				// frame images, which are decoded on a background task.
				viewHolder.message_thumb.setImageBitmap(BitmapFactory.decodeByteArray(chatMessage.Content.ThumbData, 0, chatMessage.Content.ThumbData.length));
				// Content not yet Uploaded shows the upload bar. Uploaded content and text-only
				// messages show the send bar. Every branch sets both bars so that a recycled row
				// never keeps its old visibility.
				if (!chatMessage.Content.Uploaded){
					viewHolder.progress_send.setVisibility(View.GONE);
					viewHolder.progress_upload.setVisibility(View.VISIBLE);
				}
				else{
					viewHolder.progress_send.setVisibility(View.VISIBLE);
					viewHolder.progress_upload.setVisibility(View.GONE);
				}
			}
			else{
				viewHolder.progress_send.setVisibility(View.VISIBLE);
				viewHolder.progress_upload.setVisibility(View.GONE);
			}	
		}
	}
	
	/**
	 * Holds the views of both halves of the layout together with the position of the last bind,
	 * shared by bindView and the background decode tasks.
	 */
	private class FramesViewHolder{
		public int position;
		public FrameLayout frame_layout;
		public LinearLayout splat_layout;
		public ImageView img_frame;
		public RelativeLayout message_layout;
		public TextView message_text;
		public ImageView message_thumb;
		public ProgressBar progress_send;
		public ProgressBar progress_upload;
		public ImageButton button_share_frame;
		public ImageButton button_view_attachment;
	}
}
