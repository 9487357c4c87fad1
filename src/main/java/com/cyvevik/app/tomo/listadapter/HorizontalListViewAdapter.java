/*
 * Feeds a horizontal list of icon buttons and marks one of them as selected. The list is padded
 * with a 1x1 empty view at each end, so adapter positions run one ahead of icon indexes: with 3
 * icons getCount is 5, positions 0 and 4 are padding, and position 2 shows mBtnResIds[1]. The
 * selection is stored as an adapter position; setSelection and getSelectedIdx convert to and from
 * icon indexes.
 */
package com.cyvevik.app.tomo.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevik.app.tomo.R;

public class HorizontalListViewAdapter extends BaseAdapter {
	
	private final int[] mBtnResIds;
	protected Context mContext;
	private int mSelectedPos;

	public HorizontalListViewAdapter(Context context, int[] btnResIds) {
		// Adapter position 1, the first icon, is selected at start.
		this.mSelectedPos = 1;

		mContext = context;
		mBtnResIds = btnResIds;
	}

	public void setSelection(int pos) {
		mSelectedPos = pos + 1;
	}

	public int getSelectedIdx() {
		return mSelectedPos - 1;
	}

	@Override
	public int getCount() {
		return mBtnResIds.length + 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Gives the icon index, which is -1 for the leading placeholder and the icon count for the
		// trailing one.
		return position - 1;
	}
	
	@Override
	public int getViewTypeCount() {
		// The placeholders (type 0) and the items (type 1) are never recycled into each other.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int start = 0;
		int end = getCount() - 1;
		if (position == start || position == end) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 0) {
			return prvGetEmptyView(position, convertView, parent);
		}
		return prvGetView(position, convertView, parent);

	}
	
	private View prvGetEmptyView(int position, View convertView, ViewGroup parent) {
		View retView = null;
		if (convertView == null) {
			TextView tv = new TextView(mContext);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(1, 1);
			tv.setLayoutParams(lp);
			retView = tv;
		} else {
			retView = convertView;
		}
		return retView;
	}

	private View prvGetView(int position, View convertView, ViewGroup parent) {
		View retView;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			retView = inflater.inflate(R.layout.hlv_item, null);
		} else {
			retView = convertView;
		}

		ImageView imgView = retView.findViewById(R.id.imageview_icon);
		ImageView selectView = retView.findViewById(R.id.imageview_selection);
		// Only positions 1 to length reach here, and position - 1 maps them back to the icon
		// index.
		imgView.setImageResource(mBtnResIds[position - 1]);


		if (position == mSelectedPos) {
			selectView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps each item the same size whether or not it is
			// selected.
			selectView.setVisibility(View.INVISIBLE);
		}


		return retView;
	}
}
