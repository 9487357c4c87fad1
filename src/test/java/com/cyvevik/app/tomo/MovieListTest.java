/*
 * Exercises MovieList, the screen listing movies stored under Constants.getTomoBaseDir, and the
 * rating popup it opens. Movies are seeded with ContentsSelectionTest's helpers. Clicking a cell
 * opens its sub menu, whose play, share and delete buttons carry the movie path as their tag. The
 * rating tests raise the making count through TomoSharedPref, build MovieList and look for an
 * EstimatePopup start. They steer the spacing between popups through the stored making_count and
 * last_check values.
 */
package com.cyvevik.app.tomo;

import static com.cyvevik.app.tomo.ContentsSelectionTest.addMedia;
import static com.cyvevik.app.tomo.ContentsSelectionTest.thumbColor;
import static com.cyvevik.app.tomo.ContentsSelectionTest.writeVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.view.View;
import android.widget.GridView;

import com.cyvevik.app.host.Host;
import com.cyvevik.app.tomo.global.Constants;
import com.cyvevik.app.tomo.global.TomoSharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MovieListTest {
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the button in the given cell, drains the main looper, and returns the button's tag,
     * which is the movie path the button acts on.
     */
    private static String clickIn(GridView grid, int position, int buttonId) {
        View button = grid.getChildAt(position).findViewById(buttonId);
        button.performClick();
        idle();
        return (String) button.getTag();
    }

    @Test
    public void listsTheAppsMoviesNewestFirstToPlayShareAndDelete() throws Exception {
        // Two movies go in the app's folder and one under DCIM, dated between them. Only the two
        // in the folder may be listed.
        File older = writeVideo(new File(Constants.getTomoBaseDir(), "older.mp4"), Color.GREEN);
        File newer = writeVideo(new File(Constants.getTomoBaseDir(), "newer.mp4"), Color.BLUE);
        addMedia(app, older, FileColumns.MEDIA_TYPE_VIDEO, 100, 13000);
        addMedia(app, writeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/other.mp4"), Color.RED),
                FileColumns.MEDIA_TYPE_VIDEO, 150, 5000);
        addMedia(app, newer, FileColumns.MEDIA_TYPE_VIDEO, 200, 13000);

        Activity list = Robolectric.buildActivity(MovieList.class).setup().get();
        GridView grid = list.findViewById(R.id.gridview);
        idle();
        // With movies present, no no-movie notice is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, grid.getChildCount());
        // Newest first by DATE_ADDED: newer (200) in cell 0 and older (100) in cell 1.
        assertTrue(Host.runUntil(() -> thumbColor(grid, 0) == Color.BLUE
                && thumbColor(grid, 1) == Color.GREEN, 10000));

        // Opening cell 1's menu and then cell 0's leaves only cell 0's menu visible; the second
        // click closes the first cell's menu.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.sub_menu).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.sub_menu).getVisibility());

        assertEquals(newer.getAbsolutePath(), clickIn(grid, 0, R.id.button_play));
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("file://" + newer.getAbsolutePath(), play.getDataString());
        assertEquals("video/mp4", play.getType());

        // Share opens MovieShare in mode 0 with the path in file_path. This is the share-only form
        // that MovieShareTest builds with shareOnly.
        clickIn(grid, 0, R.id.button_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(MovieShare.class.getName(), share.getComponent().getClassName());
        assertEquals(0, share.getIntExtra("mode", -1));
        assertEquals(newer.getAbsolutePath(), share.getStringExtra("file_path"));

        // Delete asks for confirmation first. Once confirmed, the file and its media store row are
        // both gone, and the grid is down to the older movie.
        clickIn(grid, 0, R.id.button_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.movie_list_delete_confirm_msg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(newer.exists());
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + "=?", new String[]{newer.getAbsolutePath()}, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(1, grid.getChildCount());
        assertEquals(older.getAbsolutePath(), grid.getChildAt(0).findViewById(R.id.button_play).getTag());
    }

    @Test
    public void noMoviesShowsTheNoticeAndCreateOpensTextInput() {
        // An empty store shows the no-movie notice at once. The create button starts TextInput and
        // finishes the list.
        Activity list = Robolectric.buildActivity(MovieList.class).setup().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.movie_list_no_movie), shadowOf(notice).getMessage().toString());

        list.findViewById(R.id.button_create).performClick();
        assertEquals(TextInput.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    /** Opens the list as the gallery box does; returns the popup it opens, or null. */
    private Intent popupFromList() {
        // Any started activity other than EstimatePopup fails the test, so null means the list
        // opened no popup at all.
        Activity list = Robolectric.buildActivity(MovieList.class).setup().get();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertTrue(next == null || next.getComponent().getClassName().equals(EstimatePopup.class.getName()));
        return next;
    }

    private void makeMovies(int count) {
        for (int i = 0; i < count; i++) {
            // Each call adds one to the stored making_count, which the rating tests read back from
            // the shared preferences.
            TomoSharedPref.increaseMakingCount(app);
        }
    }

    @Test
    public void thirdMakingAsksForRatingAndRateStopsItForGood() throws Exception {
        // Two makings are not enough to bring the popup; the third one does.
        makeMovies(2);
        assertNull(popupFromList());
        makeMovies(1);
        Activity popup = Host.launch(popupFromList());

        // button_2 opens the store page for this package and closes the popup. After that no popup
        // appears, and even five more makings leave isNeedEstimationPopup false.
        popup.findViewById(R.id.button_2).performClick();
        Intent market = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.cyvevik.app.tomo", market.getDataString());
        assertTrue(popup.isFinishing());

        assertNull(popupFromList());
        makeMovies(5);
        assertFalse(TomoSharedPref.isNeedEstimationPopup(app));
    }

    @Test
    public void laterCloseAndBackPutItOffForFiveMakingsOrADay() throws Exception {
        // These are the same preferences TomoSharedPref uses; the test reads making_count and
        // last_check from them by key.
        SharedPreferences sp = TomoSharedPref.getSharedPreferences(app);
        makeMovies(3);
        // Way 0 presses button_1, way 1 the close button and way 2 Back. All three must have the
        // same effect.
        for (int way = 0; way < 3; way++) {
            if (way > 0) {
                // After an answer, four more makings show nothing, and the fifth shows the popup
                // again.
                makeMovies(4);
                assertNull(popupFromList());
                makeMovies(1);
            }
            Activity popup = Host.launch(popupFromList());
            long before = System.currentTimeMillis();
            if (way == 0) popup.findViewById(R.id.button_1).performClick();
            if (way == 1) popup.findViewById(R.id.button_close).performClick();
            if (way == 2) popup.onBackPressed();
            assertTrue(popup.isFinishing());
            // Answering sets making_count to 3, whatever it was (8 on ways 1 and 2), and stamps
            // last_check with the current time. The list reopened right away therefore shows no
            // popup.
            assertEquals(3, sp.getInt("making_count", 0));
            assertTrue(sp.getLong("last_check", 0) >= before);
            assertNull(popupFromList());
        }

        // The day's wait, through the stored time of the last answer.
        sp.edit().putLong("last_check", System.currentTimeMillis() - DAY_MS + 60000).commit();
        // One minute short of a day since the last answer still gives no popup.
        assertFalse(TomoSharedPref.isNeedEstimationPopup(app));
        sp.edit().putLong("last_check", System.currentTimeMillis() - DAY_MS).commit();
        // A full day since last_check brings the popup back, with making_count still at 3.
        assertTrue(TomoSharedPref.isNeedEstimationPopup(app));
    }
}
