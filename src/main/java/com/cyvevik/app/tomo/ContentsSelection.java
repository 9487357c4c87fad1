/*
 * Lets the user pick up to three images or videos from the device's external media store and hands
 * them back to the caller. onCreate queries the store once into mMediaCursor, newest first, and
 * the grid adapter and click listener both read rows from that cursor by position through
 * prvGetContent. mSelected is the shared, ordered selection, seeded from the launching intent,
 * which the click listener edits and getView reads to draw numbered badges. The OK button returns
 * the list and finishes; onDestroy closes the cursor. An ad banner shows unless the 2 flag of the
 * stored purchase state is set.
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
import android.widget.TextView;

import com.cyvevik.app.customui.OnSingleClickListener;
import com.cyvevik.app.tomo.datatype.DataContent;
import com.cyvevik.app.tomo.global.TomoSharedPref;
import com.cyvevik.app.util.VideoThumbnail;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class ContentsSelection extends Activity {

//--------------------------------------------------------------------------------------------------
// Static

    public static final String INTENT_KEY_SELECTED_CONTENTS = "selected_contents";

    /**
     * Request code that lets onActivityResult recognise the purchase popup's result.
     */
    private static final int CallActivityPurchasePopup = 0x1000;

    /**
     * Badge images indexed by selection order, so index 0 marks the first pick; its three entries
     * match the cap of three picks in the click listener.
     */
    static final int[] SelectedImageRes = {
            R.drawable.img_select_1,
            R.drawable.img_select_2,
            R.drawable.img_select_3,
    };

//--------------------------------------------------------------------------------------------------
// Fields

    GridView                mGridView           = null;
    GridViewAdapter         mAdapter            = null;
    AdView                  mAdView             = null;
    Button                  mRemoveBanBtn       = null;
    Button                  mOkBtn              = null;
    Cursor                  mMediaCursor        = null;
    ImageLoader             mImageLoader        = null;
    DisplayImageOptions     mDispOpts           = null;
    /**
     * Ordered selection of at most three items; an item's index decides which badge it shows.
     */
    ArrayList<DataContent>  mSelected           = null;
    /**
     * Side in pixels of each square grid cell; onCreate overwrites 234 from the screen width.
     */
    int                     mGridItemSize       = 234;

    View.OnClickListener mCloseBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Opens the purchase popup for a result; onActivityResult then re-reads the purchase state to
     * hide the banner.
     */
    OnSingleClickListener mRemoveBanBtnClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            Intent intent = new Intent(ContentsSelection.this, PurchasePopup.class);
            intent.putExtra("mode", 2);
            startActivityForResult(intent, CallActivityPurchasePopup);
        }
    };

    /**
     * Only reachable while the selection is non-empty, because the button is hidden otherwise.
     */
    View.OnClickListener mOkBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra(Preview.CONTENT_SOURCE, mSelected);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Toggles a tapped item. With A and B selected, tapping A removes it and B moves to index 0;
     * tapping a new C with fewer than three appends it; with three selected, tapping D drops the
     * third pick and appends D, so D gets the third badge.
     */
    AdapterView.OnItemClickListener mGridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ViewHolder holder = (ViewHolder)view.getTag();
            DataContent content = prvGetContent(mMediaCursor, position);
            boolean isContains = false;
            int selCnt = mSelected.size();

            // Matches by media id rather than by object, since items passed in through the intent
            // are separate instances from those built from the cursor.
            for (int i = 0; i < selCnt; ++i) {
                DataContent c = mSelected.get(i);
                if (c.id == content.id) {
                    mSelected.remove(i);
                    holder.ivSelection.setImageDrawable(null);
                    isContains = true;
                    break;
                }
            }

            if (isContains) {
                // A full redraw is needed because every later item's index, and so its badge
                // number, shifts down by one.
                mAdapter.notifyDataSetChanged();
            } else {
                if (selCnt < 3) {
                    mSelected.add(content);
                    // size() - 1 is the new item's index, so its badge number equals its place in
                    // the selection; only this cell changes, so no full redraw.
                    holder.ivSelection.setImageResource(SelectedImageRes[mSelected.size() - 1]);
                } else {
                    // selection is full: the new item replaces the last one
                    mSelected.remove(2);
                    mSelected.add(content);
                    // Redraw clears the badge from the dropped item's cell, which is not the
                    // tapped one.
                    mAdapter.notifyDataSetChanged();
                }
            }

            // OK visibility follows whether anything is selected.
            if (mSelected.isEmpty()) {
                mOkBtn.setVisibility(View.INVISIBLE);
            } else {
                mOkBtn.setVisibility(View.VISIBLE);
            }
        }
    };

    //<editor-fold defaultstate="collapsed" desc="Activity Override">

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_selection);

        // On recreation the selection starts empty, since onSaveInstanceState stores nothing; the
        // intent's list is used only on first creation.
        if (savedInstanceState != null) {
            mSelected = new ArrayList<>();
        } else {
            mSelected = getIntent().getParcelableArrayListExtra(INTENT_KEY_SELECTED_CONTENTS);
            if (mSelected == null) mSelected = new ArrayList<>();
        }

        // The cursor stays open for the activity's lifetime because the adapter and click listener
        // read rows from it on demand.
        mMediaCursor = prvGetMediaCursor();
        mImageLoader = ImageLoader.getInstance();
        // The image loader is a shared singleton, so it is initialised with defaults only if
        // nothing else has done so.
        if (!mImageLoader.isInited()) mImageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        mDispOpts = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .build();

        findViewById(R.id.button_close).setOnClickListener(mCloseBtnClickListener);
        mOkBtn = findViewById(R.id.button_ok);
        mOkBtn.setOnClickListener(mOkBtnClickListener);
        mGridView = findViewById(R.id.gridview);
        mAdapter = new GridViewAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(mGridItemClickListener);

        mAdView = findViewById(R.id.adView);
        mRemoveBanBtn = findViewById(R.id.button_remove_banner);

        if (mSelected.isEmpty()) {
            mOkBtn.setVisibility(View.INVISIBLE);
        } else {
            mOkBtn.setVisibility(View.VISIBLE);
        }

        DisplayMetrics dispMet = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dispMet);
        int columns = getResources().getInteger(R.integer.contents_selection_gridview_columns);
        float totalSpacing = (columns - 1) * getResources().getDimension(R.dimen.contents_selection_gridview_spacing);
        // Cell side is the screen width minus the gaps between columns, split evenly: 1080 px, 3
        // columns and 6 px spacing give (1080 - 12) / 3 = 356.
        mGridItemSize = (int)((dispMet.widthPixels - totalSpacing) / columns);

        // display ad banner if not already purchased
        int purchaseState = TomoSharedPref.getPurchaseState(this);
        // Tests only the 2 flag of the purchase state; when set, the banner and its remove button
        // are hidden and no ad is requested.
        if ((purchaseState & 2) > 0) {
            mAdView.setVisibility(View.GONE);
            mRemoveBanBtn.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mRemoveBanBtn.setOnClickListener(mRemoveBanBtnClickListener);
        }

        // With no images or videos the grid would be blank, so a dialog tells the user and closes
        // the screen on OK; a touch outside it does not dismiss it.
        if (mMediaCursor.getCount() <= 0) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.contents_selection_no_item)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Skips the super call, so no state is saved and onCreate rebuilds an empty selection.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // do nothing
    }

    @Override
    protected void onDestroy() {
        if (mMediaCursor != null && !mMediaCursor.isClosed()) mMediaCursor.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-reads the stored state whatever the result code, since the popup records purchases
        // there.
        if (requestCode == CallActivityPurchasePopup) {
            int flag = TomoSharedPref.getPurchaseState(this);
            if ((flag & 2) > 0) {
                mRemoveBanBtn.setVisibility(View.GONE);
                mAdView.setVisibility(View.GONE);
            }
        }
    }
    //</editor-fold>

    private Cursor prvGetMediaCursor() {
        // DURATION is only filled in for videos, where prvGetContent reads it.
        final String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Video.Media.DURATION,
        };

        // Restricts the query to image and video rows; it uses no selection arguments.
        final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        final String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        Uri queryUri = MediaStore.Files.getContentUri("external");

        CursorLoader cursorLoader = new CursorLoader(
                this,
                queryUri,
                projection,
                selection,
                null,
                sortOrder);

        // loadInBackground is called directly, so the query runs synchronously and the cursor goes
        // straight back to onCreate.
        return cursorLoader.loadInBackground();
    }

    /**
     * Moves the shared cursor to the row and copies it into a new DataContent; returns null for a
     * position outside the cursor.
     */
    private DataContent prvGetContent(Cursor cursor, int position) {
        DataContent content;

        if (position >= 0 && position < cursor.getCount()) {
            cursor.moveToPosition(position);
            content = new DataContent();
            // The video and files _ID constants both name the same "_id" column, so this reads the
            // row id for images as well.
            content.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            content.type = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
            content.path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

            // Images keep the default duration; only video rows carry one.
            if (content.type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                content.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            }

        } else {
            content = null;
        }

        return content;
    }

//--------------------------------------------------------------------------------------------------
// Adapter & holder

//<editor-fold defaultstate="collapsed" desc="Adapter & ViewHolder">

    class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMediaCursor == null ? 0 : mMediaCursor.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Returns no item; callers build rows themselves through prvGetContent.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;

            // New cells get square layout params of mGridItemSize and keep their views in a holder
            // tag; recycled cells reuse that holder.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ContentsSelection.this);
                v = inflater.inflate(R.layout.content_grid_item, null);
                holder = new ViewHolder();
                holder.ivThumb = v.findViewById(R.id.imageview_thumb);
                holder.ivSelection = v.findViewById(R.id.imageview_selection);
                holder.tvDuration = v.findViewById(R.id.textview_duration);
                v.setTag(holder);

                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(mGridItemSize, mGridItemSize);
                v.setLayoutParams(lp);

            } else {
                v = convertView;
                holder = (ViewHolder)v.getTag();
            }

            // Reset both images first because a recycled cell still shows the previous item's
            // thumbnail and badge.
            holder.ivThumb.setImageResource(R.drawable.img_loading);
            holder.ivSelection.setImageDrawable(null);
            DataContent content = prvGetContent(mMediaCursor, position);

            if (content != null) {
                // Tags the thumbnail with the media id so the asynchronous video callback can tell
                // whether the cell still shows this item.
                holder.ivThumb.setTag(Long.valueOf(content.id));

                // Badge number comes from the item's index in mSelected, which keeps badges right
                // after removals shift the list.
                for (int i = 0; i < mSelected.size(); ++i) {
                    DataContent c = mSelected.get(i);
                    if (c.id == content.id) {
                        holder.ivSelection.setImageResource(SelectedImageRes[i]);
                        break;
                    }
                }

                switch (content.type) {
                    case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                        // A photo still loading into this recycled cell must not land on the video.
                        mImageLoader.cancelDisplayTask(holder.ivThumb);
                        VideoThumbnail.VideoThumbnailParam param = new VideoThumbnail.VideoThumbnailParam();
                        param.userParam = holder.ivThumb;
                        param.listener = new VideoThumbnail.IVideoThumbnailListener() {
                            @Override
                            public void onLoaded(Bitmap bitmap, long cid, Object param) {
                                // only apply if the view has not been recycled for another item
                                ImageView ivTmp = (ImageView)param;
                                // If the cell was recycled for another item in the meantime, the
                                // tag id differs from cid and the late bitmap is dropped.
                                long id = (Long)ivTmp.getTag();
                                if (id == cid) {
                                    ivTmp.setImageBitmap(bitmap);
                                }
                            }

                            @Override
                            public void onLoadFailed(long cid, Object param) {
                                // nothing to do
                            }
                        };
                        VideoThumbnail vtLoader = new VideoThumbnail();
                        vtLoader.getVideoThumbnailAsync(ContentsSelection.this, content.id, param);
                        // Milliseconds to h:mm:ss; for example 3,725,000 ms gives 3725 s, so 1
                        // hour, 2 minutes, 5 seconds, shown as 1:02:05.
                        long durationSec = content.duration / 1000;
                        long sec = durationSec % 60;
                        long min = (durationSec / 60) % 60;
                        long hour = durationSec / 3600;
                        holder.tvDuration.setText(String.format("%d:%02d:%02d", hour, min, sec));
                        holder.tvDuration.setVisibility(View.VISIBLE);
                        break;

                    case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                        mImageLoader.displayImage("file://" + content.path, holder.ivThumb, mDispOpts);
                        holder.tvDuration.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            return v;
        }
    }

    class ViewHolder {
        ImageView   ivThumb;
        ImageView   ivSelection;
        TextView    tvDuration;
    }

//</editor-fold>
}
