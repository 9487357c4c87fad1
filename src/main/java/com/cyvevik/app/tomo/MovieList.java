/*
 * Lists the videos that the media store holds under the app's base directory, newest first, in a
 * grid of square cells, and lets the user play, share or delete each one. onCreate opens one media
 * cursor that the adapter reads and the delete action replaces. It sizes the cells to the screen
 * width and either loads a banner ad or hides it, depending on the saved purchase state. Tapping a
 * cell shows that cell's submenu, whose buttons read the video path from tags that getView sets.
 * Pressing back sets a flag so that onDestroy ends the process.
 */
package com.cyvevik.app.tomo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvevik.app.customui.OnSingleClickListener;
import com.cyvevik.app.tomo.datatype.DataContent;
import com.cyvevik.app.tomo.global.Constants;
import com.cyvevik.app.tomo.global.TomoSharedPref;
import com.cyvevik.app.util.VideoThumbnail;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class MovieList extends Activity {
	
	GridView mGridView            = null;
	GridViewAdapter mAdapter      = null;
	AdView mAdView                = null;
	Button mRemoveBanBtn          = null;
	/**
	 * Owned by this activity: it is replaced after a delete and closed in onDestroy. The adapter
	 * reads it directly on every getCount and getView.
	 */
	Cursor mMediaCursor           = null;
	/**
	 * Only a starting value, because onCreate overwrites it from the display width before any cell
	 * is built.
	 */
	int mGridItemSize             = 356;
	/**
	 * Set only by onBackPressed, so only leaving with the back key, and not finishing through the
	 * create button, exits the process.
	 */
	boolean mAppTerm              = false;
	private static final int CallActivityPurchasePopup = 0x00001000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_list);
		// The cursor must exist before the adapter is attached, since the grid asks getCount as
		// soon as it lays out.
		mMediaCursor = prvGetMediaCursor();

		findViewById(R.id.button_create).setOnClickListener(mCreateBtnClickListener);
		mGridView = findViewById(R.id.gridview);
		mAdapter = new GridViewAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mGridItemClickListener);
		
		mAdView = findViewById(R.id.adView);
		mRemoveBanBtn = findViewById(R.id.button_remove_banner);
		
		DisplayMetrics   dispMet = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dispMet);
		
		int columns  = getResources().getInteger(R.integer.movie_list_gridview_columns);
		float totalSpacing = (columns-1) * getResources().getDimension(R.dimen.movie_list_gridview_spacing);
		// Splits the screen width left after the gaps evenly among the columns. For example, a
		// width of 1080 px, 3 columns and 12 px spacing give (1080 - 24) / 3 = 352 px per square
		// cell.
		mGridItemSize = (int)((dispMet.widthPixels - totalSpacing) / (float)columns);
		
		int flag = TomoSharedPref.getPurchaseState(this);
		// When the value-2 bit of the stored purchase state is set, no ad request is made and the
		// remove-banner button is hidden. Otherwise an ad is loaded and the button opens the
		// purchase popup.
		if ((flag & 2) > 0){
			mAdView.setVisibility(View.GONE);
			mRemoveBanBtn.setVisibility(View.GONE);
		} else {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mRemoveBanBtn.setOnClickListener(mRemoveBanBtnClickListener);
		}
		
		mAppTerm = false;
		
		if (TomoSharedPref.isNeedEstimationPopup(this)){
			Intent    intent = new Intent(this,EstimatePopup.class);
			startActivity(intent);
		}
		
		// An empty result still builds the grid. The dialog only tells the user, and its OK button
		// just dismisses it.
		if (mMediaCursor.getCount() <= 0){
			
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.movie_list_no_movie)
					.setPositiveButton(R.string.button_ok, null)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		if (mMediaCursor != null && !mMediaCursor.isClosed()) mMediaCursor.close();
		super.onDestroy();
		// The cursor is closed first, so exiting the process here leaves no open query behind.
		if (mAppTerm){
			System.exit(0);
		}
	}

	@Override
	public void onBackPressed() {
		mAppTerm = true;
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case CallActivityPurchasePopup:{
			int flag = TomoSharedPref.getPurchaseState(this);
			// Re-reads the stored state rather than the result code, so whatever the popup saved
			// decides whether the ad is hidden.
			if ((flag & 2) > 0){
				mRemoveBanBtn.setVisibility(View.GONE);
				mAdView.setVisibility(View.GONE);
			}
			break;
		}}
	}
	
	// Videos stored under the app's base directory, newest first
	private Cursor prvGetMediaCursor(){
		String[] projection = {
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DATE_ADDED,
		};
		// Matches every video whose file path starts with the base directory, including those in
		// subfolders.
		String selection = MediaStore.Video.Media.DATA + " LIKE '" + Constants.getTomoBaseDir() + "%'";

		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		
	    CursorLoader cursorLoader = new CursorLoader(this, uri, projection, selection, null,
	        MediaStore.Video.Media.DATE_ADDED+" DESC");        
	    // Runs the query synchronously on the calling thread, which here is the UI thread, and
	    // returns the cursor without a loader manager.
	    return cursorLoader.loadInBackground();
	}
	
	/**
	 * Returns null for a position outside the cursor. The cursor's position is moved as a side
	 * effect, and getView relies on this shared cursor.
	 */
	private DataContent prvGetContent(Cursor cursor, int position){
		DataContent content = null;
		if (position >= 0 && position < cursor.getCount()){
			cursor.moveToPosition(position);
			content = new DataContent();
			content.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			content.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
		}
		return content;
	}

	OnSingleClickListener mRemoveBanBtnClickListener = new OnSingleClickListener() {
		@Override
		public void onSingleClick(View v) {
			Intent    intent = new Intent(MovieList.this,PurchasePopup.class);
			intent.putExtra("mode", 2);
			startActivityForResult(intent, CallActivityPurchasePopup);
		}
	};
	
	View.OnClickListener mCreateBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MovieList.this,TextInput.class);
			startActivity(intent);
			// Finishes this list, so it is rebuilt with a fresh query when it is started again.
			finish();
		}
	};
	
	AdapterView.OnItemClickListener mGridItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int firstPos  = mGridView.getFirstVisiblePosition();
			int lastPos   = mGridView.getLastVisiblePosition();
			
			int    oldPos     = mAdapter._selectedPos;
			ViewHolder oldHolder  = mAdapter._selectedHolder;
			
			ViewHolder newHolder = (ViewHolder)view.getTag();
			mAdapter._selectedPos = position;
			mAdapter._selectedHolder = newHolder;
			
			// The old holder is hidden only while its position is on screen; an off-screen holder
			// may already be reused for another item. The initial -1 is never in range, so the
			// null holder from before any selection is not touched.
			if (oldPos >= firstPos && oldPos <= lastPos){
				oldHolder.subMenu.setVisibility(View.INVISIBLE);
			}
			newHolder.subMenu.setVisibility(View.VISIBLE);

			// The buttons get their listeners only when their cell is selected. Their path tags
			// come from getView.
			newHolder.play.setOnClickListener(mItemPlayBtnClickListener);
			newHolder.share.setOnClickListener(mItemShareBtnClickListener);
			newHolder.delete.setOnClickListener(mItemDeleteBtnClickListener);
		}
	};
	
	View.OnClickListener mItemPlayBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			String    path = (String)v.getTag();
			// The tag holds a raw file path, so it is turned into a file URI and opened as MP4 by
			// any viewer that accepts the intent.
			Uri uri = Uri.parse("file://" + path);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri,"video/mp4");
			startActivity(intent);
		}
	};
	
	View.OnClickListener mItemShareBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent    intent = new Intent(MovieList.this,MovieShare.class);
			intent.putExtra(MovieShare.INTENT_KEY_MODE, MovieShare.MODE_SHARE_ONLY);
			
			String    path = (String)v.getTag();
			intent.putExtra("file_path", path);
			startActivity(intent);
		}
	};
	
	View.OnClickListener mItemDeleteBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final String    path = (String)v.getTag();
			
			AlertDialog.Builder adb = new AlertDialog.Builder(MovieList.this);
			adb.setMessage(R.string.movie_list_delete_confirm_msg);
			adb.setNegativeButton(R.string.button_cancel, null);
			adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File f = new File(path);
					if (f.exists()){
						f.delete();
					}
					
					// Removes the media store row by exact path as well, because deleting the file
					// alone would leave the entry in the query results.
					getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
							MediaStore.Video.Media.DATA + "=?", new String[]{ path });

					// Closes the old cursor before swapping in a new query. notifyDataSetChanged
					// then makes the adapter read the new count and rows.
					mMediaCursor.close();
					mMediaCursor = prvGetMediaCursor();
					mAdapter.notifyDataSetChanged();
				}
			});
			adb.create().show();
		}
	};
	
	class GridViewAdapter extends BaseAdapter{
		
		private ViewHolder _selectedHolder = null;
		/**
		 * -1 means no cell is selected. getView compares it against each position, so a recycled
		 * view shows the submenu only for the selected item.
		 */
		private int        _selectedPos    = -1;
		
		@Override
		public int getCount() {
			return (mMediaCursor == null ? 0 : mMediaCursor.getCount());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View          v    = null;
			ViewHolder  holder = null;
			
			// New cells get a holder stored in the view tag and a fixed square size. Recycled
			// cells reuse the holder, but all of their state is reset below.
			if (convertView == null){
				v = LayoutInflater.from(MovieList.this).inflate(R.layout.movie_grid_item, null);
				
				holder = new ViewHolder();
				holder.ivThumb = v.findViewById(R.id.imageview_thumb);
				holder.subMenu = v.findViewById(R.id.sub_menu);
				holder.play    = v.findViewById(R.id.button_play);
				holder.share   = v.findViewById(R.id.button_share);
				holder.delete  = v.findViewById(R.id.button_delete);
				
				v.setTag(holder);
				
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(mGridItemSize,mGridItemSize);
				v.setLayoutParams(lp);
			} else{
				v = convertView;
				holder = (ViewHolder)v.getTag();
			}
			
			if (position == _selectedPos){
				holder.subMenu.setVisibility(View.VISIBLE);
			} else {
				holder.subMenu.setVisibility(View.INVISIBLE);
			}
			// Shows the placeholder at once so a recycled cell doesn't keep the previous video's
			// thumbnail while the new one loads.
			holder.ivThumb.setImageResource(R.drawable.img_loading);
			
			DataContent    content = prvGetContent(mMediaCursor, position);
			if (content != null){
				// The video id stored on the image view lets onLoaded tell whether the view still
				// shows the item that requested the bitmap.
				holder.ivThumb.setTag(Long.valueOf(content.id));
				holder.play.setTag(content.path);
				holder.share.setTag(content.path);
				holder.delete.setTag(content.path);
				
				VideoThumbnail.VideoThumbnailParam param = new VideoThumbnail.VideoThumbnailParam();
				param.userParam = holder.ivThumb;
				param.listener = new VideoThumbnail.IVideoThumbnailListener() {
					
					@Override
					public void onLoadFailed(long id, Object param) {
					}

					@Override
					public void onLoaded(Bitmap bitmap, long id, Object param) {
						ImageView ivTmp = (ImageView)param;
						// Skip if the view has been recycled for another item
						long tmpId = ((Long)(ivTmp.getTag())).longValue();
						// The bitmap is applied only when the view's current tag still equals the
						// requested id. For example, a view rebound from id 5 to id 9 ignores the
						// late result for 5.
						if (tmpId == id){
							ivTmp.setImageBitmap(bitmap);
						}
					}
				};
				VideoThumbnail vtLoader = new VideoThumbnail();
				vtLoader.getVideoThumbnailAsync(MovieList.this, content.id, param);
			}
			return v;
		}
	}
	
	class ViewHolder{
		ImageView  ivThumb;
		View       subMenu;
		Button     play;
		Button     share;
		Button     delete;
	}
}
