// Stand-in for the device's media scanner: scanning a file adds its row to the media store
// (MediaStoreProvider) and calls back on the main thread with the row's Uri.
package com.cyvevik.app.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            final String path = paths[i];
            String mime = mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null;
            final Uri uri = MediaStoreProvider.addFile(context, new File(path), mime);
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onScanCompleted(path, uri);
                    }
                });
            }
        }
    }
}
