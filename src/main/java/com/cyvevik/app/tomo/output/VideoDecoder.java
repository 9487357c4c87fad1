/*
 * Decodes the first video track of a file on its own thread and hands decoded frames, one at a
 * time, to a consumer thread. run feeds extractor samples into a MediaCodec decoder and copies
 * each output frame into a shared direct buffer, while two semaphores make the decoder and the
 * consumer take turns on that buffer. The consumer calls getBuffer, which blocks for the next
 * frame and converts it in place or into a second buffer depending on the reported color format,
 * then releaseBuffer so the next frame can be written. Buffer sizes, stride and crop come from the
 * codec's output format.
 */
package com.cyvevik.app.tomo.output;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;

public class VideoDecoder extends Thread {
	private final String TAG = "VideoDecoder";

	private boolean mIsInit = false;
	private String mPath;
	private MediaExtractor mExtractor;
	Context mContext;
	private ByteBuffer mDecodedBuffer;
	private ByteBuffer mDecodedBuffer2;

	/**
	 * Held by the decoder thread while it writes a frame; it starts with one permit so the first
	 * frame can be written before any getBuffer call, and each releaseBuffer gives it back.
	 */
	private final Semaphore mSemDecode = new Semaphore(1, true);
	/**
	 * Signals that a frame is ready: the constructor takes its one permit, so getBuffer blocks
	 * until run releases it after copying a frame or when run ends.
	 */
	private final Semaphore mSemAvail = new Semaphore(1, true);
	/**
	 * Bytes dropped from the end of each row so the width becomes a multiple of 4; set above zero
	 * only for the semi-planar color format.
	 */
	private int mRemoveWidthSize;
	private int mWidth;
	private int mHeight;
	/**
	 * Frame size for the consumer; the height counts the chroma rows too, so it is the luma height
	 * times 3 over 2.
	 */
	private int mBufferWidth;
	private int mBufferHeight;

	static final String KEY_STRIDE = "stride";
	static final String KEY_SLICE_HEIGHT = "slice-height";
	static final String KEY_CROP_RIGHT = "crop-right";
	static final String KEY_CROP_LEFT = "crop-left";
	static final String KEY_CROP_TOP = "crop-top";
	static final String KEY_CROP_BOTTOM = "crop-bottom";

	// for Qualcomm Manufacture Device Custom Formats
	static final int OMX_QCOM_COLOR_FormatYUV420SemiPlanar = 0x7FA30C00;	// 2141391872
	static final int QOMX_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka = 0x7FA30C03;	// 2141391875
	static final int QOMX_COLOR_FormatYUV420PackedSemiPlanarInterlace = 0x7FA30C04;	// 2141391876
	static final int NV12TILE_BLOCK_WIDTH = 64;
	static final int NV12TILE_BLOCK_HEIGHT = 32;
	static final int NV12TILE_BLOCK_SIZE = NV12TILE_BLOCK_WIDTH * NV12TILE_BLOCK_HEIGHT;
	static final int NV12TILE_BLOCK_GROUP_SIZE = NV12TILE_BLOCK_SIZE * 4;
	private int mColorFormat;

	private int mStride;
	private int mSliceHeight;

	private boolean mAbort = false;

	public VideoDecoder(Context context, String path)	{
		mPath = path;
		mContext = context;
		mExtractor = new MediaExtractor();

		try {
			mExtractor.setDataSource(mPath);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		MediaMetadataRetriever mmdr = new MediaMetadataRetriever();
		mmdr.setDataSource(mPath);
		String width = mmdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String height = mmdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		// A missing metadata value leaves the size at 0; a value that does not parse throws
		// NumberFormatException.
		mWidth = width == null ? 0 : Integer.valueOf(width);
		mHeight = height == null ? 0 : Integer.valueOf(height);
		try {
			mmdr.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG,"VideoRes from MetaRet : " + mWidth + "x" + mHeight);
		// Stride and slice height start as the video size and are replaced if the codec's output
		// format reports them.
		mStride = mWidth;
		mSliceHeight = mHeight;

		// Taking the only permit makes the first getBuffer wait for a decoded frame. If
		// setDataSource failed above, this is skipped and mIsInit stays false.
		mSemAvail.acquireUninterruptibly();
		mIsInit = true;
	}

	public void abort() {
		// getBuffer then releaseBuffer waits for the frame in flight and hands back the decode
		// permit, so a decoder thread blocked on mSemDecode can run again and see the flag.
		mAbort = true;
		getBuffer();
		releaseBuffer();
	}

	public int getVideoWidth() {
		return mWidth;
	}

	public int getVideoHeight() {
		return mHeight;
	}

	public int getBufferWidth() {
		return mBufferWidth;
	}

	public int getBufferHeight() {
		return mBufferHeight;
	}

	public ByteBuffer getBuffer() {
		// Before init or after run has finished this returns at once without waiting, and the
		// buffer is still null if no output format was handled.
		if(!mIsInit) {
			return mDecodedBuffer2;
		}
		// Each call consumes one ready frame; the caller must follow it with releaseBuffer, or run
		// stays blocked before writing the next frame.
		mSemAvail.acquireUninterruptibly();
		ByteBuffer retBuffer;

		switch(mColorFormat) {
		case QOMX_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka:
			prvYuv420PSP64x32T2m8kaToNV21(mDecodedBuffer2, mDecodedBuffer, mStride, mSliceHeight);
			retBuffer = mDecodedBuffer2;
			break;
		case QOMX_COLOR_FormatYUV420PackedSemiPlanarInterlace:
			retBuffer = mDecodedBuffer;
			break;
		default:
			if (mRemoveWidthSize > 0) {
				// Compacts rows in place to the cropped width, using the video height: a crop
				// width of 642 gives mRemoveWidthSize 2 and rows of 640 bytes.
				prvRemovePaddingNV21(mDecodedBuffer, mBufferWidth + mRemoveWidthSize, mHeight, mRemoveWidthSize);
			}
			retBuffer = mDecodedBuffer;
			break;
		}
		return retBuffer;
	}


	// NV21 기준 : Y + UV
	private void prvRemovePaddingNV21(ByteBuffer buffer, int widthWithPad, int height, int removeSize) {
		// Copies each row to its packed position through a temporary array; the destination offset
		// row*copyWidth never passes the source offset row*widthWithPad, so the in-place copy
		// never overwrites a row before it is read.
		int srcLinePos = 0;
		int dstLinePos = 0;
		int copyWidth = widthWithPad - removeSize;
		byte[] copyBuffer = new byte[copyWidth];

		// Y
		for(int line = 0; line < height; ++line) {

			buffer.position(srcLinePos);
			buffer.get(copyBuffer, 0, copyWidth);
			buffer.position(dstLinePos);
			buffer.put(copyBuffer, 0, copyWidth);
			srcLinePos += widthWithPad;
			dstLinePos += copyWidth;
		}

		// UV
		for(int line = 0; line < height / 2; ++line) {
			buffer.position(srcLinePos);
			buffer.get(copyBuffer, 0, copyWidth);
			buffer.position(dstLinePos);
			buffer.put(copyBuffer, 0, copyWidth);
			srcLinePos += widthWithPad;
			dstLinePos += copyWidth;
		}

		buffer.position(0);
		// The limit marks the end of the packed frame: for 640x480 it is 640*480*3/2 = 460800
		// bytes.
		buffer.limit(copyWidth * height * 3 / 2);

	}

	// Index of the 64x32 tile at (x, y) in the tiled memory layout
	private int prvNv12TileGetTiledMemBlockNum(int x, int y, int numberOfBlocksX, int numberOfBlocksY) {
		// Tile rows are paired: with 4 tiles across and an even number of tile rows, row 0 maps to
		// tiles 0,1,6,7 and row 1 to tiles 2,3,4,5. When the tile row count is odd, the unpaired
		// last row is stored in plain order, y * numberOfBlocksX + x.
		int tileNum;
		if((y & 1) == 0) {
			tileNum = y * numberOfBlocksX;
			if( ((numberOfBlocksY & 1) != 0) && (y == numberOfBlocksY - 1) ) {
				tileNum += x;
			} else {
				tileNum += x + ((x + 2) & ~3);
			}
		} else {
			tileNum = (y & ~1) * numberOfBlocksX + 2;
			tileNum += x + (x & ~3);
		}
		return tileNum;
	}

	private void prvYuv420PSP64x32T2m8kaToNV21(ByteBuffer dstBuffer, ByteBuffer srcBuffer, int width, int height) {
		// Tiles needed to cover the width, rounded up: a stride of 640 gives 639/64+1 = 10.
		int actualWidth = (width - 1) / NV12TILE_BLOCK_WIDTH + 1;

		// 2-pixel block 단위로 width가 묶여있기 때문에, 홀수일 경우 +1
		int numberOfBlocksX = actualWidth + (actualWidth & 1);
		// For 480 rows this gives 15 luma tile rows and (240-1)/32+1 = 8 chroma tile rows.
		int numberOfBlocksY = (height - 1) / NV12TILE_BLOCK_HEIGHT + 1;
		int numberOfBlocksUV = (height / 2 - 1) / NV12TILE_BLOCK_HEIGHT + 1;

		int sizeOfLine32 = numberOfBlocksX * NV12TILE_BLOCK_SIZE;
		int blocksSizeY = sizeOfLine32 * numberOfBlocksY;	// total size of Y

		int srcPosBaseUV = blocksSizeY;
		// In the source, the chroma plane starts at the next multiple of 8192 bytes (four tiles):
		// 10 tiles across by 15 rows is 307200 bytes, 4096 past a multiple, so chroma begins at
		// 311296.
		if(blocksSizeY % NV12TILE_BLOCK_GROUP_SIZE != 0) {
			srcPosBaseUV = blocksSizeY
							+ (NV12TILE_BLOCK_GROUP_SIZE
								- blocksSizeY % NV12TILE_BLOCK_GROUP_SIZE);
		}

		// In the destination, the chroma follows the luma area directly, with no rounding.
		int dstPosBaseUV = blocksSizeY;

		srcBuffer.position(0);
		dstBuffer.position(0);


		// Y
		int destinationLineY = 0;
		int srcPos;
		int dstPos;

		for(int yIdx = 0; yIdx < numberOfBlocksY; ++yIdx) {
			int destinationOffsetY = destinationLineY;
			for(int xIdx = 0; xIdx < numberOfBlocksX; ++xIdx) {
				srcPos = prvNv12TileGetTiledMemBlockNum(xIdx, yIdx, numberOfBlocksX, numberOfBlocksY) * NV12TILE_BLOCK_SIZE;
				dstPos = destinationOffsetY;
				srcBuffer.position(srcPos);
				// Each 2048-byte tile is read as 32 consecutive 64-byte lines and written to 32
				// destination lines spaced width bytes apart.
				for (int line = 0; line < NV12TILE_BLOCK_HEIGHT; ++line) {
					srcBuffer.get(readBuf);
					dstBuffer.position(dstPos);
					dstBuffer.put(readBuf);
					dstPos += width;
				}
				destinationOffsetY += NV12TILE_BLOCK_WIDTH;
			}
			destinationLineY += sizeOfLine32;
		}

		// UV
		int destinationLineUV = dstPosBaseUV;
		for(int yIdx = 0; yIdx < numberOfBlocksUV; ++yIdx) {
			int destinationOffsetUV = destinationLineUV;
			for(int xIdx = 0; xIdx < numberOfBlocksX; ++xIdx) {
				srcPos = srcPosBaseUV + prvNv12TileGetTiledMemBlockNum(xIdx, yIdx, numberOfBlocksX, numberOfBlocksUV) * NV12TILE_BLOCK_SIZE;
				dstPos = destinationOffsetUV;

				srcBuffer.position(srcPos);
				for (int line = 0; line < NV12TILE_BLOCK_HEIGHT; ++line) {
					srcBuffer.get(readBuf);
					dstBuffer.position(dstPos);
					dstBuffer.put(readBuf);
					dstPos += width;
				}
				destinationOffsetUV += NV12TILE_BLOCK_WIDTH;
			}
			destinationLineUV += sizeOfLine32;
		}

		dstBuffer.position(0);
	}

	/**
	 * One 64-byte tile line, reused by both loops of the tile conversion so no array is allocated
	 * per line.
	 */
	byte[] readBuf = new byte[NV12TILE_BLOCK_WIDTH];

	public void releaseBuffer() {
		mSemDecode.release();
	}

	@Override
	public void run() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		boolean sawInputEOS = false;
		boolean sawOutputEOS = false;
		int noOutputCounter = 0;

		mAbort = false;

		int numVideoTrack = -1;
		String mime = null;

		int trackCount = mExtractor.getTrackCount();
		MediaFormat format = null;

		// Picks the first track whose MIME type starts with video/; mime is reset for every other
		// track, so it is non-null after the loop only if a video track was found.
		for (int i = 0; i < trackCount; i++) {
			format = mExtractor.getTrackFormat(i);
			if (format.containsKey(MediaFormat.KEY_MIME)) {
				mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {
					numVideoTrack = i;
					break;
				}
				format = null;
				mime = null;
			}
		}

		// Without a video track run ends at once, and releasing mSemAvail wakes any getBuffer
		// waiting for the first frame.
		if(numVideoTrack >= trackCount || mime == null || format == null) {
			// Video track 찾지 못함
			mIsInit = false;
			mExtractor.release();
			mSemAvail.release();	// 예외 처리 해야 한다.
			return;
		}

		Log.i(TAG,format.toString());

		MediaCodec decoder;
		try {
			decoder = MediaCodec.createDecoderByType(mime);
		} catch (IOException e) {
			// run cannot declare IOException, so sneakyThrow rethrows it unchecked; the throw
			// keyword only tells the compiler this branch ends.
			throw sneakyThrow(e);
		}

		decoder.configure(format, null, null, 0);
		decoder.start();

		ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
		ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();

		mExtractor.selectTrack(numVideoTrack);
		// The loop ends on abort, on output end of stream, or after 50 passes in a row with no
		// non-empty output frame; each pass waits up to 5 ms for an input buffer and 5 ms for
		// output.
		while (!mAbort && !sawOutputEOS && noOutputCounter < 50) {

			noOutputCounter++;
			if (!sawInputEOS) {
				int inputBufIndex = decoder.dequeueInputBuffer(5000);
				if (inputBufIndex >= 0) {
					ByteBuffer dstBuf = decoderInputBuffers[inputBufIndex];

					int sampleSize = mExtractor.readSampleData(dstBuf, 0);

					long presentationTimeUs = 0;

					// A negative size means no samples remain; an empty buffer is queued with the
					// end-of-stream flag so the codec can drain its remaining frames.
					if (sampleSize < 0) {
						Log.d(TAG, "saw input EOS.");
						sawInputEOS = true;
						sampleSize = 0;
					} else {
						presentationTimeUs = mExtractor.getSampleTime();
					}

					decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
					if (!sawInputEOS)
						mExtractor.advance();

				}
			} // !sawInputEOS

			int res = decoder.dequeueOutputBuffer(info, 5000);
			if (res >= 0) {
				if (info.size > 0)  noOutputCounter = 0;
				int outputBufIndex = res;
				ByteBuffer buf = decoderOutputBuffers[outputBufIndex];

				// Waits until the consumer has released the previous frame, so mDecodedBuffer is
				// not overwritten while getBuffer's caller is using it.
				mSemDecode.acquireUninterruptibly();

				buf.position(0);
				// clear restores the full limit, which prvRemovePaddingNV21 may have lowered;
				// without it put could throw BufferOverflowException for a frame longer than that
				// limit.
				mDecodedBuffer.clear();
				mDecodedBuffer.put(buf);
				mDecodedBuffer.position(0);

				buf.clear();
				decoder.releaseOutputBuffer(outputBufIndex, false);
				// Publishes the frame to getBuffer only after the codec's buffer has been
				// returned.
				mSemAvail.release();


				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					Log.d(TAG, "saw output EOS.");
					sawOutputEOS = true;
				}
			} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				decoderOutputBuffers = decoder.getOutputBuffers();
				Log.d(TAG, "output buffers have changed.");
			} else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat oformat = decoder.getOutputFormat();
				Log.d(TAG, "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED >>> \n" + oformat.toString());
				if (oformat.containsKey(KEY_STRIDE)) {
					mStride  = oformat.getInteger(KEY_STRIDE);
				}
				if (oformat.containsKey(KEY_SLICE_HEIGHT)) {
					mSliceHeight  = oformat.getInteger(KEY_SLICE_HEIGHT);
				}
				int bufferHeightScale = 3;
				// The default frame size is the stride by 1.5 times the slice height: a slice
				// height of 480 gives 720 rows of luma and chroma.
				mBufferWidth = mStride;
				mBufferHeight = (mSliceHeight * bufferHeightScale) / 2;
				mRemoveWidthSize = 0;

				if (!oformat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
					// Sized to the limit of the codec's first output buffer, in direct
					// native-order memory.
					mDecodedBuffer = ByteBuffer.allocateDirect(decoder.getOutputBuffers()[0].limit()).order(ByteOrder.nativeOrder());
					mDecodedBuffer2 = mDecodedBuffer;
				} else {
					mColorFormat = oformat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
					Log.d(TAG,"ColorFormat >> " + mColorFormat);
					switch(mColorFormat) {
					case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
						int cropLeft = 0;
						int cropRight = mStride - 1;
						int cropTop = 0;
						int cropBottom = mSliceHeight - 1;
						if (oformat.containsKey(KEY_CROP_LEFT)) {
							cropLeft = oformat.getInteger(KEY_CROP_LEFT);
						}
						if (oformat.containsKey(KEY_CROP_RIGHT)) {
							cropRight = oformat.getInteger(KEY_CROP_RIGHT);
						}
						if (oformat.containsKey(KEY_CROP_TOP)) {
							cropTop = oformat.getInteger(KEY_CROP_TOP);
						}
						if (oformat.containsKey(KEY_CROP_BOTTOM)) {
							cropBottom = oformat.getInteger(KEY_CROP_BOTTOM);
						}
						// Crop bounds are inclusive: left 0 and right 641 give a width of 642,
						// from which 642 & 3 = 2 bytes are removed per row, leaving 640.
						mBufferWidth = ((cropRight - cropLeft) + 1);
						mBufferHeight = (((cropBottom - cropTop) + 1) * bufferHeightScale) / 2;
						mRemoveWidthSize = mBufferWidth & 3;
						mBufferWidth -= mRemoveWidthSize;
						mDecodedBuffer = ByteBuffer.allocateDirect(decoder.getOutputBuffers()[0].limit()).order(ByteOrder.nativeOrder());
						mDecodedBuffer2 = mDecodedBuffer;
						break;
					case QOMX_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka:
						Log.e(TAG,"Not Supported Color-format. [" + mColorFormat + "] - YVU420PackedSemiPlanar64x32Tile2m8ka");
						// The tiled format needs a separate destination because getBuffer converts
						// from mDecodedBuffer into mDecodedBuffer2; every other case shares one
						// buffer.
						mDecodedBuffer = ByteBuffer.allocateDirect(decoder.getOutputBuffers()[0].limit()).order(ByteOrder.nativeOrder());
						mDecodedBuffer2 = ByteBuffer.allocateDirect(decoder.getOutputBuffers()[0].limit()).order(ByteOrder.nativeOrder());
						break;
					case QOMX_COLOR_FormatYUV420PackedSemiPlanarInterlace:
						Log.e(TAG,"Not Supported Color-format. [" + mColorFormat + "] - YUV420SemiPlanarInterl\u200bace");
						mDecodedBuffer = ByteBuffer.allocateDirect(decoder.getOutputBuffers()[0].limit()).order(ByteOrder.nativeOrder());
						mDecodedBuffer2 = mDecodedBuffer;
						break;
					default:
						Log.e(TAG,"Not Supported Color-format. [" + mColorFormat + "]");
						mDecodedBuffer = ByteBuffer.allocateDirect(decoder.getOutputBuffers()[0].limit()).order(ByteOrder.nativeOrder());
						mDecodedBuffer2 = mDecodedBuffer;
						break;
					}
				}

				Log.d(TAG, "output format has changed to " + oformat);
			} else {
				Log.d(TAG, "dequeueOutputBuffer returned " + res);
			}
		}

		decoder.stop();
		decoder.release();
		mExtractor.release();

		// After this getBuffer returns without blocking, and the release wakes a consumer already
		// waiting for a frame.
		mIsInit = false;
		mSemAvail.release();
	}

	// Rethrows a checked exception without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, so the original checked exception is thrown
		// unchanged.
		throw (T) thrown;
	}
}
