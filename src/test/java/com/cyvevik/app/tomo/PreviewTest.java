/*
 * Robolectric tests that open the Preview screen with a text, let its delayed start run, and then
 * drive it the way a user would: the three tabs that share one horizontal list, the music player,
 * the crop toggle, re-editing the text, and the buttons that lead to other screens. They also
 * check the GL ES version fallbacks, the glyphs and theme id passed to GL2JNIProbe, and which
 * photo scenes a frame draws on the theme's timeline. Helpers advance the main looper so that
 * posted work runs. They read the list's single row to find item views and the selection mark, and
 * they pop the next activity that was started for a result.
 */
package com.cyvevik.app.tomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvevik.app.host.GL2JNIProbe;
import com.cyvevik.app.host.Host;
import com.cyvevik.app.tomo.datatype.DataContent;
import com.cyvevik.app.tomo.theme.Scene;
import com.cyvevik.app.tomo.theme.ThemeRenderTest;
import com.cyvevik.app.tomo.theme.TomoTheme;
import com.cyvevik.app.util.CharBitmap;
import com.cyvevik.app.util.CharBitmapBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /** The music list's tracks in its order; the first item is silence. */
    private static final int[] MUSIC = {-1, R.raw.bgm_childbirth, R.raw.bgm_handcream, R.raw.bgm_soft,
            R.raw.bgm_sound_off, R.raw.bgm_vienna_take2, R.raw.bgm_rain_heavy_loud};
    /**
     * Set again before each test, then handed to Host.setUp before any activity is built.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
    }

    /**
     * Drives the activity through setup() and then to window focus, because setup() does not
     * report focus by itself. Callers that need the rendered text use open() instead.
     */
    private ActivityController<Preview> start(String text) {
        Intent intent = new Intent(app, Preview.class).putExtra(Preview.TEXT_SOURCE, text);
        ActivityController<Preview> controller = Robolectric.buildActivity(Preview.class, intent).setup();
        controller.windowFocusChanged(true);
        // Music and rendering start 300 ms after the screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller;
    }

    private Preview open(String text) {
        Preview p = start(text).get();
        // Fails the test if the text's CharBitmap has not been built within 5000 ms of the delayed
        // start.
        assertTrue(Host.runUntil(() -> p.mCharBitmap != null, 5000));
        return p;
    }

    /**
     * Needed between two button clicks in one test; without it, the second click falls inside the
     * guard window and is ignored.
     */
    private static void later() {
        // Past the single-click guard of the buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** The list's items: its views with an icon (the adapter pads them with an empty view at each end). */
    private static List<View> items(Preview p) {
        // Every item of the current tab sits in the list's first child, one horizontal row.
        // Picking only children that have an icon drops the padding views, so indexes here match
        // tap() and MUSIC.
        ViewGroup row = (ViewGroup) p.mHoListView.getChildAt(0);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).findViewById(R.id.imageview_icon) != null) {
                items.add(row.getChildAt(i));
            }
        }
        return items;
    }

    /** The item that shows the selection mark. */
    private static int marked(Preview p) {
        // Returns the first marked item in items() order, or -1 when no item shows the mark.
        List<View> items = items(p);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).findViewById(R.id.imageview_selection).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(Preview p, int index) {
        items(p).get(index).performClick();
        // Runs the work the click posted, so the assertions that follow see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tab(Preview p, int tab) {
        p.mTabBtn[tab].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity a, Class<?> cls) {
        // Consumes one queued start, so repeated calls check successive starts in order. It fails
        // with a null pointer if nothing was started.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The version is packed as major << 16 | minor, so 0x20000 reports GL ES 2.0 and 0 reports no
     * GL ES version at all.
     */
    private void setGlEs(int version) {
        ConfigurationInfo ci = new ConfigurationInfo();
        ci.reqGlEsVersion = version;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(ci);
    }

    @Test
    public void previewPlaysTheTextAndItsControlsLeadOn() {
        Preview p = open("Hi\nthere");
        assertEquals("Hi\nthere", p.mCharBitmap.original);
        assertEquals(p.mSurfaceView.getWidth(), p.mSurfaceView.getHeight());
        // Starting at 1 skips the silence entry, so track > 0 proves that a real track was picked
        // and is playing.
        int track = -1;
        for (int i = 1; i < MUSIC.length; i++) {
            track = MUSIC[i] == p.mBgmResId ? i : track;
        }
        assertTrue(track > 0);
        assertTrue(p.mPlayer.isPlaying());
        // The checked tab is disabled, so it cannot be tapped again.
        assertTrue(p.mTabBtn[0].isChecked());
        assertFalse(p.mTabBtn[0].isEnabled());
        assertEquals(6, items(p).size());

        // The effect tab reuses the same list view but holds its own six items.
        tab(p, 1);
        assertEquals(6, items(p).size());
        tap(p, 3);
        // Effect item 3 sets B1 and swaps the watermark button to the blue mark.
        assertEquals(TomoTheme.Effect.B1, ReflectionHelpers.getField(p.mTheme, "mEffect"));
        assertEquals(R.drawable.remove_mark_blue, shadowOf(p.mRemoveWMBtn.getBackground()).getCreatedFromResId());

        tab(p, 2);
        // The music tab has seven items, silence included, and marks the track that was playing
        // from the start.
        assertEquals(7, items(p).size());
        assertEquals(track, marked(p));
        // Item 0 is silence and stops the player; item 3 plays MUSIC[3], bgm_soft.
        tap(p, 0);
        assertFalse(p.mPlayer.isPlaying());
        tap(p, 3);
        assertTrue(p.mPlayer.isPlaying());
        assertEquals(R.raw.bgm_soft, p.mBgmResId);

        p.mCropBtn.performClick();
        // A single click turns crop off, so crop was on when the screen opened.
        assertFalse((Boolean) ReflectionHelpers.getField(p.mTheme, "mCropEnable"));

        p.findViewById(R.id.button_back).performClick();
        Intent edit = started(p, TextInput.class);
        assertEquals("Hi\nthere", edit.getStringExtra("init_text"));
        // The edited text comes back under "text_src" and the glyphs are rebuilt from it
        // asynchronously.
        shadowOf(p).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("text_src", "Bye"));
        assertTrue(Host.runUntil(() -> "Bye".equals(p.mCharBitmap.original), 5000));
        later();
        // The system back key opens the same editor as the back button, now seeded with the edited
        // text.
        p.onBackPressed();
        assertEquals("Bye", started(p, TextInput.class).getStringExtra("init_text"));

        p.findViewById(R.id.button_ok).performClick();
        Intent share = started(p, MovieShare.class);
        // assertSame holds because the extra is kept by reference here, so the share screen gets
        // the preview's own theme object.
        assertSame(p.mTheme, share.getParcelableExtra("theme"));
        assertEquals(R.raw.bgm_soft, share.getIntExtra("bgm_res_id", 0));
        assertEquals(1, share.getIntExtra("textAniId", 0));

        // The watermark button asks for popup mode 1 and the banner button for mode 2.
        p.mRemoveWMBtn.performClick();
        assertEquals(1, started(p, PurchasePopup.class).getIntExtra("mode", 0));
        later();
        p.mRemoveBanBtn.performClick();
        assertEquals(2, started(p, PurchasePopup.class).getIntExtra("mode", 0));
    }

    @Test
    public void withoutGlEs3ANoticeShowsAndWithoutGlEs2TheDialogClosesThePreview() {
        // With only GL ES 2.0, the notice is shown but the renderer is still set and the music
        // still plays.
        setGlEs(0x20000);
        Preview p = open("Hi");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.preview_not_supported_device_alert2), shadowOf(notice).getMessage());
        assertTrue(p.mSurfaceView.isSetRenderer());
        assertTrue(p.mPlayer.isPlaying());

        setGlEs(0);
        ActivityController<Preview> none = start("Hi");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.preview_not_supported_device_alert), shadowOf(dialog).getMessage());
        // Confirming the dialog that appears without GL ES 2 finishes the preview.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(none.get().isFinishing());
        // Takes the finished activity through the rest of its lifecycle.
        none.pause().stop().destroy();
    }

    @Test
    public void tabsExcludeEachOtherAndTheMusicListKeepsThePlayingTrackInSight() {
        Preview p = open("Hi");
        tab(p, 2);
        // Only the checked tab is disabled, and checking one tab unchecks the other two.
        assertTrue(p.mTabBtn[2].isChecked() && !p.mTabBtn[2].isEnabled());
        assertTrue(!p.mTabBtn[0].isChecked() && p.mTabBtn[0].isEnabled());
        assertTrue(!p.mTabBtn[1].isChecked() && p.mTabBtn[1].isEnabled());

        // The last track lies past the items shown: picked, then met again, it is scrolled to.
        tap(p, 6);
        assertEquals(6, marked(p));
        assertEquals(R.raw.bgm_rain_heavy_loud, p.mBgmResId);
        // Tapping the track that is already playing keeps the same data source, so the player is
        // not reloaded.
        Object source = shadowOf(p.mPlayer).getDataSource();
        tap(p, 6);
        assertSame(source, shadowOf(p.mPlayer).getDataSource());
        tab(p, 0);
        assertTrue(!p.mTabBtn[2].isChecked() && p.mTabBtn[2].isEnabled());
        // Leaving the music tab resets the list to its start.
        assertEquals(0, p.mHoListView.getScrollX());
        tab(p, 2);
        View last = items(p).get(6);
        // Coming back scrolls just far enough for the picked last item to lie wholly inside the
        // list's width.
        int x = p.mHoListView.getScrollX();
        assertTrue(x > 0);
        assertTrue(last.getLeft() >= x && last.getRight() <= x + p.mHoListView.getWidth());

        // A track in sight leaves the list where it starts.
        tap(p, 1);
        tab(p, 1);
        tab(p, 2);
        assertEquals(1, marked(p));
        assertEquals(0, p.mHoListView.getScrollX());

        // A list that recycles its views scrolls through the items past the leading placeholder.
        ListView list = new ListView(p);
        list.setAdapter(p.mMusicAdapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 150);
        list.scrollListBy(100);
        assertTrue(list.getFirstVisiblePosition() > 0);
    }

    private void assertGlyphs(Preview p, String text, CharBitmapBuilder.FontType font, boolean capitals, int themeId) {
        // Builds a fresh CharBitmap from the same text and font. The probe must hold as many
        // glyphs as it has, each one the preview's own bitmap object and equal in pixels to the
        // fresh one.
        CharBitmap expected = new CharBitmapBuilder(app, text).setFont(font, capitals).build();
        assertEquals(expected.bmps.length, GL2JNIProbe.glyphCount());
        for (int i = 0; i < expected.bmps.length; i++) {
            assertSame(p.mCharBitmap.bmps[i], GL2JNIProbe.glyph(i));
            assertTrue(expected.bmps[i].sameAs(GL2JNIProbe.glyph(i)));
        }
        assertEquals(themeId, GL2JNIProbe.themeId());
    }

    @Test
    public void framesDrawTheThemeWithTheTextsGlyphsInTheChosenFont() {
        Preview p = open("Hi\nthere");
        // The renderer callbacks are called by hand with null GL objects, at a portrait 720 by
        // 1280 surface.
        p.mRenderer.onSurfaceCreated(null, null);
        p.mRenderer.onSurfaceChanged(null, 720, 1280);
        // Each onDrawFrame adds exactly one draw to the probe's count.
        int draws = GL2JNIProbe.drawCount();
        p.mRenderer.onDrawFrame(null);
        p.mRenderer.onDrawFrame(null);
        assertEquals(draws + 2, GL2JNIProbe.drawCount());
        // Before any pick, the text uses HUSSAR in capitals with theme 1.
        assertGlyphs(p, "Hi\nthere", CharBitmapBuilder.FontType.HUSSAR, true, 1);

        CharBitmap before = p.mCharBitmap;
        // Item 1 of the first tab switches to theme 2, with ALEO and no capitals. The wait covers
        // the asynchronous rebuild and the flag that tells the next frame to upload new glyphs.
        tap(p, 1);
        assertTrue(Host.runUntil(() -> p.mCharBitmap != before && p.mTextIsChanged, 5000));
        p.mRenderer.onDrawFrame(null);
        assertGlyphs(p, "Hi\nthere", CharBitmapBuilder.FontType.ALEO, false, 2);

        // An edited text keeps the chosen font.
        p.findViewById(R.id.button_back).performClick();
        shadowOf(p).receiveResult(started(p, TextInput.class), Activity.RESULT_OK, new Intent().putExtra("text_src", "bye"));
        assertTrue(Host.runUntil(() -> "bye".equals(p.mCharBitmap.original), 5000));
        p.mRenderer.onDrawFrame(null);
        assertGlyphs(p, "bye", CharBitmapBuilder.FontType.ALEO, false, 2);
    }

    /** The photo scenes a frame at ms draws, in order: S for the square (cropped) list, R for the other. */
    private static List<String> drawn(Preview p, ThemeRenderTest.RecordingProgram program, int ms, float watermark) {
        // Each call starts from an empty record, so only this frame's draws are seen.
        program.clear();
        p.mTheme.render(ms, p.mRenderer.getProjectionMatrix(), program, null, null);
        List<String> scenes = new ArrayList<>();
        // Textures are matched in draw order, so later entries are drawn over earlier ones. A
        // scene counts only if it is ready and its first mesh carries the drawn texture id.
        for (int[] texture : program.textures) {
            for (String list : new String[]{"S", "R"}) {
                List<Scene> arr = ReflectionHelpers.getField(p.mTheme, list.equals("S") ? "mSquareSceneArr" : "mRectangleSceneArr");
                for (int i = 0; i < arr.size(); i++) {
                    int id = ReflectionHelpers.getField(arr.get(i).getMesh(0), "mTextureId");
                    if (arr.get(i).isReady() && id == texture[0]) {
                        scenes.add(list + i);
                    }
                }
            }
        }
        // The watermark comes last, scaled down to its corner.
        assertEquals(watermark, program.matrices.get(program.matrices.size() - 1)[0], 0.001f);
        return scenes;
    }

    @Test
    public void pickedPhotosPlayOnTheThemesTimelineWithEachEffectAndCrop() throws Exception {
        Preview p = open("Hi");
        // One landscape photo of 300 by 150 and one portrait photo of 100 by 200, picked in that
        // order.
        String a = ThemeRenderTest.photo("a.jpg", 300, 150, 0);
        String b = ThemeRenderTest.photo("b.png", 100, 200, 0);
        p.findViewById(R.id.button_image).performClick();
        ArrayList<DataContent> picks = new ArrayList<>(Arrays.asList(new DataContent(11, 1, a, 0), new DataContent(12, 1, b, 0)));
        shadowOf(p).receiveResult(started(p, ContentsSelection.class), Activity.RESULT_OK,
                new Intent().putExtra(Preview.CONTENT_SOURCE, picks));
        // The two picked photos give the theme a timeline of 8000 ms.
        assertEquals(8000, p.mTheme.getTotalPlayTime());
        p.mRenderer.onSurfaceCreated(null, null);
        // A square 720 by 720 surface, which the watermark scale below is divided by.
        p.mRenderer.onSurfaceChanged(null, 720, 720);
        p.mRenderer.onDrawFrame(null);

        ThemeRenderTest.RecordingProgram program = new ThemeRenderTest.RecordingProgram(app);
        BitmapFactory.Options mark = new BitmapFactory.Options();
        // Only the bounds are decoded, to get the watermark's height without loading its pixels.
        mark.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(app.getResources(), R.drawable.watermark, mark);
        float markScale = mark.outHeight / 720f;
        tab(p, 1);
        for (TomoTheme.Effect effect : TomoTheme.Effect.values()) {
            // The effect tab's items follow the Effect enum order, so an effect's ordinal is its
            // item index.
            tap(p, effect.ordinal());
            for (boolean crop : new boolean[]{true, false}) {
                // Clicks only when the state differs, because each click toggles crop.
                if (p.mCropBtn.isChecked() != crop) {
                    p.mCropBtn.performClick();
                }
                String l = crop ? "S" : "R";
                String on = effect + (crop ? " crop" : "");
                // Past the end of the last scene: none.
                assertEquals(on, List.of(), drawn(p, program, 8500, markScale));
                assertEquals(on, List.of(l + 0), drawn(p, program, 0, markScale));
                // 4200 is 200 ms into the 300 ms where the first scene gives way to the second.
                List<String> both = drawn(p, program, 4200, markScale);
                if (effect == TomoTheme.Effect.C1 || effect == TomoTheme.Effect.C2) {
                    // The second slides in from the right over the first: a third of the way left.
                    assertEquals(on, List.of(l + 0, l + 1), both);
                    // Matrices are column-major 4x4 arrays, so index 12 is the x translation of
                    // the second drawn scene.
                    assertEquals(on, 2f / 3, program.matrices.get(1)[12], 0.01f);
                } else {
                    // The first lies over the second; BWF and BF fade it out, a third left.
                    assertEquals(on, List.of(l + 1, l + 0), both);
                    boolean fades = effect == TomoTheme.Effect.BWF || effect == TomoTheme.Effect.BF;
                    // alphas.get(1) is the second draw, the outgoing first scene lying on top.
                    assertEquals(on, fades ? 1f / 3 : 1f, program.alphas.get(1), 0.01f);
                }
            }
        }
    }
}
