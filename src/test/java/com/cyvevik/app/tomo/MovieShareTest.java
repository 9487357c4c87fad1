/*
 * Runs MovieShare, the screen that exports a movie and hands it to other apps, in both of its
 * modes. In create mode (mode 1, built by create or fromPreview), ticking a box first exports the
 * picks on the mVideoExporter thread into Constants.getTomoBaseDir. Tests therefore poll with
 * Host.runUntil, then check the written file byte by byte, the GL2JNIProbe counters and the making
 * count. In share-only mode (mode 0, built by shareOnly), a box sends an existing file at once.
 * photo and video make inputs the shadows can serve, and install registers target activities with
 * the shadow package manager so share intents resolve.
 */
package com.cyvevik.app.tomo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.text.Html;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.cyvevik.app.host.GL2JNIProbe;
import com.cyvevik.app.host.Host;
import com.cyvevik.app.tomo.datatype.DataContent;
import com.cyvevik.app.tomo.global.Constants;
import com.cyvevik.app.tomo.global.TomoSharedPref;
import com.cyvevik.app.tomo.theme.TomoTheme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class MovieShareTest {
    /**
     * Every share box on the screen. Once a share intent goes out, each of them must be disabled.
     */
    private static final int[] BOXES = {R.id.checkbox_gallery, R.id.checkbox_instagram, R.id.checkbox_facebook,
            R.id.checkbox_whatsapp, R.id.checkbox_kakao_story, R.id.checkbox_kakao_talk, R.id.checkbox_message,
            R.id.checkbox_mail};
    private Application app;
    private File dcim;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        // Created so that photo and video can write their files into DCIM.
        dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
    }

    /** A photo as the camera leaves it: a real JPEG. */
    private DataContent photo(String name) throws Exception {
        File file = new File(dcim, name);
        // A real 64 x 48 JPEG of one colour, so the export can decode it as a photo.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Type 1 is FileColumns.MEDIA_TYPE_IMAGE. A photo row carries a duration of 0.
        return new DataContent(1, 1, file.getAbsolutePath(), 0);
    }

    /** A 32x32 H.264 video of one frame, as the device's extractor and retriever know it. */
    private DataContent video(String name) throws Exception {
        File file = new File(dcim, name);
        // One NV21 frame of 32 x 32: 1024 luma bytes plus 512 interleaved chroma bytes, 1536 in
        // all, every byte 0x50.
        byte[] nv21 = new byte[32 * 32 * 3 / 2];
        Arrays.fill(nv21, (byte) 0x50);
        // The same bytes go on disk and into the extractor track. The file thus exists, and the
        // shadow serves the bytes as the track's sample.
        Files.write(file.toPath(), nv21);
        String path = file.getAbsolutePath();
        // Width, height and duration as the retriever reports them. The 1000 ms matches the
        // DataContent returned below.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Registers one AVC video track for this path, with nv21 as its data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32), nv21);
        // Type 3 is FileColumns.MEDIA_TYPE_VIDEO.
        return new DataContent(2, 3, path, 1000);
    }

    /** MovieShare in create mode as Preview opens it, the intent crossing a parcel as it would. */
    private MovieShare create(int bgmResId, DataContent... picks) {
        // Builds the theme directly from the picks, without Preview. It adds the extras mode 1,
        // the theme, the music resource and text animation 3.
        TomoTheme theme = new TomoTheme(app);
        theme.setContents(new ArrayList<>(Arrays.asList(picks)), false);
        Intent intent = new Intent(app, MovieShare.class).putExtra("mode", 1).putExtra("theme", theme)
                .putExtra("bgm_res_id", bgmResId).putExtra("textAniId", 3);
        return delivered(intent);
    }

    /**
     * Preview on the text, its glyphs drawn once by the GL thread, the picks handed back, text
     * animation 3 and music item 2 chosen, then OK: MovieShare as Preview opens it.
     */
    private MovieShare fromPreview(String text, DataContent... picks) throws Exception {
        Preview preview = Robolectric.buildActivity(Preview.class,
                new Intent(app, Preview.class).putExtra(Preview.TEXT_SOURCE, text)).setup().get();
        // The glyph bitmap is not ready when setup returns. Waiting for mCharBitmap lets the
        // renderer driven by hand below draw it.
        assertTrue(Host.runUntil(() -> preview.mCharBitmap != null, 5000));
        // The renderer callbacks are called by hand with a 720 x 720 surface to draw one frame.
        preview.mRenderer.onSurfaceCreated(null, null);
        preview.mRenderer.onSurfaceChanged(null, 720, 720);
        preview.mRenderer.onDrawFrame(null);
        preview.findViewById(R.id.button_image).performClick();
        Intent pick = shadowOf(preview).getNextStartedActivity();
        // Hands the picks back as the picker's OK result, under CONTENT_SOURCE.
        shadowOf(preview).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(Preview.CONTENT_SOURCE, new ArrayList<>(Arrays.asList(picks))));
        // One listener serves both choices: it is called once for the text animation, then again
        // after switching to tab 2, for the music item.
        preview.mHListViewItemClickListener.onItemClick(null, null, 3, 2);
        preview.mTabBtn[2].performClick();
        preview.mHListViewItemClickListener.onItemClick(null, null, 3, 2);
        preview.findViewById(R.id.button_ok).performClick();
        // Preview's OK starts MovieShare; that intent is replayed through a parcel below.
        Intent intent = shadowOf(preview).getNextStartedActivity();
        return delivered(intent);
    }

    /** MovieShare opened with the intent after it crossed a parcel, as it would between activities. */
    private static MovieShare delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads what writeToParcel wrote. The round trip
        // sends the theme and picks through their Parcelable code.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(MovieShare.class, delivered).setup().get();
    }

    /** MovieShare in share-only mode, as MovieList's share button opens it. */
    private MovieShare shareOnly(File movie) {
        Intent intent = new Intent(app, MovieShare.class).putExtra("mode", 0)
                .putExtra("file_path", movie.getAbsolutePath());
        return Robolectric.buildActivity(MovieShare.class, intent).setup().get();
    }

    private static File[] movies() {
        // listFiles returns null when the folder does not exist yet, and that case counts as no
        // movies.
        File[] files = new File(Constants.getTomoBaseDir()).listFiles();
        return files == null ? new File[0] : files;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read returns -1 at the end of the stream. The try closes the stream it
            // was given.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** An installed app whose activity takes ACTION_SEND of the given type, or the system's chooser. */
    private void install(String pkg, String action, String type) throws Exception {
        // Each target activity is named pkg plus ".Target". CATEGORY_DEFAULT lets an implicit
        // startActivity resolve to it, and a null type adds no data type to the filter.
        ComponentName activity = new ComponentName(pkg, pkg + ".Target");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        }
        // With checkActivities(true), starting an intent that no registered activity resolves
        // throws. These entries therefore decide which shares can go out.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void galleryBoxMakesTheMovieThenOpensMovieList() throws Exception {
        MovieShare share = fromPreview("Hello", photo("photo.jpg"), video("clip.mp4"));
        // Preview already drew a frame, so the draw count is measured from this point.
        int draws = GL2JNIProbe.drawCount();

        share.findViewById(R.id.checkbox_gallery).performClick();
        // Polls for up to 60000 until MovieShare starts its next activity, while the export runs
        // in the background.
        assertTrue(Host.runUntil(() -> shadowOf(share).peekNextStartedActivity() != null, 60000));

        File[] movies = movies();
        assertEquals(1, movies.length);
        assertTrue(movies[0].getName().endsWith(".mp4"));
        byte[] written = Files.readAllBytes(movies[0].toPath());
        // The chosen track's audio comes last; before it, the host's encoder deflated each frame.
        byte[] audio = readAll(app.getResources().openRawResource(R.raw.bgm_handcream));
        // Everything before the appended audio belongs to the video part.
        int videoEnd = written.length - audio.length;
        assertArrayEquals(audio, Arrays.copyOfRange(written, videoEnd, written.length));
        Inflater inflater = new Inflater();
        int frames = 0;
        // One 720 x 720 NV21 frame is 720 * 720 * 3 / 2 = 777600 bytes. The extra byte lets a
        // longer stream overrun that size and fail the count.
        byte[] frame = new byte[720 * 720 * 3 / 2 + 1];
        // Each frame is its own deflate stream. getRemaining is the input left after a stream
        // ends, so videoEnd minus it is where the next stream begins.
        for (int offset = 0; offset < videoEnd; offset = videoEnd - inflater.getRemaining()) {
            inflater.reset();
            inflater.setInput(written, offset, videoEnd - offset);
            if (inflater.inflate(frame) == 720 * 720 * 3 / 2) {
                frames++;
            }
            // Every stream must end cleanly; otherwise the next offset would not point at a stream
            // start.
            assertTrue(inflater.finished());
        }
        // Two scenes of 4300 ms overlapping by 300 play 8000 ms: 30 frames a second.
        assertEquals(240, frames);
        // The text's 5 glyphs were drawn on every frame, with the text animation Preview chose.
        assertEquals(5, GL2JNIProbe.glyphCount());
        // The probe's draw count rises by exactly one per exported frame.
        assertEquals(240, GL2JNIProbe.drawCount() - draws);
        assertEquals(3, GL2JNIProbe.themeId());

        ProgressBar progress = share.findViewById(R.id.progressbar);
        // Progress ends full, the making count is 1, and the result is OK before MovieList starts.
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(1, TomoSharedPref.getSharedPreferences(app).getInt("making_count", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertTrue(share.isFinishing());
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(MovieList.class.getName(), next.getComponent().getClassName());
        // The new movie is the only item in the list that MovieShare opens.
        MovieList list = (MovieList) Host.launch(next);
        assertEquals(1, ((GridView) list.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void aVideoWithoutPictureMakesAMovieAllTheSame() throws Exception {
        // An .mp4 holding only sound: the media store lists it among the videos.
        File file = new File(dcim, "voice.mp4");
        // Three bytes carrying only an AAC track, so there is no video track and no frame to
        // decode.
        byte[] sound = {1, 2, 3};
        Files.write(file.toPath(), sound);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1), sound);
        MovieShare share = create(R.raw.bgm_soft, new DataContent(2, 3, file.getAbsolutePath(), 1000));
        share.findViewById(R.id.checkbox_gallery).performClick();
        // Either outcome ends the wait. The absence of an error dialog then shows that the export
        // went through and wrote one movie.
        assertTrue(Host.runUntil(() -> shadowOf(share).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null, 60000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, movies().length);
    }

    @Test
    public void cancelAndFailureEndCanceledWithoutAFile() throws Exception {
        MovieShare share = create(R.raw.bgm_soft, photo("photo.jpg"));
        ProgressBar progress = share.findViewById(R.id.progressbar);
        share.findViewById(R.id.checkbox_gallery).performClick();
        // Waits until the export reports progress, so the cancel reaches a running export.
        assertTrue(Host.runUntil(() -> progress.getProgress() > 0, 30000));
        share.findViewById(R.id.button_cancel).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.movie_share_making_cancel_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the cancel stops the exporter thread. The screen then resets progress to 0,
        // finishes CANCELED, and leaves no file and no next activity.
        assertTrue(Host.runUntil(() -> !share.mVideoExporter.isAlive(), 30000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, progress.getProgress());
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
        assertEquals(0, movies().length);
        assertNull(shadowOf(share).getNextStartedActivity());

        // A photo that can't be read fails the export: the error dialog's OK closes the screen.
        DataContent broken = photo("broken.jpg");
        // Three bytes written over the JPEG make it undecodable while its path and DataContent
        // stay the same.
        Files.write(new File(broken.path).toPath(), new byte[]{1, 2, 3});
        MovieShare failing = create(R.raw.bgm_soft, broken);
        failing.findViewById(R.id.checkbox_gallery).performClick();
        // Waits for a dialog other than the earlier cancel question: the error alert.
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask, 30000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.movie_share_making_error_msg), shadowOf(error).getMessage().toString());
        assertEquals(0, movies().length);
        // The failed screen stays open until the error's OK is pressed, then finishes CANCELED.
        assertFalse(failing.isFinishing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failing).getResultCode());
    }

    @Test
    public void shareBoxesSendTheMovieToTheirApps() throws Exception {
        // From here on, a start that no registered activity resolves throws instead of being
        // recorded.
        shadowOf(app).checkActivities(true);
        // The chooser resolves to an entry under the system package with no data type; the mail
        // box needs it.
        install("android", Intent.ACTION_CHOOSER, null);
        String[] apps = {"com.kakao.talk", "com.kakao.story", "com.instagram.android"};
        int[] boxes = {R.id.checkbox_kakao_talk, R.id.checkbox_kakao_story, R.id.checkbox_instagram};
        for (String pkg : apps) {
            install(pkg, Intent.ACTION_SEND, "video/*");
        }
        // Share-only mode sends just the file's URI, so four bytes at that path are enough.
        File movie = new File(Constants.getTomoBaseDir(), "Tomo_1.mp4");
        movie.getParentFile().mkdirs();
        Files.write(movie.toPath(), new byte[]{0, 0, 0, 24});
        Uri uri = Uri.fromFile(movie);

        for (int i = 0; i < apps.length; i++) {
            MovieShare share = shareOnly(movie);
            // Share-only mode hides the gallery box, the progress bar and three of the share
            // boxes.
            for (int id : new int[]{R.id.checkbox_gallery, R.id.progressbar, R.id.checkbox_facebook,
                    R.id.checkbox_whatsapp, R.id.checkbox_message}) {
                assertEquals(View.GONE, share.findViewById(id).getVisibility());
            }
            share.findViewById(boxes[i]).performClick();
            Intent sent = shadowOf(share).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("video/*", sent.getType());
            assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals(apps[i], sent.getPackage());
            // Only the third app, at index 2, gets a caption in EXTRA_TEXT.
            assertEquals(i == 2 ? app.getString(R.string.movie_share_instagram_message) : null,
                    sent.getStringExtra(Intent.EXTRA_TEXT));
            for (int id : BOXES) {
                assertFalse(share.findViewById(id).isEnabled());
            }
            assertFalse(share.isFinishing());
            // The screen stays open until the target returns a result, then finishes.
            shadowOf(share).receiveResult(sent, Activity.RESULT_OK, null);
            assertTrue(share.isFinishing());
        }

        MovieShare mail = shareOnly(movie);
        mail.findViewById(R.id.checkbox_mail).performClick();
        // Mail wraps a message/rfc822 send in a chooser. The subject comes from a string resource,
        // and the body is the plain text of the HTML message.
        Intent chooser = shadowOf(mail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", sent.getType());
        assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(app.getString(R.string.movie_share_mail_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Html.fromHtml(app.getString(R.string.movie_share_mail_message)).toString(),
                sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // A canceled mail result finishes the screen too, and so does the cancel button.
        shadowOf(mail).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(mail.isFinishing());

        MovieShare closed = shareOnly(movie);
        closed.findViewById(R.id.button_cancel).performClick();
        assertTrue(closed.isFinishing());

        // After an export, the ticked app gets the new movie and its return opens MovieList.
        movie.delete();
        MovieShare made = create(R.raw.bgm_soft, photo("photo.jpg"));
        // In create mode a share box exports first, then sends the new file to its app. The screen
        // stays open until that app returns, then starts MovieList and finishes OK.
        made.findViewById(R.id.checkbox_kakao_talk).performClick();
        assertTrue(Host.runUntil(() -> shadowOf(made).peekNextStartedActivityForResult() != null, 30000));
        sent = shadowOf(made).getNextStartedActivityForResult().intent;
        assertEquals("com.kakao.talk", sent.getPackage());
        assertEquals(Uri.fromFile(movies()[0]), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, TomoSharedPref.getSharedPreferences(app).getInt("making_count", 0));
        assertFalse(made.isFinishing());
        shadowOf(made).receiveResult(sent, Activity.RESULT_OK, null);
        assertEquals(MovieList.class.getName(), shadowOf(made).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(made).getResultCode());
        assertTrue(made.isFinishing());
    }

    @Test
    public void shareToAnAppNotInstalledShowsAToastAndStays() throws Exception {
        shadowOf(app).checkActivities(true);
        File movie = new File(Constants.getTomoBaseDir(), "Tomo_1.mp4");
        movie.getParentFile().mkdirs();
        Files.write(movie.toPath(), new byte[]{0, 0, 0, 24});
        MovieShare share = shareOnly(movie);

        // Nothing is registered here, so no activity resolves the box's send. The screen shows the
        // not-installed toast, starts nothing and stays open.
        share.findViewById(R.id.checkbox_instagram).performClick();
        assertEquals(app.getString(R.string.movie_share_not_installed_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(share).getNextStartedActivity());
        assertFalse(share.isFinishing());
    }
}
