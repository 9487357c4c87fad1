// Stand-in for the device's media store (authority "media"): one SQLite table of the files the app
// asks about, served under the files and video URIs, and a plain answer to the platform's video
// thumbnail request (the video's first frame as a PNG).
package com.cyvevik.app.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds its rows in an in-memory SQLite database (the helper has a null name), so they last only
 * as long as this provider, whereas the device's media store keeps them on disk; query, update and
 * delete accept only the external files, video list and single-video Uris and throw
 * IllegalArgumentException for any other.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final int FILES = 1;
    private static final int VIDEOS = 2;
    private static final int VIDEO = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "external/file", FILES);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEOS);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/video/media/#", VIDEO);
    }

    private SQLiteOpenHelper mHelper;

    /** The row the media scanner adds for a file; its Uri under the files table. */
    public static Uri addFile(Context context, File file, String mimeType) {
        // Fills only path, title, time added, MIME type, media type and, for video, duration; the
        // platform's scanner also records columns such as size and display name, which stay empty
        // here.
        ContentValues values = new ContentValues();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        values.put(FileColumns.DATA, file.getAbsolutePath());
        values.put(FileColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        values.put(FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(FileColumns.MIME_TYPE, mimeType);
        if (mimeType != null && mimeType.startsWith("video/")) {
            values.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_VIDEO);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                values.put(MediaStore.Video.VideoColumns.DURATION, Long.parseLong(duration));
            }
        } else if (mimeType != null && mimeType.startsWith("image/")) {
            values.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_IMAGE);
        }
        return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + FileColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + FileColumns.DATA + " TEXT, "
                        + FileColumns.DATE_ADDED + " INTEGER, "
                        + FileColumns.MEDIA_TYPE + " INTEGER, "
                        + FileColumns.MIME_TYPE + " TEXT, "
                        + FileColumns.TITLE + " TEXT, "
                        + MediaStore.Video.VideoColumns.DURATION + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, projection, prvWhere(uri, selection),
                prvArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (MATCHER.match(uri) == VIDEOS) {
            row.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_VIDEO);
        }
        long id = mHelper.getWritableDatabase().insert(TABLE, null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, prvWhere(uri, selection), prvArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, prvWhere(uri, selection), prvArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every Uri, where the platform's media store reports a type for its Uris.
        return null;
    }

    /** A video's thumbnail: its first frame, or no file when none can be had. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Ignores mimeTypeFilter and opts, so a size asked for in opts has no effect and the
        // full-size first frame comes back, where the platform scales the thumbnail to the
        // requested size.
        String path = null;
        try (Cursor c = query(uri, new String[]{FileColumns.DATA}, null, null, null)) {
            if (MATCHER.match(uri) == VIDEO && c.moveToFirst()) {
                path = c.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No video for " + uri);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        Bitmap frame = retriever.getFrameAtTime(0);
        if (frame == null) {
            throw new FileNotFoundException("No frame in " + path);
        }
        File thumb = new File(getContext().getCacheDir(), "thumb_" + ContentUris.parseId(uri) + ".png");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private static String prvWhere(Uri uri, String selection) {
        String scope;
        switch (MATCHER.match(uri)) {
            case FILES:
                scope = null;
                break;
            case VIDEOS:
                scope = FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_VIDEO;
                break;
            case VIDEO:
                scope = FileColumns.MEDIA_TYPE + "=" + FileColumns.MEDIA_TYPE_VIDEO + " AND " + FileColumns._ID + "=?";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (scope == null) {
            return selection;
        }
        return selection == null ? scope : scope + " AND (" + selection + ")";
    }

    /** For a single row, its id comes first, for the _id=? that prvWhere puts first. */
    private static String[] prvArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != VIDEO) {
            return selectionArgs;
        }
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        args[0] = uri.getLastPathSegment();
        for (int i = 0; i < extra; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }
}
