// The host's part, in one place for the start and the tests: Robolectric plays the device, and this
// hands it the stand-ins a phone would have (the store's billing service, GL ES 3, the media store,
// an H.264 encoder and decoder, and the app's raw tracks known to the media player and extractor).
package com.cyvevik.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.cyvevik.app.tomo.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

public class Host {
    public static final int[] RAW_TRACKS = {
            R.raw.bgm_childbirth, R.raw.bgm_handcream, R.raw.bgm_soft,
            R.raw.bgm_sound_off, R.raw.bgm_vienna_take2, R.raw.bgm_rain_heavy_loud,
    };
    public static final int TRACK_MS = 13000;
    /** A 720x720 YUV420 frame, the largest the app encodes; decoded frames get the same room at 1080p. */
    static final int ENCODER_BUFFER = 720 * 720 * 3 / 2;
    static final int DECODER_BUFFER = 1920 * 1088 * 3 / 2;

    public static void setUp(Application app) {
        bindBilling(app, new BillingService(app));

        ConfigurationInfo ci = new ConfigurationInfo();
        ci.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(ci);

        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        // The device's H.264 codecs: the encoder deflates each frame, the decoder hands a sample on
        // as the decoded frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                ENCODER_BUFFER, ENCODER_BUFFER + 1024, (in, out) -> {
                    Deflater deflater = new Deflater(Deflater.BEST_SPEED);
                    deflater.setInput(in);
                    deflater.finish();
                    deflater.deflate(out);
                    deflater.end();
                }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                DECODER_BUFFER, DECODER_BUFFER, (in, out) -> out.put(in)));

        // The app's tracks, for the extractor that copies their audio.
        for (int resId : RAW_TRACKS) {
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + resId);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1);
            format.setLong(MediaFormat.KEY_DURATION, TRACK_MS * 1000L);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri), format, readRaw(app, resId));
        }
        // The media player plays them by resource or by file descriptor, which can't be told apart:
        // every source plays for a track's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    }

    /** The store's service, handed out for the billing BIND intent. */
    public static void bindBilling(Application app, IBinder billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                billing);
    }

    /** Runs the main looper, and lets other threads run, until done says so or timeoutMs passes. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Starts, as the system would, the activity an intent that the app started names. */
    public static Activity launch(Intent started) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    private static byte[] readRaw(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
