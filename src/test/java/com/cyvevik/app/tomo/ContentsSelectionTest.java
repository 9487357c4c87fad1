/*
 * Drives the media picker, ContentsSelection, through Robolectric against an emulated media store.
 * Each test seeds store rows with addMedia, backed by real PNG files from writePhoto or by stub
 * video files whose first frame writeVideo registers with the metadata retriever shadow. It then
 * opens the picker and reads its grid. thumbColor and badges turn each cell's two image views into
 * comparable numbers, and tap clicks a cell and drains the main looper so the adapter's update
 * lands before the next assertion. Together the tests pin the newest-first order, the badge
 * numbering, the list handed back to Preview, a recycled-cell race and the empty-store dialog.
 */
package com.cyvevik.app.tomo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyvevik.app.host.Host;
import com.cyvevik.app.tomo.datatype.DataContent;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContentsSelectionTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new application, and Host.setUp receives it here, before
        // any test builds an activity or calls Host.launch or Host.runUntil.
        Host.setUp(app);
    }

    /** A row in the media store, as the device's scanner would have added it. */
    static long addMedia(Context context, File file, int mediaType, long dateAdded, long durationMs) {
        // Returns the new row's id. DATE_ADDED decides the grid order, and the tests expect the
        // largest value first. DURATION is in milliseconds: 5000 is shown as "0:00:05". The MIME
        // type follows mediaType, so video rows get video/mp4 and every other row gets image/png.
        ContentValues values = new ContentValues();
        values.put(FileColumns.DATA, file.getAbsolutePath());
        values.put(FileColumns.DATE_ADDED, dateAdded);
        values.put(FileColumns.MEDIA_TYPE, mediaType);
        values.put(FileColumns.MIME_TYPE, mediaType == FileColumns.MEDIA_TYPE_VIDEO ? "video/mp4" : "image/png");
        values.put(FileColumns.TITLE, file.getName());
        values.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
        // The insert returns a content URI ending in the new row's id, which the tests later
        // compare with DataContent.id.
        Uri uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** A one-colour picture written as a real PNG file. */
    static File writePhoto(String name, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // 40 x 30 pixels of one colour. Any scaling the thumbnail loader applies keeps that
        // colour, so the centre pixel that thumbColor samples equals color.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A video file whose first frame is one colour. */
    static File writeVideo(File file, int color) throws Exception {
        // Creates parent folders such as DCIM so the FileOutputStream below can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file only has to exist for its store row. The picture the retriever returns for
            // it comes from the shadow registration below, keyed by absolute path and time 0.
            out.write(new byte[64]);
        }
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 0, frame);
        return file;
    }

    /** The colour a cell's thumbnail shows, or 0 while it shows something else than a bitmap. */
    static int thumbColor(GridView grid, int position) {
        // getCreatedFromResId is positive for a drawable made from a resource, such as a
        // placeholder. A cell still waiting for its thumbnail therefore reads as 0, and runUntil
        // keeps polling.
        Drawable d = ((ImageView) grid.getChildAt(position).findViewById(R.id.imageview_thumb)).getDrawable();
        if (!(d instanceof BitmapDrawable) || shadowOf(d).getCreatedFromResId() > 0) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // ORing in 0xFF000000 forces full alpha, so the sample can be compared with opaque
        // constants such as Color.BLUE.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0xFF000000;
    }

    /**
     * Maps each visible cell to its pick number: n + 1 when its selection drawable came from
     * SelectedImageRes[n], otherwise 0. A cell whose badge drawable is null or comes from some
     * other resource stays 0.
     */
    private static int[] badges(GridView grid) {
        int[] badges = new int[grid.getChildCount()];
        for (int i = 0; i < badges.length; i++) {
            Drawable d = ((ImageView) grid.getChildAt(i).findViewById(R.id.imageview_selection)).getDrawable();
            int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
            for (int n = 0; n < ContentsSelection.SelectedImageRes.length; n++) {
                if (ContentsSelection.SelectedImageRes[n] == res) badges[i] = n + 1;
            }
        }
        return badges;
    }

    private static void tap(GridView grid, int position) {
        // Passes the position as both position and id, then idles the main looper so anything the
        // click posted runs before the caller asserts.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void picksTwoPhotosAndAVideoNewestFirstAndPreviewMakesOneScenePerPick() throws Exception {
        // Dates 100, 200 and 300 put the grid in the order new.png, clip.mp4, old.png. The
        // thumbnail colours blue, red and green confirm that order below.
        long oldPhoto = addMedia(app, writePhoto("old.png", Color.GREEN), FileColumns.MEDIA_TYPE_IMAGE, 100, 0);
        File videoFile = writeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), Color.RED);
        long video = addMedia(app, videoFile, FileColumns.MEDIA_TYPE_VIDEO, 200, 5000);
        long newPhoto = addMedia(app, writePhoto("new.png", Color.BLUE), FileColumns.MEDIA_TYPE_IMAGE, 300, 0);
        String path = videoFile.getAbsolutePath();
        // The store row already carries the 5000 ms duration that the picks are checked against.
        // These keys add the video's frame size.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");

        // Preview's image button starts the picker for a result. Host.launch turns that recorded
        // intent into the picker activity, so its result can later be fed back to this same
        // Preview.
        Preview preview = Robolectric.buildActivity(Preview.class,
                new Intent(app, Preview.class).putExtra(Preview.TEXT_SOURCE, "Hello")).setup().get();
        preview.findViewById(R.id.button_image).performClick();
        Intent pick = shadowOf(preview).getNextStartedActivityForResult().intent;
        Activity selection = Host.launch(pick);
        GridView grid = selection.findViewById(R.id.gridview);
        View ok = selection.findViewById(R.id.button_ok);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, grid.getChildCount());
        // OK stays invisible until at least one cell is picked.
        assertEquals(View.INVISIBLE, ok.getVisibility());
        TextView duration = grid.getChildAt(1).findViewById(R.id.textview_duration);
        assertEquals(View.VISIBLE, duration.getVisibility());
        // 5000 ms is shown as hours, minutes and seconds. Only the video cell shows a duration;
        // the photo cell's view is invisible.
        assertEquals("0:00:05", duration.getText().toString());
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.textview_duration).getVisibility());
        assertTrue(Host.runUntil(() -> thumbColor(grid, 0) == Color.BLUE
                && thumbColor(grid, 1) == Color.RED
                && thumbColor(grid, 2) == Color.GREEN, 10000));

        // Picking from bottom to top numbers old.png 1, the video 2 and new.png 3. Read by cell,
        // the badges are therefore {3, 2, 1}.
        tap(grid, 2);
        tap(grid, 1);
        tap(grid, 0);
        assertArrayEquals(new int[]{3, 2, 1}, badges(grid));
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();

        assertTrue(selection.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        Intent result = shadowOf(selection).getResultIntent();
        // The result lists picks in pick order, not grid order, and each carries its store id. The
        // video's entry also carries its duration and absolute path.
        ArrayList<DataContent> picks = result.getParcelableArrayListExtra(Preview.CONTENT_SOURCE);
        assertEquals(3, picks.size());
        assertEquals(oldPhoto, picks.get(0).id);
        assertEquals(video, picks.get(1).id);
        assertEquals(5000, picks.get(1).duration);
        assertEquals(path, picks.get(1).path);
        assertEquals(newPhoto, picks.get(2).id);

        shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, result);
        // Each pick becomes one 4000 ms scene in Preview's theme, so three picks play 3 x 4000 =
        // 12000 ms.
        assertEquals(3 * 4000, preview.mTheme.getTotalPlayTime());
    }

    @Test
    public void aPhotoStillLoadingIntoACellRecycledForAVideoLeavesTheVideosThumbnail() throws Exception {
        addMedia(app, writeVideo(new File(Environment.getExternalStorageDirectory(), "v.mp4"), Color.RED),
                FileColumns.MEDIA_TYPE_VIDEO, 100, 5000);
        addMedia(app, writePhoto("p.png", Color.BLUE), FileColumns.MEDIA_TYPE_IMAGE, 200, 0);
        // The photo's load waits until the video's thumbnail is in its cell.
        ImageLoader.getInstance().pause();
        // With no intent extras, the picker opens on the store rows: the photo (date 200) at
        // position 0 and the video (date 100) at position 1.
        Activity selection = Robolectric.buildActivity(ContentsSelection.class).setup().get();
        GridView grid = selection.findViewById(R.id.gridview);
        ListAdapter adapter = grid.getAdapter();
        // Calling getView directly binds one cell to the photo and then reuses it for the video,
        // while the paused loader still holds the photo's load.
        View cell = adapter.getView(0, null, grid);
        adapter.getView(1, cell, grid);
        ImageView thumb = cell.findViewById(R.id.imageview_thumb);
        // Waits until the reused cell shows a loaded bitmap rather than a resource drawable. With
        // the photo's load paused, that bitmap is the video's thumbnail.
        assertTrue(Host.runUntil(() -> thumb.getDrawable() instanceof BitmapDrawable
                && shadowOf(thumb.getDrawable()).getCreatedFromResId() <= 0, 10000));
        ImageLoader.getInstance().resume();
        // After resume the photo's held load finishes. For 1000 the cell must not turn blue, so
        // that late result must not replace the video's thumbnail.
        assertFalse(Host.runUntil(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE, 1000));
    }

    @Test
    public void badgesFollowThePickOrderUpToThree() throws Exception {
        // Dates 10, 9, 8 and 7 keep p0 to p3 at grid positions 0 to 3. The files are never
        // written, because the grid and badges need only the store rows.
        long[] ids = new long[4];
        for (int i = 0; i < 4; i++) {
            ids[i] = addMedia(app, new File("/sdcard/p" + i + ".jpg"), FileColumns.MEDIA_TYPE_IMAGE, 10 - i, 0);
        }
        // Opened again from the preview, with the pick made before.
        ArrayList<DataContent> earlier = new ArrayList<>();
        earlier.add(new DataContent(ids[2], FileColumns.MEDIA_TYPE_IMAGE, "/sdcard/p2.jpg", 0));
        // INTENT_KEY_SELECTED_CONTENTS restores an earlier pick by id: p2 opens with badge 1, and
        // OK is already visible.
        Activity selection = Robolectric.buildActivity(ContentsSelection.class, new Intent(app, ContentsSelection.class)
                .putParcelableArrayListExtra(ContentsSelection.INTENT_KEY_SELECTED_CONTENTS, earlier)).setup().get();
        GridView grid = selection.findViewById(R.id.gridview);
        View ok = selection.findViewById(R.id.button_ok);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{0, 0, 1, 0}, badges(grid));
        assertEquals(View.VISIBLE, ok.getVisibility());

        // Tapping a picked cell unpicks it. With no picks left, OK hides again.
        tap(grid, 2);
        assertArrayEquals(new int[]{0, 0, 0, 0}, badges(grid));
        assertEquals(View.INVISIBLE, ok.getVisibility());

        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 2);
        assertArrayEquals(new int[]{1, 2, 3, 0}, badges(grid));
        // With three already picked, tapping p3 drops the latest pick, p2, and gives p3 number 3.
        tap(grid, 3);
        assertArrayEquals(new int[]{1, 2, 0, 3}, badges(grid));
        // Unpicking p0 moves the later picks down by one: p1 goes from 2 to 1 and p3 from 3 to 2.
        // OK stays visible.
        tap(grid, 0);
        assertArrayEquals(new int[]{0, 1, 0, 2}, badges(grid));
        assertEquals(View.VISIBLE, ok.getVisibility());
    }

    @Test
    public void emptyStoreDialogClosesTheScreen() {
        // With no store rows, opening the picker shows an alert with the no-item message. Its
        // positive button finishes the screen.
        Activity selection = Robolectric.buildActivity(ContentsSelection.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.contents_selection_no_item), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selection.isFinishing());
    }
}
