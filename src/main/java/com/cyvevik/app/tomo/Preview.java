/*
 * Shows a looping OpenGL preview of the user's text animated over chosen contents, with a picker
 * strip for text animation, visual effect and background music, and routes to text editing,
 * content selection, export and purchase screens. Glyph bitmaps are built on a worker thread
 * (CharBitmapThread), handed over under the activity's lock and uploaded to native code on the GL
 * thread in the frame callback. Picker taps change the font, the MediaPlayer track or the
 * TomoTheme effect. onCreate builds the renderer, theme and player before its delayed
 * prvStartRender runs; below GL ES 2.0 it stops early and none of them are created.
 */
package com.cyvevik.app.tomo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.cyvevik.app.customui.HorizontalListViewEx;
import com.cyvevik.app.customui.OnSingleClickListener;
import com.cyvevik.app.tomo.datatype.DataContent;
import com.cyvevik.app.tomo.global.TomoSharedPref;
import com.cyvevik.app.tomo.listadapter.HorizontalListViewAdapter;
import com.cyvevik.app.tomo.render.ThemeRenderer;
import com.cyvevik.app.tomo.render.ThemeSurfaceView;
import com.cyvevik.app.tomo.theme.TomoTheme;
import com.cyvevik.app.util.CharBitmap;
import com.cyvevik.app.util.CharBitmapBuilder;
import com.cyvevik.app.util.GL2JNILib;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Preview extends Activity {
    /**
     * Set only when TextInput returns RESULT_TERMINATE_APP; onDestroy then ends the whole process
     * with System.exit once the activity is torn down.
     */
    boolean mIsAppTerm = false;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell which
     * screen returned.
     */
    private static final int CallActivityTextInput = 4096;
    private static final int CallActivitySelContents = 4097;
    private static final int CallActivityExport = 4098;
    private static final int CallActivityPurchasePopup = 4099;
    ThemeSurfaceView mSurfaceView = null;
    ThemeRenderer mRenderer = null;
    CheckBox[] mTabBtn = new CheckBox[3];
    CheckBox mCropBtn = null;
    Button mRemoveWMBtn = null;
    Button mRemoveBanBtn = null;
    AdView mAdView = null;

    /**
     * Indexes into mTabBtn, one per picker tab.
     */
    private final static int TAB_TEXT = 0;
    private final static int TAB_EFFECT = 1;
    private final static int TAB_MUSIC = 2;

    HorizontalListViewEx mHoListView = null;
    HorizontalListViewAdapter mTextAniAdapter = null;
    HorizontalListViewAdapter mEffectAdapter = null;
    HorizontalListViewAdapter mMusicAdapter = null;
    TomoTheme mTheme = null;
    /**
     * Starts true so the first frame after a bitmap arrives uploads it; it is raised again when
     * the surface size changes, forcing a re-upload.
     */
    boolean mTextIsChanged = true;
    boolean mThemeIsChanged = false;
    CharBitmap mCharBitmap = null;
    String mSrcText = null;
    ArrayList<DataContent> mSrcContents = null;
    /**
     * Resource id of the current background track, or -1 when the silent entry is chosen; it is
     * passed on to export.
     */
    int mBgmResId = R.raw.bgm_childbirth;
    /**
     * True while the preview animation and music are meant to run; cleared on pause and before
     * export.
     */
    boolean mIsPlay = false;
    MediaPlayer mPlayer = null;

    public static final String TEXT_SOURCE = "text_src";
    public static final String CONTENT_SOURCE = "content_src";

    /**
     * Tracks indexed by music picker position, in the same order and length (7) as
     * BGM_LIST_BTN_RES_IDs. Entry 0 is -1 and means no track: each use checks for a value above 0
     * before giving it to a MediaPlayer.
     */
    private static final int[] BGM_RESOURCES = {
            -1,
            R.raw.bgm_childbirth,
            R.raw.bgm_handcream,
            R.raw.bgm_soft,
            R.raw.bgm_sound_off,
            R.raw.bgm_vienna_take2,
            R.raw.bgm_rain_heavy_loud
    };

    ThemeRenderer.SurfaceListener mSurfaceListener = new ThemeRenderer.SurfaceListener() {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Forces the next frame to clear and re-upload the glyph data for the new surface
            // size.
            mTextIsChanged = true;
        }

        @Override
        public void onDrawFrame(GL10 gl, int pos) {
            // Rebuild the native glyph data on the GL thread only when a new CharBitmap is
            // waiting. mTextIsChanged is set only after mCharBitmap is assigned, so a frame never
            // sees the flag raised with the old bitmap still in place. The lock keeps
            // CharBitmapThread from releasing the bitmaps while they are uploaded.
            synchronized (Preview.this) {
                if (mTextIsChanged && mCharBitmap != null) {
                    GL2JNILib.ClearTheme();

                    int nIDCount = 0;
                    for (int i = 0; i < mCharBitmap.lines.length; i++) {
                        int nObjCount = GL2JNILib.SetString(i, mCharBitmap.linesDetail[i]);
                        for (int n = 0; n < nObjCount; n++) {
                            GL2JNILib.AddCharBitmap(nIDCount, mCharBitmap.bmps[nIDCount]);
                            nIDCount++;
                        }
                    }
                    GL2JNILib.CharBitmapComplete();

                    // Text animations are numbered from 1 on the native side, so picker index 0
                    // becomes theme 1; the same +1 is sent to export as textAniId.
                    GL2JNILib.SetTheme(mTextAniAdapter.getSelectedIdx() + 1, 4000.0f, 0.0f, 0.0f, 2.0f, 2.0f);
                    mTextIsChanged = false;
                }
            }
            if (mThemeIsChanged) {
                GL2JNILib.SetTheme(mTextAniAdapter.getSelectedIdx() + 1, 4000.0f, 0.0f, 0.0f, 2.0f, 2.0f);
                mThemeIsChanged = false;
            }
        }
    };

    /**
     * Builds glyph bitmaps for mSrcText off the UI and GL threads; the id is the text animation
     * picker index and selects the font and whether the text is capitalized.
     */
    class CharBitmapThread extends Thread {
        private int _id = 0;

        public CharBitmapThread(int id) {
            _id = id;
        }

        public CharBitmapThread() {
            this(0);
        }

        @Override
        public void run() {
            CharBitmapBuilder.FontType fontType;
            boolean cap;

            // Ids 0 to 5 match the six TEXT_ANIMATION_BTN_RES_IDs entries; any other id falls back
            // to FontType.NONE without capitals.
            switch (_id) {
                case 0:
                    fontType = CharBitmapBuilder.FontType.HUSSAR;
                    cap = true;
                    break;
                case 1:
                    fontType = CharBitmapBuilder.FontType.ALEO;
                    cap = false;
                    break;
                case 2:
                    fontType = CharBitmapBuilder.FontType.BEBAS;
                    cap = true;
                    break;
                case 3:
                    fontType = CharBitmapBuilder.FontType.CAVIAR;
                    cap = true;
                    break;
                case 4:
                    fontType = CharBitmapBuilder.FontType.SNIGLET;
                    cap = false;
                    break;
                case 5:
                    fontType = CharBitmapBuilder.FontType.JENNA;
                    cap = false;
                    break;
                default:
                    fontType = CharBitmapBuilder.FontType.NONE;
                    cap = false;
                    break;
            }

            // Built outside the lock so the slow bitmap work does not block rendering; only the
            // swap below is guarded.
            CharBitmap charBitmap = new CharBitmapBuilder(Preview.this, mSrcText)
                    .setFont(fontType, cap)
                    .build();
            // The old bitmaps are released only while the GL thread is not uploading them.
            synchronized (Preview.this) {
                if (mCharBitmap != null) {
                    mCharBitmap.release();
                }
                mCharBitmap = charBitmap;
                mTextIsChanged = true;
            }
        }
    }

    /**
     * Back goes to TextInput with the current text rather than closing the preview; the answer
     * arrives as CallActivityTextInput.
     */
    OnSingleClickListener mBackBtnClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            Intent intent = new Intent(Preview.this, TextInput.class);
            intent.putExtra(TextInput.INTENT_KEY_INIT_TEXT, mSrcText);
            startActivityForResult(intent, CallActivityTextInput);
        }
    };

    /**
     * Pauses the animation and music before MovieShare is shown, so export starts from a stopped
     * preview; onResume restarts playback if the user comes back.
     */
    OnSingleClickListener mExportBtnClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (mIsPlay) {
                mIsPlay = false;
                prvStopRender();
            }
            prvStartExportActivity();
        }
    };

    OnSingleClickListener mRemoveBtnClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            int mode;

            // 1: remove watermark, 2: remove banner
            switch (v.getId()) {
                case R.id.button_remove_watermark:
                    mode = 1;
                    break;
                case R.id.button_remove_banner:
                default:
                    mode = 2;
                    break;
            }

            // The popup's result code is not read; onActivityResult re-reads the stored purchase
            // state instead.
            Intent intent = new Intent(Preview.this, PurchasePopup.class);
            intent.putExtra("mode", mode);
            startActivityForResult(intent, CallActivityPurchasePopup);
        }
    };

    /**
     * Passes the current selection, null on first use, so ContentsSelection can start from it.
     */
    OnSingleClickListener mImageBtnClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            Intent intent = new Intent(Preview.this, ContentsSelection.class);
            intent.putExtra(ContentsSelection.INTENT_KEY_SELECTED_CONTENTS, mSrcContents);
            startActivityForResult(intent, CallActivitySelContents);
        }
    };

    CompoundButton.OnCheckedChangeListener mTabBtnChangedListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecks caused by the code below are ignored; only the newly checked tab
                    // acts.
                    if (!isChecked) return;

                    // Listeners are detached while the other tabs are unchecked, so those
                    // setChecked(false) calls do not re-enter this method; they are reattached at
                    // the end.
                    for (CheckBox cb : mTabBtn) {
                        cb.setOnCheckedChangeListener(null);
                    }

                    switch (buttonView.getId()) {
                        case R.id.checkbox_text:
                            mHoListView.setAdapter(mTextAniAdapter);
                            // The active tab is disabled so tapping it again cannot uncheck it and
                            // leave no list shown.
                            mTabBtn[TAB_TEXT].setEnabled(false);
                            mTabBtn[TAB_EFFECT].setEnabled(true);
                            mTabBtn[TAB_MUSIC].setEnabled(true);
                            mTabBtn[TAB_EFFECT].setChecked(false);
                            mTabBtn[TAB_MUSIC].setChecked(false);
                            break;
                        case R.id.checkbox_effect:
                            mHoListView.setAdapter(mEffectAdapter);
                            mTabBtn[TAB_TEXT].setEnabled(true);
                            mTabBtn[TAB_EFFECT].setEnabled(false);
                            mTabBtn[TAB_MUSIC].setEnabled(true);
                            mTabBtn[TAB_TEXT].setChecked(false);
                            mTabBtn[TAB_MUSIC].setChecked(false);
                            break;

                        case R.id.checkbox_music:
                            mHoListView.setAdapter(mMusicAdapter);
                            mTabBtn[TAB_TEXT].setEnabled(true);
                            mTabBtn[TAB_EFFECT].setEnabled(true);
                            mTabBtn[TAB_MUSIC].setEnabled(false);
                            mTabBtn[TAB_TEXT].setChecked(false);
                            mTabBtn[TAB_EFFECT].setChecked(false);

                            // Scroll so the selected track is visible
                            int last = mHoListView.getLastVisiblePosition();
                            int cur = mMusicAdapter.getSelectedIdx();
                            // Only scrolls when the selected track is at or past the last visible
                            // item, and lands one item before it: with 8 px spacing, 100 px items
                            // and cur 5, the offset is 4 * 108 = 432 px.
                            if(cur >= last) {
                                int hlvSpacing = (int) getResources().getDimension(R.dimen.preview_hlv_divider_width);
                                int hlvItemWidth = (int) getResources().getDimension(R.dimen.preview_hlv_item_width);
                                int offset = (cur - 1) * (hlvSpacing + hlvItemWidth);
                                mHoListView.scrollTo(offset);
                            }
                            break;
                    }

                    for (CheckBox cb : mTabBtn) {
                        cb.setOnCheckedChangeListener(this);
                    }
                }
            };

    CompoundButton.OnCheckedChangeListener mCropBtnChangedListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Applied straight to the theme; the box is checked in onCreate before this
                    // listener is attached.
                    mTheme.cropEnable(isChecked);
                }
            };

    /**
     * Picker icons; the position in each array is the logical index the item listener receives.
     */
    static final int[] TEXT_ANIMATION_BTN_RES_IDs = {
            R.drawable.m_text1,
            R.drawable.m_text2,
            R.drawable.m_text3,
            R.drawable.m_text4,
            R.drawable.m_text5,
            R.drawable.m_text6,
    };

    static final int[] EFFECT_LIST_BTN_RES_IDs = {
            R.drawable.m_style1,
            R.drawable.m_style2,
            R.drawable.m_style3,
            R.drawable.m_style4,
            R.drawable.m_style5,
            R.drawable.m_style6,
    };

    static final int[] BGM_LIST_BTN_RES_IDs = {
            R.drawable.m_music0,
            R.drawable.m_music1,
            R.drawable.m_music2,
            R.drawable.m_music3,
            R.drawable.m_music4,
            R.drawable.m_music5,
            R.drawable.m_music6,
    };

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        // The text is read before the worker starts so it has something to render; it uses font 0
        // and runs while the views are set up.
        mSrcText = getIntent().getStringExtra(TEXT_SOURCE);
        new CharBitmapThread().start();

        mSurfaceView = findViewById(R.id.surfaceview);
        mTabBtn[TAB_TEXT] = findViewById(R.id.checkbox_text);
        mTabBtn[TAB_EFFECT] = findViewById(R.id.checkbox_effect);
        mTabBtn[TAB_MUSIC] = findViewById(R.id.checkbox_music);
        mCropBtn = findViewById(R.id.checkbox_crop);
        // Checked before its listener is attached, so no cropEnable call happens here, while
        // mTheme does not exist yet.
        mCropBtn.setChecked(true);
        mRemoveWMBtn = findViewById(R.id.button_remove_watermark);
        mRemoveBanBtn = findViewById(R.id.button_remove_banner);
        mAdView = findViewById(R.id.adView);

        findViewById(R.id.button_back).setOnClickListener(mBackBtnClickListener);
        findViewById(R.id.button_ok).setOnClickListener(mExportBtnClickListener);
        findViewById(R.id.button_image).setOnClickListener(mImageBtnClickListener);
        for (CheckBox cb : mTabBtn) {
            cb.setOnCheckedChangeListener(mTabBtnChangedListener);
        }
        mCropBtn.setOnCheckedChangeListener(mCropBtnChangedListener);

        mHoListView = findViewById(R.id.horizontal_listview);
        mTextAniAdapter = new HorizontalListViewAdapter(this, TEXT_ANIMATION_BTN_RES_IDs);
        mEffectAdapter = new HorizontalListViewAdapter(this, EFFECT_LIST_BTN_RES_IDs);
        mMusicAdapter = new HorizontalListViewAdapter(this, BGM_LIST_BTN_RES_IDs);
        mHoListView.setAdapter(mTextAniAdapter);
        mHoListView.setOnItemClickListener(mHListViewItemClickListener);

        // Prefers an ES 3 context and falls back to ES 2 with a warning dialog, carrying on either
        // way; below ES 2 nothing after this block runs, so renderer, theme and player stay null
        // and the lifecycle methods guard for that.
        if (prvIsSupportES3()) {
            mSurfaceView.setEGLContextClientVersion(3);
        }else if (prvIsSupportES2()) {
            mSurfaceView.setEGLContextClientVersion(2);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.preview_not_supported_device_alert2)
                    .setPositiveButton(R.string.button_ok, null).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }else{
            Toast.makeText(this,"This device does not support OpenGL ES 2.0.",Toast.LENGTH_LONG).show();
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.preview_not_supported_device_alert)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return;
        }

        // Pick a random background track, skipping the silent first entry
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        // nextInt(6) yields 0 to 5, so the index is 1 to 6 and the silent entry is never picked at
        // start; the music picker is set to the same index so its highlight matches mBgmResId.
        int bgmResIdx = random.nextInt(BGM_RESOURCES.length - 1) + 1;
        mBgmResId = BGM_RESOURCES[bgmResIdx];
        mMusicAdapter.setSelection(bgmResIdx);

        mRenderer = new ThemeRenderer(this, mSurfaceListener);
        mSurfaceView.setRenderer(mRenderer);
        mTheme = new TomoTheme(this);
        mRenderer.setTheme(mTheme);
        // When one pass of the animation ends the renderer is reset and started again on the UI
        // thread, so the preview loops until prvStopRender.
        mRenderer.setOnRenderFinishedListener(new ThemeRenderer.OnRenderFinishedListener() {
            @Override
            public void onRenderFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.reset();
                        mRenderer.start();
                    }
                });
            }
        });
        if (mBgmResId > 0) {
            prvCreateMediaPlayer(mBgmResId);
        }

        // Playback begins 300 ms later, once the surface is laid out; onResume posts the same
        // delayed start.
        mSurfaceView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsPlay = true;
                prvStartRender();
            }
        }, 300);

        // Fires mTabBtnChangedListener, which shows the text animation list and disables that tab.
        mTabBtn[TAB_TEXT].setChecked(true);

        // Purchase state bits: 1 = watermark removed, 2 = banner removed
        int purchaseState = TomoSharedPref.getPurchaseState(this);
        if ((purchaseState & 1) > 0) {
            mRemoveWMBtn.setVisibility(View.GONE);
            mTheme.watermarkEnable(false);
        } else {
            mRemoveWMBtn.setOnClickListener(mRemoveBtnClickListener);
        }
        if ((purchaseState & 2) > 0) {
            mAdView.setVisibility(View.GONE);
            mRemoveBanBtn.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mRemoveBanBtn.setOnClickListener(mRemoveBtnClickListener);
        }

        mIsAppTerm = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Keep the preview surface square
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        // Height is set to the measured width; this runs on every focus change, so the square is
        // reapplied each time.
        lp.height = mSurfaceView.getWidth();

        mSurfaceView.requestLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isSetRenderer is false when onCreate stopped on an unsupported device, so the GL view
        // and renderer are left alone.
        if (mSurfaceView != null && mSurfaceView.isSetRenderer()) {
            mSurfaceView.onResume();

            mSurfaceView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsPlay = true;
                    prvStartRender();
                }
            }, 300);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPlay = false;
        // Without GL ES 2 no renderer was made (see onCreate), so there is nothing to stop.
        if (mSurfaceView != null && mSurfaceView.isSetRenderer()) {
            prvStopRender();
            mSurfaceView.onPause();
        }
        if (mTheme != null) {
            mTheme.resetPrepareFlag();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released only here; onPause merely pauses it.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
        if (mTheme != null) {
            mTheme.resetPrepareFlag();
            mTheme.release();
        }
        super.onDestroy();
        // Runs after super.onDestroy so the activity finishes its teardown before the process
        // exits.
        if (mIsAppTerm) {
            System.exit(0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the on-screen back button: it opens TextInput instead of closing the
        // preview.
        findViewById(R.id.button_back).performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CallActivityTextInput:
                // TextInput can ask to close only this screen, or the whole app through mIsAppTerm
                // and onDestroy.
                if(resultCode == TextInput.RESULT_KILL_ACTIVITY)
                    finish();
                else if(resultCode == TextInput.RESULT_TERMINATE_APP) {
                    mIsAppTerm = true;
                    finish();
                }
                if (resultCode == RESULT_OK) {
                    String text = data.getStringExtra(TEXT_SOURCE);
                    // The bitmaps are rebuilt only when the text actually changed, in the chosen
                    // font.
                    if (!text.equals(mSrcText)) {
                        mSrcText = text;
                        new CharBitmapThread(mTextAniAdapter.getSelectedIdx()).start();
                    }
                }
                break;
            case CallActivitySelContents:
                if (resultCode == RESULT_OK) {
                    ArrayList<DataContent> newContents = data.getParcelableArrayListExtra(CONTENT_SOURCE);
                    // Contents count as changed when there were none before or the count differs;
                    // with equal counts the ids are compared pairwise, so a reordering also
                    // counts: ids [3, 7] against [7, 3] differ at index 0.
                    boolean difference = (mSrcContents == null || newContents.size() != mSrcContents.size());
                    if (difference) {
                        mSrcContents = newContents;
                    } else {
                        for (int i = 0; i < newContents.size(); i++) {
                            difference |= newContents.get(i).id != mSrcContents.get(i).id;
                        }
                    }
                    if (difference) {
                        mSrcContents = newContents;
                        // A null or empty new list is stored but not handed to the theme.
                        if (mSrcContents != null && !mSrcContents.isEmpty()) {
                            mTheme.resetPrepareFlag();
                            mTheme.setContents(mSrcContents, false);
                        }
                    }
                }
                break;
            case CallActivityExport:
                // A finished export closes the preview as well; any other result returns here to
                // keep editing.
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

            case CallActivityPurchasePopup: {
                // Purchase state is re-read whatever the popup returned; bit 2 hides the banner
                // and its button, bit 1 hides the watermark button and turns the watermark off in
                // the theme.
                int flag = TomoSharedPref.getPurchaseState(this);
                if ((flag & 2) > 0) {
                    mRemoveBanBtn.setVisibility(View.GONE);
                    mAdView.setVisibility(View.GONE);
                }
                if ((flag & 1) > 0) {
                    mRemoveWMBtn.setVisibility(View.GONE);
                    mTheme.watermarkEnable(false);
                }
            } break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void prvStartExportActivity() {
        Intent intent = new Intent(this, MovieShare.class);
        intent.putExtra(MovieShare.INTENT_KEY_MODE, MovieShare.MODE_CREATE);
        // The theme object travels in the intent, so export sees the effect, crop and watermark
        // settings applied to it on this screen.
        intent.putExtra(MovieShare.INTENT_KEY_THEME, mTheme);
        // May be -1 when the silent track is chosen.
        intent.putExtra("bgm_res_id", mBgmResId);
        intent.putExtra("textAniId", mTextAniAdapter.getSelectedIdx() + 1);
        startActivityForResult(intent, CallActivityExport);
    }

    private boolean prvIsSupportES2() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo ci = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is ES 2.0 and
        // 0x30000 below is ES 3.0.
        if (ci.reqGlEsVersion >= 0x20000) {
            return true;
        }
        return false;
    }
    private boolean prvIsSupportES3() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo ci = am.getDeviceConfigurationInfo();
        if (ci.reqGlEsVersion >= 0x30000) {
            return true;
        }
        return false;
    }
    AdapterView.OnItemClickListener mHListViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item id, not the raw position, is used as the logical index into the icon and
            // track arrays.
            int newLogicalPos = (int) id;
            HorizontalListViewAdapter hlva = (HorizontalListViewAdapter) mHoListView.getAdapter();
            int oldIdx = hlva.getSelectedIdx();
            // Tapping the item that is already selected does nothing.
            if (newLogicalPos != oldIdx) {
                if (hlva == mTextAniAdapter) {
                    // Only the font changes here; the GL thread uploads the new bitmaps and
                    // applies the animation on its next frame.
                    new CharBitmapThread(newLogicalPos).start();
                } else if (hlva == mMusicAdapter) {
                    int resId = BGM_RESOURCES[newLogicalPos];
                    // With no player yet, a new one is created for a real track, prepared but not
                    // started until the next prvStartRender. An existing player is reset and, for
                    // a real track, loaded from the raw resource and started at once; choosing the
                    // silent entry leaves it reset with no source.
                    if (mPlayer == null) {
                        if (resId > 0) {
                            prvCreateMediaPlayer(resId);
                        }
                    } else {
                        mPlayer.reset();
                        if (resId > 0) {
                            try {
                                AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
                                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                // setDataSource allows the descriptor to be closed as soon as it
                                // returns.
                                afd.close();
                                mPlayer.prepare();
                                mPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mBgmResId = resId;
                } else if (hlva == mEffectAdapter) {
                    TomoTheme.Effect _effect = TomoTheme.Effect.NONE;
                    int _wmResId = R.drawable.remove_mark;

                    // Switches on the icon resource at the position, so each icon stays tied to
                    // its effect if the array is reordered; a drawable not listed keeps
                    // Effect.NONE and the plain mark. Only style 4 uses the blue watermark button.
                    switch (EFFECT_LIST_BTN_RES_IDs[newLogicalPos]) {
                        case R.drawable.m_style1:
                            _effect = TomoTheme.Effect.NONE;
                            _wmResId = R.drawable.remove_mark;
                            break;
                        case R.drawable.m_style2:
                            _effect = TomoTheme.Effect.BWF;
                            _wmResId = R.drawable.remove_mark;
                            break;
                        case R.drawable.m_style3:
                            _effect = TomoTheme.Effect.BF;
                            _wmResId = R.drawable.remove_mark;
                            break;
                        case R.drawable.m_style4:
                            _effect = TomoTheme.Effect.B1;
                            _wmResId = R.drawable.remove_mark_blue;
                            break;
                        case R.drawable.m_style5:
                            _effect = TomoTheme.Effect.C1;
                            _wmResId = R.drawable.remove_mark;
                            break;
                        case R.drawable.m_style6:
                            _effect = TomoTheme.Effect.C2;
                            _wmResId = R.drawable.remove_mark;
                            break;
                    }
                    mTheme.selectEffect(_effect);
                    mRemoveWMBtn.setBackgroundResource(_wmResId);
                }
                // The new index is stored after the change is applied, so the next tap compares
                // against it.
                hlva.notifyDataSetChanged();
                hlva.setSelection(newLogicalPos);
            }
        }
    };

    /**
     * MediaPlayer.create returns an already prepared player; looping keeps the track repeating,
     * and the completion handler restarts it from 0.
     */
    private void prvCreateMediaPlayer(int mediaResId) {
        mPlayer = MediaPlayer.create(Preview.this, mediaResId);
        mPlayer.setLooping(true);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayer.pause();
                mPlayer.seekTo(0);
                mPlayer.start();
            }
        });
    }

    /**
     * The screen is kept on only while the preview runs; prvStopRender clears the flag again.
     */
    private void prvStartRender() {
        if (mPlayer != null) {
            mPlayer.start();
        }
        mRenderer.start();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void prvStopRender() {
        // pause is called only on a playing player, so an idle or reset one is skipped.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();

        }
        mRenderer.stop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
