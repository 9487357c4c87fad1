/*
 * Finishes making a movie and hands the result to one sharing target chosen by a checkbox. In
 * create mode, the first checkbox change starts a VideoExporter built from the theme and music
 * passed in the intent. When the export ends, the file is scanned into the media store, the making
 * count is increased, and the first checked box decides between opening MovieList and sending the
 * file to another app. In share-only mode the file path comes from the intent, and the first
 * checkbox change sends it at once. Returning from the other app ends the screen; in create mode
 * it also opens MovieList with RESULT_OK.
 */
package com.cyvevik.app.tomo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvevik.app.customui.OnSingleClickListener;
import com.cyvevik.app.tomo.global.TomoSharedPref;
import com.cyvevik.app.tomo.output.VideoExporter;
import com.cyvevik.app.tomo.theme.TomoTheme;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

// 이 액티비티는...
// 1. 완성된 동영상을 갤러리에 저장하고 Notify.
// 2. '갤러리' 체크박스가 체크된 경우 MovieList 액티비티 전환.
// 3. '갤러리' 체크박스가 체크되지 않은 경우에도, 즉. Intent 모드로 공유하는 경우에도
//    동영상데이터는 갤러리에도 등록됨.
public class MovieShare extends Activity {

    /**
     * Request code for send intents. Any return under this code ends the screen in
     * onActivityResult, whatever the result code is.
     */
    private static final int CallActivity3rdPartyApp = 0x1001;
    /**
     * Request code for the purchase popup. Its return only re-reads the stored purchase state so
     * the banner can be hidden.
     */
    private static final int CallActivityPurchasePopup = 0x1000;

    /**
     * Mode values are read from the INTENT_KEY_MODE extra, and a missing extra means MODE_CREATE.
     */
    public static final int MODE_SHARE_ONLY = 0;
    public static final int MODE_CREATE = 1;

    public static final String INTENT_KEY_THEME = "theme";
    public static final String INTENT_KEY_BGM_ID = "bgm_id";
    public static final String INTENT_KEY_MODE = "mode";


    /**
     * These are indexes into mCheckBoxs, not view ids. The array order, with gallery first,
     * decides which checked box wins when the array is scanned, and NUM_OF_CB is the array length.
     */
    private final int CB_GALLERY   = 0x00;
    private final int CB_INSTAGRAM = 0x01;
    private final int CB_FACEBOOK  = 0x02;
    private final int CB_WHATSAPP  = 0x03;
    private final int CB_KA_STORY  = 0x04;
    private final int CB_KA_TALK   = 0x05;
    private final int CB_MESSAGE   = 0x06;
    private final int CB_MAIL      = 0x07;
    private final int NUM_OF_CB    = 0x08;

    int mMode = MODE_CREATE;

    TomoTheme mTheme = null;
    int        mBgmResId;
    CheckBox[] mCheckBoxs = null;

    ProgressBar mProgressBar = null;

    AdView mAdView = null;
    Button mRemoveBanBtn = null;

    /**
     * Set only once an export starts. While it is null, cancelling closes the screen without
     * asking.
     */
    VideoExporter mVideoExporter = null;
    /**
     * Path of the movie to share. It comes from the intent in share-only mode, or from the
     * exporter's finish callback in create mode, and prvDoShare builds a file Uri from it.
     */
    String mOutputPath = null;

    OnSingleClickListener mRemoveBanBtnClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // The popup's outcome is not read from its result intent; onActivityResult reads it
            // back from TomoSharedPref.
            Intent intent = new Intent (MovieShare.this, PurchasePopup.class);
            intent.putExtra("mode", 2);
            startActivityForResult(intent, CallActivityPurchasePopup);
        }
    };

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView(R.layout.activity_movie_share);

        mProgressBar = findViewById(R.id.progressbar);

        // Filled by index constant, so every later loop sees the boxes in the same fixed order.
        mCheckBoxs = new CheckBox[NUM_OF_CB];
        mCheckBoxs[CB_GALLERY]   = findViewById(R.id.checkbox_gallery);
        mCheckBoxs[CB_INSTAGRAM] = findViewById(R.id.checkbox_instagram);
        mCheckBoxs[CB_FACEBOOK]  = findViewById(R.id.checkbox_facebook);
        mCheckBoxs[CB_WHATSAPP]  = findViewById(R.id.checkbox_whatsapp);
        mCheckBoxs[CB_KA_STORY]  = findViewById(R.id.checkbox_kakao_story);
        mCheckBoxs[CB_KA_TALK]   = findViewById(R.id.checkbox_kakao_talk);
        mCheckBoxs[CB_MESSAGE]   = findViewById(R.id.checkbox_message);
        mCheckBoxs[CB_MAIL]      = findViewById(R.id.checkbox_mail);

        // 일부 공유 체크박스는 숨김.
        mCheckBoxs[CB_FACEBOOK].setVisibility(View.GONE);
        mCheckBoxs[CB_WHATSAPP].setVisibility(View.GONE);
        mCheckBoxs[CB_MESSAGE].setVisibility(View.GONE);

        // 인텐트 파라미터로 다이얼로그 타입 결정.
        Intent intent = getIntent();
        mMode = intent.getIntExtra(INTENT_KEY_MODE, MODE_CREATE);
        if (mMode == MODE_CREATE) {
            mTheme = intent.getParcelableExtra(INTENT_KEY_THEME);
            // The music id is read under the "bgm_res_id" key, with a raw resource as the default.
            // A negative id later turns music off in prvDoExport.
            mBgmResId = intent.getIntExtra("bgm_res_id", R.raw.bgm_childbirth);

        } else if (mMode == MODE_SHARE_ONLY) {
            // Share-only mode has nothing to make, so the gallery choice and the progress bar are
            // hidden. The path must already point at a finished file.
            mOutputPath = intent.getStringExtra("file_path");
            mCheckBoxs[CB_GALLERY].setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }

        // One listener serves all boxes. It ignores which box fired and scans the array instead.
        for (CheckBox cb : mCheckBoxs) {
            cb.setOnCheckedChangeListener(mCheckedChangedListener);
        }

        findViewById(R.id.button_cancel).setOnClickListener(mCancelClickListener);

        mAdView = findViewById(R.id.adView);
        mRemoveBanBtn = findViewById(R.id.button_remove_banner);
        int purchaseState = TomoSharedPref.getPurchaseState(this);

        // When the bit with value 2 is set in the purchase state, the banner and its removal
        // button are hidden. Otherwise an ad is requested and the button opens the purchase popup.
        if ((purchaseState & 2) > 0) {
            mAdView.setVisibility(View.GONE);
            mRemoveBanBtn.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mRemoveBanBtn.setOnClickListener(mRemoveBanBtnClickListener);
        }
    }

    @Override
    public void onBackPressed () {
        // Back works like the cancel button, so an export in progress asks for confirmation first.
        prvDoCancel();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == CallActivityPurchasePopup) {
            // The popup's result code is ignored and the stored state is re-read, so the banner
            // goes away only if the bit with value 2 is now set.
            int flag = TomoSharedPref.getPurchaseState(this);
            if ((flag & 2) > 0) {
                mRemoveBanBtn.setVisibility(View.GONE);
                mAdView.setVisibility(View.GONE);
            }
        } else if (requestCode == CallActivity3rdPartyApp) {
            // After the other app returns, a newly made movie leads to the MovieList screen, while
            // a shared existing file just closes this screen.
            if (mMode == MODE_CREATE) {
                Intent intent = new Intent(this, MovieList.class);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
            } else {
                finish();
            }
        }
    }

    CompoundButton.OnCheckedChangeListener mCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // 체크박스 비활성화.
            for (CheckBox cb : mCheckBoxs) {
                // All boxes are disabled on the first change, so no second export or share can
                // start. Nothing in this class enables them again.
                cb.setEnabled(false);
            }

            if (mMode == MODE_CREATE) {
                // In create mode the change only starts the export; the chosen box is read later,
                // when the media scan completes. The screen is kept on while the export runs.
                prvDoExport();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else if (mMode == MODE_SHARE_ONLY) {
                // View ids are positive resource ids, so -1 marks that no checked box was found.
                int chkBoxId = -1; // marked as invalid
                for (CheckBox cb : mCheckBoxs) {
                    if (cb.isChecked()) {
                        chkBoxId = cb.getId();
                        break;
                    }
                }

                if (chkBoxId >= 0) {
                    prvDoShare(chkBoxId);
                }
            }
        }
    };

    View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            prvDoCancel();
        }
    };

    private void prvDoCancel () {
        // Confirmation is needed only in create mode once an exporter exists. Otherwise the screen
        // closes at once with no result set.
        if (mMode == MODE_CREATE && mVideoExporter != null) {
            AlertDialog dialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(R.string.movie_share_making_cancel_msg)
                    .setNegativeButton(R.string.button_no, null)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mVideoExporter != null) {
                                // Yes cancels the exporter and closes the screen. Releasing the
                                // theme and deleting the partial file are left to
                                // onExportCanceled.
                                mVideoExporter.cancel();
                            } else {
                                setResult(RESULT_CANCELED);
                            }
                            finish();
                        }
                    });
            dialog = builder.create();
            // Touching outside does not dismiss the dialog, so the user must answer it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        } else {
            finish();
        }

    }

    MediaScannerConnection.OnScanCompletedListener mScanCmplListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {

            // Each completed scan counts as one made movie, before the share target is chosen.
            TomoSharedPref.increaseMakingCount(MovieShare.this);

            int chkBoxId = -1; // marked as invalid
            for (CheckBox cb : mCheckBoxs) {
                if (cb.isChecked()) {
                    chkBoxId = cb.getId();
                    break;
                }
            }

            if (chkBoxId >= 0) {
                // Gallery needs no other app because the scan has already registered the file, so
                // MovieList opens with RESULT_OK. Any other box goes to prvDoShare.
                if (chkBoxId == R.id.checkbox_gallery) {
                    Intent intent = new Intent (MovieShare.this, MovieList.class);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    prvDoShare(chkBoxId);
                }
            }

        }
    };

    private void prvDoShare (int chkBoxId) {
        if (chkBoxId >= 0) {
            File media = new File(mOutputPath);
            Uri uri = Uri.fromFile(media);

            // Boxes with no case here, such as gallery, facebook or whatsapp, send nothing, and
            // the screen stays open with its boxes disabled.
            switch (chkBoxId) {
                case R.id.checkbox_instagram : prvOpenInstagram(uri);    break;
                case R.id.checkbox_kakao_story : prvOpenKakaoStroy(uri); break;
                case R.id.checkbox_kakao_talk  : prvOpenKakaoTalk(uri);  break;
                case R.id.checkbox_message     : prvOpenMessage(uri);    break;
                case R.id.checkbox_mail        : prvOpenMail(uri);       break;
            }
        }
    }

    private void prvDoExport () {
        // The exporter is configured fully before start(). The text animation id comes from the
        // "textAniId" extra, with 1 as the default.
        mVideoExporter = new VideoExporter(this, mTheme);
        mVideoExporter.setBgm(mBgmResId);
        mVideoExporter.setTextAnimation(getIntent().getIntExtra("textAniId", 1));
        // A negative music id turns music off: -1 disables it, while any resource id enables it.
        mVideoExporter.enableBgm(mBgmResId >= 0);

        mVideoExporter.setOnProgressListener(new VideoExporter.OnProgressListener() {
            @Override
            public void onProgress(int cur, int total) {
                // Multiplying before dividing keeps integer precision. With max 100, cur 30 and
                // total 120, 3000/120 gives 25, whereas dividing 30/120 first would give 0. The
                // value reaches the bar through runOnUiThread because views are updated on the UI
                // thread.
                final int progress = (mProgressBar.getMax() * cur / total);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress(progress);
                    }
                });
            }

            @Override
            public void onExportFinished(long timeCost, String outputPath) {
                // The exporter decides the output path, and storing it lets the scan and
                // prvDoShare use the same file.
                mOutputPath = outputPath;

                // 선택된 공유데이터를 갤러리에 등록.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Scanning registers the file with the media store as video, which is why
                        // it reaches the gallery even when another target is chosen.
                        // mScanCmplListener then continues the flow.
                        MediaScannerConnection.scanFile(
                                MovieShare.this,
                                new String[]{mOutputPath},
                                new String[]{"video/*"},
                                mScanCmplListener);
                        mProgressBar.setProgress(mProgressBar.getMax());
                    }
                });
            }

            @Override
            public void onExportCanceled(long time, String output) {
                // 내부테마 데이터 자원 해제.
                mTheme.resetPrepareFlag();
                // On cancel, the theme is reset and released, the partial output file is deleted,
                // and the screen closes with RESULT_CANCELED.
                mTheme.release();

                mProgressBar.setProgress(0);

                File f = new File(output);
                if (f.exists()) {
                    f.delete();
                }

                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onCatchException(long time, String output, Exception e) {
                // The partial file is removed at once, but releasing the theme and finishing wait
                // until the user taps OK.
                mProgressBar.setProgress(0);

                File f = new File(output);
                if (f.exists()) {
                    f.delete();
                }

                AlertDialog dialog = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(MovieShare.this)
                        .setMessage(R.string.movie_share_making_error_msg)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 내부테마 데이터 자원 해제.
                                mTheme.resetPrepareFlag();
                                mTheme.release();

                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            @Override
            public void onCatchError(long time, String output, Error e) {
                // Same handling as onCatchException, here for Error throwables such as running out
                // of memory.
                mProgressBar.setProgress(0);

                File f = new File(output);
                if (f.exists()) {
                    f.delete();
                }

                AlertDialog dialog = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(MovieShare.this)
                        .setMessage(R.string.movie_share_making_error_msg)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 내부테마 데이터 자원 해제.
                                mTheme.resetPrepareFlag();
                                mTheme.release();

                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

        mVideoExporter.start();
    }

    private void prvOpenInstagram (Uri uri) {
        try {
            String message = getString(R.string.movie_share_instagram_message);

            Intent sendIntent = new Intent (Intent.ACTION_SEND);
            sendIntent.setType("video/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            // setPackage limits the send to that one app. If it is not installed,
            // startActivityForResult throws ActivityNotFoundException and a toast is shown
            // instead.
            sendIntent.setPackage("com.instagram.android");

            startActivityForResult(sendIntent, CallActivity3rdPartyApp);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.movie_share_not_installed_msg, Toast.LENGTH_LONG).show();
        }
    }

    private void prvOpenKakaoStroy (Uri uri) {
        try {
            // Same pattern as prvOpenInstagram but with no text extra, so only the video stream is
            // sent.
            Intent sendIntent = new Intent (Intent.ACTION_SEND);
            sendIntent.setType("video/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setPackage("com.kakao.story");

            startActivityForResult(sendIntent, CallActivity3rdPartyApp);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.movie_share_not_installed_msg, Toast.LENGTH_LONG).show();
        }
    }

    private void prvOpenKakaoTalk (Uri uri) {
        try {
            // Same pattern as prvOpenKakaoStroy, aimed at a different package.
            Intent sendIntent = new Intent (Intent.ACTION_SEND);
            sendIntent.setType("video/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setPackage("com.kakao.talk");

            startActivityForResult(sendIntent, CallActivity3rdPartyApp);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.movie_share_not_installed_msg, Toast.LENGTH_LONG).show();
        }
    }

    private void prvOpenMessage (Uri uri) {
        // The text is read before the try so that the fallback chooser sends the same message.
        String message = getString(R.string.movie_share_3rd_party_message);

        try {
            Intent sendIntent = new Intent (Intent.ACTION_SEND);
            sendIntent.setType("video/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.setPackage("com.android.mms");

            // The first attempt goes only to the named package. If no activity matches, the same
            // send is offered to any app that accepts video.
            startActivityForResult(sendIntent, CallActivity3rdPartyApp);
        } catch (ActivityNotFoundException e) {
            Intent sendIntent = new Intent (Intent.ACTION_SEND);
            sendIntent.setType("video/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

            // The chooser's result still arrives under CallActivity3rdPartyApp, so returning from
            // it also closes the screen.
            startActivityForResult(Intent.createChooser(sendIntent, "Share to"), CallActivity3rdPartyApp);
        }
    }

    private void prvOpenMail (Uri uri) {
        String subject = getString(R.string.movie_share_mail_subject);

        String message = getString(R.string.movie_share_mail_message);
        // Html.fromHtml turns the string's markup into styled text for mail apps that accept it.
        Spanned htmltxt = Html.fromHtml(message);

        Intent sendIntent = new Intent (Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle mail. No package is set
        // here and no exception is caught.
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, htmltxt);

        startActivityForResult(Intent.createChooser(sendIntent, "E-mail"), CallActivity3rdPartyApp);
    }
}
