/*
 * Looks up and loads video thumbnails through MediaStore. Two static helpers return a stored
 * thumbnail's file path synchronously. One starts from a video file path and needs two queries;
 * the other starts directly from a video ID. The instance method instead starts a BitmapLoadTask
 * that fetches a MINI_KIND bitmap on a background thread. The task reports to the listener in the
 * supplied VideoThumbnailParam on the main thread, passing back the ID and the caller's userParam
 * unchanged.
 */
package com.cyvevik.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

public class VideoThumbnail {

    /**
     * Both callbacks run on the main thread from onPostExecute.
     */
    public interface IVideoThumbnailListener{
        void onLoaded(Bitmap thumb, long srcId, Object param);
        void onLoadFailed(long srcId, Object param);
    }

    public static class VideoThumbnailParam{
        public IVideoThumbnailListener listener;
        public Object userParam;
    }

    /**
     * Two MediaStore queries: the video _ID matching this file path, then the DATA path of its
     * thumbnail. Only the first row of each result is read; null when either query has none.
     */
    public static String getThumbnailPathFromVideoPath(Context context, String originPath) {

        ContentResolver cr = context.getContentResolver();

        // 주어진 경로에 해당하는 비디오에 대한 MediaStore 를 읽어옮.
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor mediaCursor = cr.query(uri, new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=?", new String[] { originPath }, null);

            // MediaStore 로 부터, 이 비디오에 대한 ID 를 획득.
            String videoId = mediaCursor.moveToFirst() ? mediaCursor.getString(0) : null;
            mediaCursor.close();
            if (videoId == null) {
                return null;
            }

            // 비디오 ID 로 부터, 썸네일을 검색함.
            uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            Cursor thumbCursor = cr.query(uri, new String[] { MediaStore.Video.Thumbnails.DATA }, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[] { videoId }, null);
                // Thumbnail 경로를 읽어옮.
                String thumbPath = thumbCursor.moveToFirst() ? thumbCursor.getString(0) : null;
                thumbCursor.close();
                return thumbPath;
    }

    /**
     * Runs one query on the thumbnails table and returns the DATA path of the first matching row,
     * or null when the video has no stored thumbnail.
     */
    public static String getThumbnailPathFromVideoId(Context context, long videoId) {

        ContentResolver cr = context.getContentResolver();

        Uri uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
        Cursor thumbCursor = cr.query(uri, new String[] { MediaStore.Video.Thumbnails.DATA }, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[] {String.valueOf(videoId)}, null);
        String thumbPath = thumbCursor.moveToFirst() ? thumbCursor.getString(0) : null;
        thumbCursor.close();
            return thumbPath;
    }

    /**
     * An ID of 0 starts nothing and calls no listener. param and its listener must be non-null,
     * since onPostExecute dereferences both. Each call runs a new task.
     */
    public void getVideoThumbnailAsync(Context c, long videoId, VideoThumbnailParam param){
        if(videoId != 0){
            VideoThumbnail.BitmapLoadTask btask = new VideoThumbnail.BitmapLoadTask(c, videoId, param);
            btask.execute();
        }
    }

    /**
     * This is an inner, non-static class, so each task keeps a reference to its VideoThumbnail
     * instance and the Context until it finishes.
     */
    class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        private Context context = null;
        private long contentId;
        private VideoThumbnailParam param;

        public BitmapLoadTask(Context context, long id, VideoThumbnailParam param) {
            this.context = context;
            this.contentId = id;
            this.param = param;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            ContentResolver cr = context.getContentResolver();
            return MediaStore.Video.Thumbnails.getThumbnail(cr, contentId,
                    MediaStore.Video.Thumbnails.MINI_KIND, null);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null bitmap from MediaStore is the only case reported as a failure.
            if (result != null) {
                param.listener.onLoaded(result, contentId, param.userParam);
            }
            else{
                param.listener.onLoadFailed(contentId, param.userParam);
            }
            super.onPostExecute(result);
        }

    }

}
