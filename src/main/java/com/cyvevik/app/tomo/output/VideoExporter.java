/*
 * Turns a theme into an .mp4 file. run calls prvExport, which sets up an offscreen EGL context,
 * the shader programs, the native text renderer, the encoder and the muxer, then loops frame by
 * frame: render, read back, convert to YUV, queue, drain. After the end-of-stream drain it copies
 * the background audio, and run then releases everything through prvRelease. cancel only sets a
 * flag, which the frame, dequeue, drain and audio loops each check. The audio track must be added
 * before the encoder's first format change starts the muxer.
 */
package com.cyvevik.app.tomo.output;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.cyvevik.app.tomo.global.Constants;
import com.cyvevik.app.tomo.render.SPBasic;
import com.cyvevik.app.tomo.render.SPDecodedVideo;
import com.cyvevik.app.tomo.render.SPVideoMP;
import com.cyvevik.app.tomo.theme.TomoTheme;
import com.cyvevik.app.util.GL2JNILib;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes the movie on its own thread: renders every frame of the theme offscreen at 720x720,
 * encodes the frames as H.264 and muxes them, with the background track's audio, into a new .mp4
 * in the app's folder. Frames reach the encoder as YUV420 semi-planar buffers read back from GL.
 * Every listener call arrives on the main thread.
 */
public class VideoExporter extends Thread {
    private static final String MIME_VIDEO = "video/avc";
    private static final int VIDEO_SIZE = 720;
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 4000000;
    /**
     * With FRAME_RATE at 30 this asks for a key frame about every 30 frames.
     */
    private static final int I_FRAME_INTERVAL = 1;     // s
    /**
     * Each dequeue waits at most 10 ms, so the loops around it can check mCanceled between tries.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Every call comes through prvPost. Times are milliseconds since run began, and output is the
     * path run chose.
     */
    public interface OnProgressListener {
        /**
         * cur runs from 1 to total; for example, a 4000 ms theme gives a total of 120.
         */
        void onProgress(int cur, int total);

        void onExportFinished(long timeCost, String outputPath);

        void onExportCanceled(long time, String output);

        void onCatchException(long time, String output, Exception e);

        void onCatchError(long time, String output, Error e);
    }

    private final Context mContext;
    private final TomoTheme mTheme;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnProgressListener mListener;
    /**
     * Audio is added only when mBgmEnabled is true and this id is above 0, so the default of -1
     * means a silent movie.
     */
    private int mBgmResId = -1;
    private boolean mBgmEnabled = false;
    private int mTextAniId = 1;
    /**
     * Volatile because cancel is called from another thread while the export thread polls this
     * flag.
     */
    private volatile boolean mCanceled = false;

    /**
     * These start as the EGL NO_ values so prvRelease can tell whether EGL setup ran.
     */
    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private MediaExtractor mAudioExtractor;
    /**
     * Muxer track indexes stay -1 until a track is added; an audio index of 0 or more is what
     * makes prvExport copy audio.
     */
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    /**
     * Set once the muxer has started; prvDrain writes samples and prvRelease calls stop only when
     * it is true.
     */
    private boolean mMuxerStarted = false;

    public VideoExporter(Context context, TomoTheme theme) {
        mContext = context;
        mTheme = theme;
    }

    public void setBgm(int resId) {
        mBgmResId = resId;
    }

    public void enableBgm(boolean enable) {
        mBgmEnabled = enable;
    }

    /**
     * The text animation drawn by the native text renderer, as Preview passes it to SetTheme.
     */
    public void setTextAnimation(int textAniId) {
        mTextAniId = textAniId;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        mListener = listener;
    }

    /**
     * Stops the export after the frame being made; onExportCanceled follows.
     */
    public void cancel() {
        mCanceled = true;
    }

    @Override
    public void run() {
        final long startTime = System.currentTimeMillis();
        // The start time in milliseconds gives each run its own file name, and the same string is
        // passed to every callback.
        final String output = Constants.getTomoBaseDir() + "Tomo_" + startTime + ".mp4";
        try {
            new File(Constants.getTomoBaseDir()).mkdirs();
            prvExport(output);
            if (mCanceled) {
                // The partial file is dropped, so a muxer that had nothing to write may fail to stop.
                prvReleaseQuietly();
                final long time = System.currentTimeMillis() - startTime;
                prvPost(new Runnable() {
                    public void run() { mListener.onExportCanceled(time, output); }
                });
            } else {
                // Not the quiet release: a failure here, such as the muxer failing to stop, goes
                // to the catch blocks, which report it instead of onExportFinished.
                prvRelease();
                final long timeCost = System.currentTimeMillis() - startTime;
                prvPost(new Runnable() {
                    public void run() { mListener.onExportFinished(timeCost, output); }
                });
            }
        } catch (final Exception e) {
            // Encoder, muxer and display fields are cleared as they are released, so this second
            // release skips whatever the first one already freed.
            prvReleaseQuietly();
            final long time = System.currentTimeMillis() - startTime;
            prvPost(new Runnable() {
                public void run() { mListener.onCatchException(time, output, e); }
            });
        } catch (final Error e) {
            prvReleaseQuietly();
            final long time = System.currentTimeMillis() - startTime;
            prvPost(new Runnable() {
                public void run() { mListener.onCatchError(time, output, e); }
            });
        }
    }

    private void prvExport(String output) throws IOException {
        // Video scenes decode their frames through VideoDecoder while recording.
        mTheme.rebuild(mContext, true);
        mTheme.resetPrepareFlag();

        prvSetupEgl();
        // Created only after prvSetupEgl, because ShaderProgram compiles its shaders in the
        // current context.
        SPBasic basicSP = new SPBasic(mContext);
        SPVideoMP mediaPlayerSP = new SPVideoMP(mContext);
        SPDecodedVideo decodedSP = new SPDecodedVideo(mContext);

        // The native text renderer, set up as ThemeRenderer does for the preview.
        GL2JNILib.SetShaderProgram(basicSP.program);
        GL2JNILib.initGL();
        GLES20.glViewport(0, 0, VIDEO_SIZE, VIDEO_SIZE);
        float[] projectionMatrix = new float[16];
        // Maps -1..1 on both axes to the whole viewport; the output is square, so no aspect
        // correction is needed.
        Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -1.0f, 1.0f, -2.0f, 10.0f);
        GL2JNILib.init(VIDEO_SIZE, VIDEO_SIZE);
        GL2JNILib.SetTheme(mTextAniId, 4000.0f, 0.0f, 0.0f, 2.0f, 2.0f);

        MediaFormat format = MediaFormat.createVideoFormat(MIME_VIDEO, VIDEO_SIZE, VIDEO_SIZE);
        // Must match the NV12 layout that rgbaToYuv420sp writes, because frames go in as byte
        // buffers (configure is given no input surface).
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mEncoder = MediaCodec.createEncoderByType(MIME_VIDEO);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();

        // Any audio track is added here, before prvDrain starts the muxer, because a MediaMuxer
        // takes no tracks once started.
        mMuxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        if (mBgmEnabled && mBgmResId > 0) {
            mAudioExtractor = new MediaExtractor();
            mAudioExtractor.setDataSource(mContext,
                    Uri.parse("android.resource://" + mContext.getPackageName() + "/" + mBgmResId), null);
            for (int i = 0; i < mAudioExtractor.getTrackCount(); i++) {
                MediaFormat trackFormat = mAudioExtractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                // The first audio track found is copied as it is, without re-encoding; if there is
                // none, mAudioTrack stays -1 and the movie is silent.
                if (mime != null && mime.startsWith("audio/")) {
                    mAudioExtractor.selectTrack(i);
                    mAudioTrack = mMuxer.addTrack(trackFormat);
                    break;
                }
            }
        }

        int totalTime = mTheme.getTotalPlayTime();
        // Integer milliseconds to frames, truncating: 4000 * 30 / 1000 = 120, and 4010 ms also
        // gives 120.
        int totalFrames = totalTime * FRAME_RATE / 1000;
        // These buffers are reused for every frame: 720 * 720 * 4 = 2,073,600 RGBA bytes and
        // 777,600 YUV bytes.
        ByteBuffer rgba = ByteBuffer.allocateDirect(VIDEO_SIZE * VIDEO_SIZE * 4).order(ByteOrder.nativeOrder());
        byte[] rgbaBytes = new byte[VIDEO_SIZE * VIDEO_SIZE * 4];
        byte[] yuv = new byte[VIDEO_SIZE * VIDEO_SIZE * 3 / 2];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        for (int frame = 0; frame < totalFrames && !mCanceled; frame++) {
            // The theme's time in milliseconds, truncated: frame 1 gives 33 and frame 119 gives
            // 3966.
            int pos = frame * 1000 / FRAME_RATE;
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mTheme.render(pos, projectionMatrix, basicSP, mediaPlayerSP, decodedSP);
            GLES20.glFinish();

            // Puts the position back at 0, so the read-back starts at the buffer's start and get
            // copies the whole frame into the array.
            rgba.clear();
            GLES20.glReadPixels(0, 0, VIDEO_SIZE, VIDEO_SIZE, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
            rgba.get(rgbaBytes);
            rgbaToYuv420sp(rgbaBytes, yuv, VIDEO_SIZE, VIDEO_SIZE);

            // Presentation time in microseconds, computed in long: frame 1 gives 33,333, and int
            // math would overflow past frame 2147.
            prvQueueFrame(yuv, (long) frame * 1000000L / FRAME_RATE, false);
            // Drains without waiting, so encoded output does not pile up while frames keep being
            // queued.
            prvDrain(info, false);

            final int cur = frame + 1;
            final int total = totalFrames;
            prvPost(new Runnable() {
                public void run() { mListener.onProgress(cur, total); }
            });
        }
        // A canceled run skips the end of stream and the audio; run then releases quietly.
        if (mCanceled) {
            return;
        }
        // An empty buffer flagged end of stream, stamped just past the last frame (120 frames
        // gives 4,000,000 us); the drain after it waits for that flag to come out.
        prvQueueFrame(null, (long) totalFrames * 1000000L / FRAME_RATE, true);
        prvDrain(info, true);

        if (mAudioTrack >= 0) {
            // Milliseconds to microseconds, in long: 4000 ms gives 4,000,000 us.
            prvCopyAudio((long) totalTime * 1000L);
        }
    }

    /**
     * RGBA rows as glReadPixels gives them, bottom row first, to NV12 (YUV420 semi-planar, U then
     * V) with the picture's top row first.
     */
    static void rgbaToYuv420sp(byte[] rgba, byte[] yuv, int width, int height) {
        int frameSize = width * height;
        for (int row = 0; row < height; row++) {
            // Flips rows: output row 0 reads the last source row, which starts at byte 719 * 2880
            // for a width of 720.
            int src = (height - 1 - row) * width * 4;
            int yIndex = row * width;
            // The chroma plane follows the Y plane. Each pair of rows shares one interleaved U,V
            // row of width bytes, taken from the top-left pixel of every 2x2 block without
            // averaging.
            int uvIndex = frameSize + (row / 2) * width;
            for (int col = 0; col < width; col++, src += 4) {
                int r = rgba[src] & 0xff;
                int g = rgba[src + 1] & 0xff;
                int b = rgba[src + 2] & 0xff;
                // The weights are scaled by 256, with 128 added for rounding before the shift.
                // White (255, 255, 255) gives Y 235, U 128 and V 128; black gives Y 16.
                yuv[yIndex++] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    yuv[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    private void prvQueueFrame(byte[] yuv, long ptsUs, boolean endOfStream) {
        int index;
        // Waits until an input buffer is free. If canceled, it returns without queuing, so that
        // frame or the end of stream is dropped.
        while ((index = mEncoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            if (mCanceled) {
                return;
            }
        }
        ByteBuffer input = mEncoder.getInputBuffer(index);
        input.clear();
        if (yuv != null) {
            input.put(yuv);
        }
        mEncoder.queueInputBuffer(index, 0, yuv != null ? yuv.length : 0, ptsUs,
                endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }

    /**
     * Writes what the encoder has ready to the muxer; at the end, until the end of stream.
     */
    private void prvDrain(MediaCodec.BufferInfo info, boolean endOfStream) {
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // While frames are still coming this returns so the next frame can be queued. At the
            // end it keeps polling until end of stream, unless canceled.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || mCanceled) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Happens once, before the first encoded data: the video track is added and the
                // muxer started, with any audio track already added.
                mVideoTrack = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer encoded = mEncoder.getOutputBuffer(index);
                // For H.264 the codec config data already travels in the output format passed to
                // addTrack, so it is not written as a sample.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                if (info.size > 0 && mMuxerStarted) {
                    encoded.position(info.offset);
                    encoded.limit(info.offset + info.size);
                    mMuxer.writeSampleData(mVideoTrack, encoded, info);
                }
                // Every output buffer is given back whether written or not; otherwise the encoder
                // runs out of them.
                mEncoder.releaseOutputBuffer(index, false);
                // Other negative indexes fall through and the loop polls again.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * The track's samples from its start for the movie's length.
     */
    private void prvCopyAudio(long durationUs) {
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!mCanceled) {
            buffer.clear();
            int size = mAudioExtractor.readSampleData(buffer, 0);
            long sampleTime = mAudioExtractor.getSampleTime();
            // Stops at the end of the track or at the first sample past durationUs; a track
            // shorter than the movie simply ends early.
            if (size < 0 || sampleTime > durationUs) {
                break;
            }
            // Every sample is marked as a key frame; the offset is 0 because readSampleData fills
            // the buffer from its start.
            info.set(0, size, sampleTime, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            mMuxer.writeSampleData(mAudioTrack, buffer, info);
            mAudioExtractor.advance();
        }
    }

    private void prvSetupEgl() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        // 8 bits per RGBA channel so the GL_RGBA read-back matches; a pbuffer surface because
        // nothing is shown on screen; an ES 2 context for the shaders.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, VIDEO_SIZE, EGL14.EGL_HEIGHT, VIDEO_SIZE, EGL14.EGL_NONE};
        // The pbuffer is VIDEO_SIZE square, so the viewport and glReadPixels cover exactly one
        // frame.
        mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, configs[0], surfaceAttribs, 0);
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    private void prvRelease() {
        // Stops the video scenes' decoders.
        mTheme.resetPrepareFlag();
        if (mEncoder != null) {
            // The encoder is stopped before EGL is torn down, and the muxer is stopped last, after
            // every sample has been written.
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mAudioExtractor != null) {
            mAudioExtractor.release();
            mAudioExtractor = null;
        }
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            EGL14.eglTerminate(mEglDisplay);
            mEglDisplay = EGL14.EGL_NO_DISPLAY;
        }
        if (mMuxer != null) {
            MediaMuxer muxer = mMuxer;
            // The field is cleared before stopping, so a second release does not stop this muxer
            // again, and finally releases it even if stop throws.
            mMuxer = null;
            try {
                if (mMuxerStarted) {
                    muxer.stop();
                }
            } finally {
                muxer.release();
            }
        }
    }

    private void prvReleaseQuietly() {
        try {
            prvRelease();
        } catch (Exception | Error ignored) {
            // The first failure is the one reported.
        }
    }

    private void prvPost(Runnable callback) {
        // With no listener nothing is posted; when a callback runs on the main thread it reads
        // mListener at that moment.
        if (mListener != null) {
            mMainHandler.post(callback);
        }
    }
}
