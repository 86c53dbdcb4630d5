/*
 * Supplies a list view with one row per account string, inflating list_item_email rows and reusing
 * recycled rows through a ViewHolder kept in each view's tag. Each row's text comes from the
 * string at its position; the image view is looked up but never assigned here.
 */
package com.galviren.comicchat.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.R;

import java.util.ArrayList;

public class EmailAdapter extends BaseAdapter  {

	private final LayoutInflater inflater;
	/**
	 * The constructor replaces this empty list with the caller's list itself rather than a copy.
	 */
	private ArrayList<String> _accounts = new ArrayList<String>();
	
	public EmailAdapter(Context context, ArrayList<String>accounts) {		
		_accounts = accounts;
		inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return _accounts.size();
	}

	@Override
	public Object getItem(int i) {
		return _accounts.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup viewGroup) {
		ViewHolder viewHolder = new ViewHolder();
		//reuse the recycled view when there is one
		View vi = v;
		// A null v means no recycled row is available, so findViewById runs only once per inflated
		// row and later binds read the holder back from the tag.
		if (vi == null){
			vi = inflater.inflate(R.layout.list_item_email, null);
			viewHolder.image = (ImageView) vi.findViewById(R.id.email_image);
			viewHolder.text = (TextView)vi.findViewById(R.id.email_text);
			vi.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder)vi.getTag();
		}

		viewHolder.position = position;
		String accountName = getItem(position).toString();

		if (accountName!=null){
			viewHolder.text.setText(accountName);
		}
		return vi;
	}

	private class ViewHolder{
		int position;
		TextView text;
		ImageView image;
	}
}
