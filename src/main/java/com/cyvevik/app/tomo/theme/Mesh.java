/*
 * Represents one textured quad on screen, filled with a photo, a video or rendered text, and drawn
 * with OpenGL ES 2.0 as a six-vertex triangle fan. The constructors fix the geometry and base
 * position. setType, the key-frame setters and the filter setters configure content, and
 * prepareTexture, with prepareBitmap optionally run first for photos, loads the texture and
 * computes texture coordinates on the GL thread. Each draw overload samples the key frames at a
 * position to build the model matrix, pan and scale the texture, and set blend and filter
 * uniforms. A sibling mesh receives the same key frames and the same prepare and rebuild calls.
 * The parcel form holds configuration only, so after unparceling, rebuild and then prepareTexture
 * must run before any draw.
 */
package com.cyvevik.app.tomo.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Surface;

import com.cyvevik.app.tomo.output.VideoDecoder;
import com.cyvevik.app.tomo.render.SPBasic;
import com.cyvevik.app.tomo.render.SPDecodedVideo;
import com.cyvevik.app.tomo.render.SPVideoMP;
import com.cyvevik.app.tomo.render.RenderConstants;
import com.cyvevik.app.tomo.render.ShaderProgram;
import com.cyvevik.app.tomo.render.TextureHelper;
import com.cyvevik.app.tomo.render.VertexArray;
import com.cyvevik.app.tomo.theme.KeyFrameBuilder.Columns;
import com.cyvevik.app.util.BitmapUtil;
import com.cyvevik.app.util.G2DUConstants;
import com.cyvevik.app.util.Graphic2DUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Receives new-frame callbacks from the SurfaceTexture used for video preview, and can be written
 * to and restored from a Parcel.
 */
public class Mesh implements OnFrameAvailableListener, Parcelable
{
	private final static String LOGTAG = "Mesh";
	
	public enum MeshType { PHOTO, VIDEO, TEXT };
	/**
	 * The photo and video subtypes reuse the values 0 and 1, so the meaning of mContentSubType
	 * depends on mContentType.
	 */
	public final static int SUBTYPE_PHOTO_FROM_PATH = 0;
	public final static int SUBTYPE_PHOTO_FROM_RESOURCE = 1;
	
	public final static int SUBTYPE_VIDEO_PREVIEW = 0;
	public final static int SUBTYPE_VIDEO_RECORDING = 1;
	
	/**
	 * Restores a mesh through the Parcel constructor, which reads fields in the order
	 * writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<Mesh> CREATOR = new Parcelable.Creator<Mesh>() {  
        public Mesh createFromParcel(Parcel source) {  
            return new Mesh(source);  
        }  
        public Mesh[] newArray(int size) {  
            return new Mesh[size];  
        }  
    };  	

	/**
	 * Holds 12 floats, six (x, y) pairs: the centre, then four corners, then the first corner
	 * again to close the fan.
	 */
	private float [] 	mVertexData;
	/**
	 * Uses the same six-pair layout as mVertexData. prvGenTextureCoord overwrites these defaults,
	 * and prvBindCoordData reads the result.
	 */
	private float [] 	mTextureCoordData = {0.5f, 0.5f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
	private VertexArray	mVertexArray;
	private VertexArray	mTextureCoordArray = null;
	/**
	 * Holds only the translation to the base position. prvGetModelMatrix clones it for every draw
	 * so the key-frame transforms never build up.
	 */
	private float []	mModelBaseMatrix = new float[16];
	private float []	mMVPMatrix = new float[16];
	private int 		mTextureId;
	
	private float		mBaseTX, mBaseTY;
	/**
	 * Set by prvGenTextureCoord to the scaled min_u and min_v, which is the unused texture margin
	 * on each side of the crop. prvBindCoordData multiplies it by the key-frame translation to pan
	 * within that margin.
	 */
	private float		mMaxTX, mMaxTY;
	private int			mForgroundColor = 0xFF000000;
	
	private static final int POSITION_COMPONENT_COUNT = 2;
	private static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;
	private static final int POSITION_COUNT = 6;
	private static final int VERTEX_DATA_STRIDE = POSITION_COMPONENT_COUNT * RenderConstants.BYTES_PER_FLOAT;
	private static final int TEXTURE_COORD_DATA_STRIDE = TEXTURE_COORDINATES_COMPONENT_COUNT * RenderConstants.BYTES_PER_FLOAT;
	/**
	 * Both key-frame tables are flat arrays of rows × Columns.NUM_OF_COLUMNS floats, read through
	 * Graphic2DUtil.g2duFrameGet.
	 */
	private float[] mModelKeyFrames;
	private float[] mTextureKeyFrames;
	private int		mModelKeyFrameRows = 3;
	private int		mTextureKeyFrameRows = 3;
	/**
	 * Scratch row shared by model and texture sampling. Each draw fills it with the model frame
	 * first and then overwrites it with the texture frame, which the later uniform calls read.
	 */
	private float []mFrame = new float[Columns.NUM_OF_COLUMNS];
	/**
	 * Width divided by height of the quad. It drives crop size and texture-coordinate fitting.
	 */
	private float 	mMeshAR;
	
	public enum		FilterType {NONE, ELEGY, ORANGE, LOMO1, LOMO2, OLD1, OLD2, PAINTING1, PAINTING2, RED, BLUE, BNW};
	private	FilterType	mFilterType = FilterType.NONE;
	private boolean	mUseVignetteFilter = false;
	
	private int	 	mVideoWidth;
	private int	 	mVideoHeight;
	private String	mTextureData;
	private MediaPlayer		mMediaPlayer;
	VideoDecoder		mVideoFrameGetter;
	private MeshType	mContentType;
	private float		mTextureAR;
	private SurfaceTexture mSurface;
	/**
	 * Guarded by this object's monitor. onFrameAvailable sets it, and draw(SPVideoMP) clears it
	 * after latching the frame.
	 */
	private boolean		updateSurface = false;
	/**
	 * Filled ahead of time by prepareBitmap. prepareTexture then uploads it, recycles it and sets
	 * it to null.
	 */
	Bitmap	textureBitmap;
	private long		mContentId = 0;
	private int			mContentSubType = SUBTYPE_PHOTO_FROM_PATH;		
	private Mesh		mSibiling = null;
	private boolean		mBlurEnable = false;
	private boolean		mCropEnable = false;
	
	/**
	 * Logs a count mismatch but still keeps any array length. The caller must supply the fan
	 * layout described at mVertexData.
	 */
	public Mesh (float []	vertex,	float mesh_ar, float pos_x, float pos_y)
	{
		if (vertex.length != POSITION_COMPONENT_COUNT * POSITION_COUNT)
		{
			Log.e(LOGTAG, "Vertex Count error.");
		}
		mBaseTX = pos_x;
		mBaseTY = pos_y;
		mVertexData =  vertex;
		mVertexArray = new VertexArray(mVertexData);
		mMeshAR = mesh_ar;
		Matrix.setIdentityM(mModelBaseMatrix,  0);
		Matrix.translateM(mModelBaseMatrix,  0,  mBaseTX, mBaseTY, 0.0f);		
	}
	
	/**
	 * Builds a rectangle centred on the origin from half sizes. For example, hw 1 and hh 0.5 give
	 * corners at (±1, ±0.5) and mMeshAR 2.
	 */
	public Mesh (float mesh_hw, float mesh_hh, float x_pos, float y_pos)
	{
		mBaseTX = x_pos;
		mBaseTY = y_pos;

		mVertexData =
		new float [POSITION_COMPONENT_COUNT * POSITION_COUNT];
		
		mVertexData[0] = 0.0f;		mVertexData[1] = 0.0f;
		mVertexData[2] = -mesh_hw;	mVertexData[3] = -mesh_hh;
		mVertexData[4] = mesh_hw;	mVertexData[5] = -mesh_hh;
		mVertexData[6] = mesh_hw;	mVertexData[7] = mesh_hh;
		mVertexData[8] = -mesh_hw;	mVertexData[9] = mesh_hh;
		mVertexData[10] = -mesh_hw;	mVertexData[11] = -mesh_hh;
				
		mVertexArray = new VertexArray(mVertexData);
		mMeshAR = mesh_hw / mesh_hh;
		Matrix.setIdentityM(mModelBaseMatrix, 0);
		Matrix.translateM(mModelBaseMatrix, 0, mBaseTX, mBaseTY, 0.0f);		
	}	
	
	/**
	 * Leaves mVertexArray and mModelBaseMatrix unset, so rebuild must run before drawing.
	 */
	public Mesh (Parcel source)
	{
		readFromParcel(source);
	}
	
	/**
	 * Passes the same array reference down the sibling chain, so every linked mesh animates from
	 * one table.
	 */
	public void	setModelKeyFrames(float[] KeyFrames, int rows)
	{
		mModelKeyFrames = KeyFrames;
		mModelKeyFrameRows = rows;
		if (mSibiling != null)
			mSibiling.setModelKeyFrames(KeyFrames, rows);
	}

	public void	setTextureKeyFrames(float[] KeyFrames, int rows)
	{
		mTextureKeyFrames = KeyFrames;
		mTextureKeyFrameRows = rows;
		if (mSibiling != null)
			mSibiling.setTextureKeyFrames(KeyFrames, rows);
	}
	
	public void setFilterType(FilterType filterType, boolean useVignette)
	{
		mFilterType = filterType;
		mUseVignetteFilter = useVignette;
	}
	
	public void setForgroundColor(int color)
	{
		mForgroundColor = color;
	}
	
	/**
	 * data is a file path, a resource id written as a decimal string, or the text to render,
	 * depending on contentType and subType.
	 */
	public void	setType(MeshType contentType, int subType, String data, long cid)
	{
		mContentType = contentType;
		mContentSubType = subType;
		mTextureData = data;
		mContentId = cid;
	}
	
	public void enableBlur(boolean en)
	{
		mBlurEnable = en;
	}

	public void enableCrop(boolean en)
	{
		mCropEnable = en;
	}
	
	public long getContentId()
	{
		return mContentId;
	}
	
	public MeshType	getContentType()
	{
		return mContentType;
	}
	
	public int getContentSubType()
	{
		return mContentSubType;
	}
	
	public String getSourceData()
	{
		return mTextureData;
	}
	
	public void setSibiling(Mesh sibiling)
	{
		mSibiling = sibiling;
	}
	
	public Mesh getSibiling()
	{
		return mSibiling;
	}
	
	/**
	 * Matches when the content type is the same and the source string is equal by value.
	 */
	public boolean compare(MeshType contentType, String src)
	{
		return ((contentType == mContentType) && (mTextureData.equals(src)));
	}
	
	/**
	 * Decodes a photo into textureBitmap, capped at 512 pixels, without making GL calls itself.
	 * prepareTexture later uploads the result. Types other than PHOTO are ignored.
	 */
	public void prepareBitmap(Context context)
	{
		final int MAX_TEXTURE_SIZE=512;
		final int MAX_BLUR_RADIUS = 25;

		// Returns before reaching the sibling, so a sibling is only prepared when this mesh still
		// needs its own bitmap.
		if ((textureBitmap != null) && (textureBitmap.isRecycled() == false))
			return;
		
		if (mContentType != MeshType.PHOTO)
			return;
		
		if (mSibiling != null)
			mSibiling.prepareBitmap(context);
		
		if (mContentSubType == Mesh.SUBTYPE_PHOTO_FROM_PATH)
		{
			// For a crop, the target is 512 × mMeshAR by 512, for example 768 × 512 when mMeshAR
			// is 1.5. Both this branch and blur-only set mTextureAR to mMeshAR, so
			// prvGenTextureCoord then maps the whole image from 0 to 1 without further cropping.
			if ((mCropEnable == true) || (mBlurEnable == true))
			{
				Bitmap bmp;
				if (mCropEnable == true)
					bmp = BitmapUtil.getCropedBitmap(mTextureData, (int)(MAX_TEXTURE_SIZE * mMeshAR), MAX_TEXTURE_SIZE);
				else
					bmp = BitmapUtil.decodeImageFile(mTextureData, MAX_TEXTURE_SIZE);

				if (mBlurEnable == true)
					textureBitmap = BitmapUtil.fastBlur(context, bmp, MAX_BLUR_RADIUS);
				else
					textureBitmap = bmp;

				mTextureAR = mMeshAR;
			}
			else
			{
				textureBitmap = BitmapUtil.decodeImageFile(mTextureData, MAX_TEXTURE_SIZE);
				mTextureAR = BitmapUtil.getBitmapAR(mTextureData, true);
			}
		}
		else
		{
			// Decodes in two passes. The first reads only the bounds to get the aspect ratio and
			// pick inSampleSize, and the second decodes the reduced bitmap.
			float [] ar = new float[1];
			int resourceId = Integer.valueOf(mTextureData);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), resourceId, options);
			if (ar != null)
				ar[0] = (float)options.outWidth/(float)options.outHeight;

			// Calculate inSampleSize
			options.inSampleSize = BitmapUtil.calculateInSampleSize(options, MAX_TEXTURE_SIZE, MAX_TEXTURE_SIZE);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
		
			textureBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
			mTextureAR = ar[0];
		}
	}
	
	/**
	 * Issues GL calls directly or through TextureHelper, so it needs a current GL context. It sets
	 * mTextureId and mTextureAR, then rebuilds the texture coordinates for every content type.
	 */
	public void prepareTexture(Context context)
	{
		int orientation=0;
		float zoom = 1.0f;
		// A local copy, because rotated video swaps it below without changing mMeshAR.
		float mesh_ar = mMeshAR;
		final int MAX_TEXTURE_SIZE=512;
		final int MAX_BLUR_RADIUS = 25;
		
		if (mSibiling != null)
			mSibiling.prepareTexture(context);
		
		switch (mContentType)
		{
		case PHOTO:
			// Decodes now if prepareBitmap left nothing usable. Otherwise it uploads the prepared
			// bitmap and keeps the mTextureAR that prepareBitmap already set.
			if ((textureBitmap == null) || (textureBitmap.isRecycled() == true))
			{
				if (mContentSubType == Mesh.SUBTYPE_PHOTO_FROM_PATH)
				{
					if ((mCropEnable == true) || (mBlurEnable == true))
					{
						Bitmap bmp;
						if (mCropEnable == true)
							bmp = BitmapUtil.getCropedBitmap(mTextureData, (int)(MAX_TEXTURE_SIZE * mesh_ar), MAX_TEXTURE_SIZE);
						else
							bmp = BitmapUtil.decodeImageFile(mTextureData, MAX_TEXTURE_SIZE);

						if (mBlurEnable == true)
							bmp = BitmapUtil.fastBlur(context, bmp, MAX_BLUR_RADIUS);
						
						mTextureId = TextureHelper.loadTexture(context, bmp);
						mTextureAR = mesh_ar;
						// Recycles the temporary bitmap once the texture holds its pixels.
						bmp.recycle();
					}
					else
					{
						mTextureId = TextureHelper.loadTexture(context, mTextureData);
						mTextureAR = BitmapUtil.getBitmapAR(mTextureData, true);
					}
				}
				else
				{
					float [] ar = new float[1];
					int resourceId = Integer.valueOf(mTextureData);
					mTextureId = TextureHelper.loadTexture(context, resourceId, ar);
					mTextureAR = ar[0];
				}
			}
			else
			{
				mTextureId = TextureHelper.loadTexture(context, textureBitmap);
				textureBitmap.recycle();
				textureBitmap = null;
			}
			break;
		case VIDEO:
			MediaMetadataRetriever mdr = new MediaMetadataRetriever();
			mdr.setDataSource(mTextureData);
			String width = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			// Treats missing width or height metadata as 0.
			mVideoWidth = width == null ? 0 : Integer.valueOf(width);
			mVideoHeight = height == null ? 0 : Integer.valueOf(height);
			try {
				orientation = Integer.valueOf(mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
				// A frame stored at 90 or 270 degrees is sideways, so the crop uses the inverted
				// mesh ratio. For example, a 16/9 mesh uses 9/16 against the unrotated frame.
				if ((orientation == 90) || (orientation == 270))
				{
					mesh_ar = 1.0f / mMeshAR;					
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			try
			{
				mdr.release();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			mTextureId = prvPrepareVideoTexture(context);
			mTextureAR = (float)mVideoWidth / (float)mVideoHeight;
			if (mVideoFrameGetter != null)
			{
				mVideoFrameGetter.getBuffer();
				mVideoFrameGetter.releaseBuffer();

				// Compares the video size with the decoder buffer's width and two thirds of its
				// height, and uses the smaller ratio as zoom so the coordinates cover only the
				// video's part of the buffer. For example, 1280×720 in a 1536×1152 buffer gives
				// 0.833 and 0.9375, so zoom is 0.833.
				float scale_w = (float) mVideoWidth / (float) mVideoFrameGetter.getBufferWidth();
				float scale_h = (float) mVideoHeight / (float) (mVideoFrameGetter.getBufferHeight() * 2 / 3);
				zoom =  (scale_w<scale_h) ? scale_w : scale_h;
			}
			break;
		case TEXT:
			mTextureId = TextureHelper.createStringTexture(context, mTextureData, mForgroundColor, mMeshAR);
			mTextureAR = mMeshAR;
			break;
		}
		// mTextureCoordArray is created only here, so draw cannot run before prepareTexture.
		prvGenTextureCoord(mTextureAR, mesh_ar, orientation, zoom);
		mTextureCoordArray = new VertexArray(mTextureCoordData);
	}
	
	/**
	 * Preview plays the file through MediaPlayer into an external OES texture via a
	 * SurfaceTexture. Recording starts a VideoDecoder and returns a plain 2D texture whose pixels
	 * draw(SPDecodedVideo) supplies on each frame.
	 */
	private int prvPrepareVideoTexture(Context context)
	{
		int	textureId = 0;
		switch (mContentSubType)
		{
		case Mesh.SUBTYPE_VIDEO_PREVIEW:
			textureId = TextureHelper.loadExternalTexture(context, mTextureData);
			// Releases the previous SurfaceTexture when prepareTexture runs again, so only one is
			// tied to this mesh.
			if (mSurface != null)
				mSurface.release();
			mSurface = new SurfaceTexture(textureId);
			mSurface.setOnFrameAvailableListener(this);

			Uri uri = Uri.parse("file://" + mTextureData);
			mMediaPlayer = MediaPlayer.create(context, uri);
			// Mutes playback. Only the picture is used.
			mMediaPlayer.setVolume(0, 0);

			Surface surface = new Surface(mSurface);
			mMediaPlayer.setSurface(surface);
			surface.release();

			synchronized(this)
			{
				// Clears any pending-frame flag so draw does not call updateTexImage before the
				// new surface has produced a frame.
				updateSurface = false;
			}
			break;
			
		case Mesh.SUBTYPE_VIDEO_RECORDING:
			mVideoFrameGetter = new VideoDecoder(context, mTextureData);
			mVideoFrameGetter.start();
			int[] textures = new int[1];
			GLES20.glGenTextures ( 1, textures, 0 );
			GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, textures[0] );
			// Sets only the filtering here. No storage is allocated until the first glTexImage2D
			// in draw.
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, 0 );
			textureId = textures[0];
			break;		
		}
		return textureId;
	}
	
	/**
	 * May be called off the GL thread, so it only raises a flag. updateTexImage runs later in
	 * draw(SPVideoMP), on the GL thread.
	 */
	@Override
	public synchronized void onFrameAvailable(SurfaceTexture surface)
	{
		updateSurface = true;
	}

	private float [] prvGetModelMatrix(int meshPos)
	{
		// Linearly interpolates the model key frames at meshPos. If lookup fails, it falls back to
		// KeyFrameBuilder's default frame.
		if (Graphic2DUtil.g2duFrameGet(mFrame, mModelKeyFrames, Columns.NUM_OF_COLUMNS, mModelKeyFrameRows, Columns.POSITION, meshPos, G2DUConstants.G2DU_INTERPOLATION_LINEAR) != G2DUConstants.G2DU_OK)
			KeyFrameBuilder.fillDefaultFrameValue(mFrame);
		
		float [] modelMatrix = mModelBaseMatrix.clone();

		// Because the calls post-multiply, vertices are scaled first, then rotated, then
		// translated by the key frame, and finally moved by the base translation.
		Matrix.translateM(modelMatrix, 0, mFrame[Columns.TRANSLATE_X], mFrame[Columns.TRANSLATE_Y], mFrame[Columns.TRANSLATE_Z]);
		Matrix.rotateM(modelMatrix, 0, mFrame[Columns.ROTATE_ANGLE], mFrame[Columns.ROTATE_AXIS_X], mFrame[Columns.ROTATE_AXIS_Y], mFrame[Columns.ROTATE_AXIS_Z]);
		Matrix.scaleM(modelMatrix, 0, mFrame[Columns.SCALE_X], mFrame[Columns.SCALE_Y], mFrame[Columns.SCALE_Z]);
		
		return modelMatrix;
	}
	
	/**
	 * Builds a fresh coordinate array each call, leaving mTextureCoordData untouched. deltaU and
	 * deltaV pan by fractions of the margin, and ratioU and ratioV scale around the centre. For
	 * example, with the centre at 0.5, corners at 0.25 and 0.75, mMaxTX 0.25 and deltaU 1, u0 is
	 * 0.75 and the corners move to 0.5 and 1.0, the right edge. deltaU −1 gives 0 to 0.5 instead.
	 */
	private void prvBindCoordData(ShaderProgram textureProgram, float deltaU, float deltaV, float ratioU, float ratioV)
	{
        mVertexArray.setVertexAttribPointer(0, 
        		textureProgram.getPositionAttributeLocation(), POSITION_COMPONENT_COUNT, VERTEX_DATA_STRIDE);

        int len = mTextureCoordData.length;
        float[] texture_coordinates = new float[len];
        
        // Shift and scale the coordinates around the center, tracking their min/max bounds for the shader.
        float uc = mTextureCoordData[0];
        // The centre is entry 0 of the fan, so it is the pivot for both the pan and the scale.
        float vc = mTextureCoordData[1];
        float u0 = uc + (mMaxTX * deltaU);
        float v0 = vc + (mMaxTY * deltaV);
        float min_u = u0 + (mTextureCoordData[0] - uc)*ratioU;
        float max_u = min_u;
        float min_v = v0 + (mTextureCoordData[1] - vc)*ratioV;
        float max_v = min_v;
        texture_coordinates[0] = min_u;
        texture_coordinates[1] = min_v;
        // Tracks the bounds over all six points, which the program receives through
        // setTextureCoordUniforms.
        for (int i=2; i<len; i+=2)
        {
        	texture_coordinates[i] = u0 + (mTextureCoordData[i] - uc)*ratioU;
        	if (texture_coordinates[i] < min_u)
        		min_u = texture_coordinates[i];
        	if (texture_coordinates[i] > max_u)
        		max_u = texture_coordinates[i];

        	int v_pos = i+1;
        	
        	texture_coordinates[v_pos] = v0 + (mTextureCoordData[v_pos] - vc)*ratioV;
        	if (texture_coordinates[v_pos] < min_v)
        		min_v = texture_coordinates[v_pos];
        	if (texture_coordinates[v_pos] > max_v)
        		max_v = texture_coordinates[v_pos];
        }
        
        textureProgram.setTextureCoordUniforms(min_u, max_u, max_v, min_v);

        mTextureCoordArray.updateData(texture_coordinates);
        mTextureCoordArray.setVertexAttribPointer(0, 
        		textureProgram.getTextureCoordinatesAttributeLocation(), TEXTURE_COORDINATES_COMPONENT_COUNT, TEXTURE_COORD_DATA_STRIDE);
	}
	
	/**
	 * Draws photo or text content. The model frame and the texture frame come from separate
	 * key-frame tables sampled at the same meshPos.
	 */
	public void draw(int meshPos, float[] prjMat, SPBasic pgm)
	{
		// Assign the matrices
        Matrix.multiplyMM(mMVPMatrix, 0, prjMat, 0, prvGetModelMatrix(meshPos), 0);
        
		// This overwrites mFrame's model values, so blend, filter and texture pan below all come
		// from the texture key frames.
		if (Graphic2DUtil.g2duFrameGet(mFrame, mTextureKeyFrames, Columns.NUM_OF_COLUMNS, mTextureKeyFrameRows, Columns.POSITION, meshPos, G2DUConstants.G2DU_INTERPOLATION_LINEAR) != G2DUConstants.G2DU_OK)
			KeyFrameBuilder.fillDefaultFrameValue(mFrame);

		
		pgm.useProgram();
		pgm.setUniforms(mMVPMatrix, mTextureId);
		pgm.setBlendUniform(mFrame[Columns.BLEND_RED], mFrame[Columns.BLEND_GREEN], mFrame[Columns.BLEND_BLUE], mFrame[Columns.BLEND_ALPHA]);
		pgm.setFilterTypeUniform(mFilterType.ordinal(), mUseVignetteFilter);
		prvBindCoordData(pgm, mFrame[Columns.TRANSLATE_X], mFrame[Columns.TRANSLATE_Y], mFrame[Columns.SCALE_X], mFrame[Columns.SCALE_Y]);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, POSITION_COUNT);
		pgm.releaseTextureBinding(GLES20.GL_TEXTURE_2D, mTextureId);
	}
	
	/**
	 * Draws MediaPlayer preview frames from the external OES texture.
	 */
	public void draw(int meshPos, float[] prjMat, SPVideoMP videoProgram)
	{
		synchronized(this)
		{
			// Latches the newest decoded frame under the same lock onFrameAvailable uses, so a
			// frame flag cannot be lost between the test and the reset.
			if (updateSurface)
			{
				mSurface.updateTexImage();
				updateSurface = false;
			}
		}		
        
        Matrix.multiplyMM(mMVPMatrix, 0, prjMat, 0, prvGetModelMatrix(meshPos), 0);
        
        // Bind the texture to this unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);

		if (Graphic2DUtil.g2duFrameGet(mFrame, mTextureKeyFrames, Columns.NUM_OF_COLUMNS, mTextureKeyFrameRows, Columns.POSITION, meshPos, G2DUConstants.G2DU_INTERPOLATION_LINEAR) != G2DUConstants.G2DU_OK)
			KeyFrameBuilder.fillDefaultFrameValue(mFrame);
        
        // Draw the rectangle.
        videoProgram.useProgram();
        videoProgram.setUniforms(mMVPMatrix);
        videoProgram.setBlendUniform(mFrame[Columns.BLEND_RED], mFrame[Columns.BLEND_GREEN], mFrame[Columns.BLEND_BLUE], mFrame[Columns.BLEND_ALPHA]);
		videoProgram.setFilterTypeUniform(mFilterType.ordinal(), mUseVignetteFilter);
		prvBindCoordData(videoProgram, mFrame[Columns.TRANSLATE_X], mFrame[Columns.TRANSLATE_Y], mFrame[Columns.SCALE_X], mFrame[Columns.SCALE_Y]);
		
		GLES20.glDrawArrays (GLES20.GL_TRIANGLE_FAN, 0, POSITION_COUNT);
		videoProgram.releaseTextureBinding(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
	}
	
	/**
	 * Draws frames from VideoDecoder by re-uploading the current buffer into the 2D texture on
	 * every call.
	 */
	public void draw(int meshPos, float[] prjMat, SPDecodedVideo videoProgram)
	{
        Matrix.multiplyMM(mMVPMatrix, 0, prjMat, 0, prvGetModelMatrix(meshPos), 0);
        
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);

		ByteBuffer buff = mVideoFrameGetter.getBuffer();
		// If no buffer is ready, the texture keeps its previous frame.
		if (buff != null)
		{
			buff.position(0);
			// The buffer is uploaded as RGBA 4_4_4_4, 16 bits per texel, with a width of half
			// getBufferWidth().
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 
					mVideoFrameGetter.getBufferWidth()/2,
					mVideoFrameGetter.getBufferHeight(), 0, 
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_SHORT_4_4_4_4, buff);
		}
		// Called whether or not a buffer was returned, pairing every getBuffer with a release.
		mVideoFrameGetter.releaseBuffer();

		if (Graphic2DUtil.g2duFrameGet(mFrame, mTextureKeyFrames, Columns.NUM_OF_COLUMNS, mTextureKeyFrameRows, Columns.POSITION, meshPos, G2DUConstants.G2DU_INTERPOLATION_LINEAR) != G2DUConstants.G2DU_OK)
			KeyFrameBuilder.fillDefaultFrameValue(mFrame);

		videoProgram.useProgram();
        videoProgram.setUniforms(mMVPMatrix, mVideoWidth);
        videoProgram.setBlendUniform(mFrame[Columns.BLEND_RED], mFrame[Columns.BLEND_GREEN], mFrame[Columns.BLEND_BLUE], mFrame[Columns.BLEND_ALPHA]);
		videoProgram.setFilterTypeUniform(mFilterType.ordinal(), mUseVignetteFilter);
		prvBindCoordData(videoProgram, mFrame[Columns.TRANSLATE_X], mFrame[Columns.TRANSLATE_Y], mFrame[Columns.SCALE_X], mFrame[Columns.SCALE_Y]);

		GLES20.glDrawArrays (GLES20.GL_TRIANGLE_FAN, 0, POSITION_COUNT);
		videoProgram.releaseTextureBinding(GLES20.GL_TEXTURE_2D, mTextureId);		
	}
	
	/**
	 * Works in units where texture height is 1 and width is texture_ar, picks the centred crop
	 * that has the mesh's ratio, and then normalises it to 0..1. For example, a mesh of 2 on a
	 * texture of 1 keeps u 0..1 and v 0.25..0.75, while a mesh of 1 on a texture of 2 keeps u
	 * 0.25..0.75 and v 0..1.
	 */
	private void prvGenTextureCoord(float texture_ar, float mesh_ar, int orientation, float zoom)
	{
		float max_v, min_v, max_u, min_u;
		float scale_u, scale_v;
		
		// Case where the texture is taller than the mesh shape: full width is kept and v is
		// cropped around the centre.
		if (mesh_ar > texture_ar)
		{
			float height = mesh_ar/texture_ar;
			min_u = 0;
			max_u = mesh_ar;
			min_v = (height - 1) * 0.5f;
			max_v = min_v + 1;
			
        	// normalize the crop area to the texture size
			scale_u = 1/mesh_ar;
			scale_v = 1/height;
		}
		else
		{
			min_u = (texture_ar - mesh_ar) * 0.5f;
			max_u = min_u + mesh_ar;
			min_v = 0;
			max_v = 1.0f;
			
        	// normalize the crop area to the texture size
			scale_u = 1/texture_ar;
			scale_v = 1/1.0f;			
		}

		// scale to zoom
		scale_v = scale_v * zoom;
		// Zoom shrinks both the crop and the centre, so the coordinates stay inside the top-left
		// zoom fraction of the texture.
		scale_u = scale_u * zoom;
		max_v = max_v * scale_v;
		min_v = min_v * scale_v;
		min_u = min_u * scale_u;
		max_u = max_u * scale_u;
		
		float center = 0.5f * zoom;
        // Each listed rotation shifts the corner-to-coordinate assignment by one more corner than
        // the default. Any other value, including 0, uses the default order. The last pair always
        // repeats the first corner to close the fan.
        if (orientation == 90)
        {
        	mTextureCoordData[0] = center;		mTextureCoordData[1] = center;
        	mTextureCoordData[2] = max_u;		mTextureCoordData[3] = max_v;
        	mTextureCoordData[4] = max_u;		mTextureCoordData[5] = min_v;
        	mTextureCoordData[6] = min_u;		mTextureCoordData[7] = min_v;
        	mTextureCoordData[8] = min_u;		mTextureCoordData[9] = max_v;
        	mTextureCoordData[10] = max_u;		mTextureCoordData[11] = max_v;
        }
        else if (orientation == 180)
        {
        	mTextureCoordData[0] = center;		mTextureCoordData[1] = center;
        	mTextureCoordData[2] = max_u;		mTextureCoordData[3] = min_v;
        	mTextureCoordData[4] = min_u;		mTextureCoordData[5] = min_v;
        	mTextureCoordData[6] = min_u;		mTextureCoordData[7] = max_v;
        	mTextureCoordData[8] = max_u;		mTextureCoordData[9] = max_v;
        	mTextureCoordData[10] = max_u;		mTextureCoordData[11] = min_v;
        }
        else if (orientation == 270)
        {
        	mTextureCoordData[0] = center;		mTextureCoordData[1] = center;
        	mTextureCoordData[2] = min_u;		mTextureCoordData[3] = min_v;
        	mTextureCoordData[4] = min_u;		mTextureCoordData[5] = max_v;
        	mTextureCoordData[6] = max_u;		mTextureCoordData[7] = max_v;
        	mTextureCoordData[8] = max_u;		mTextureCoordData[9] = min_v;
        	mTextureCoordData[10] = min_u;		mTextureCoordData[11] = min_v;
        }
        else
        {
        	mTextureCoordData[0] = center;		mTextureCoordData[1] = center;
        	mTextureCoordData[2] = min_u;		mTextureCoordData[3] = max_v;
        	mTextureCoordData[4] = max_u;		mTextureCoordData[5] = max_v;
        	mTextureCoordData[6] = max_u;		mTextureCoordData[7] = min_v;
        	mTextureCoordData[8] = min_u;		mTextureCoordData[9] = min_v;
        	mTextureCoordData[10] = min_u;		mTextureCoordData[11] = max_v;
        }
		
		// The crop is centred, so the margin on each side equals the lower bound. This is what
		// prvBindCoordData pans across.
		mMaxTX = min_u;
		mMaxTY = min_v;
	}
	
	public void mediaStart()
	{
		// Does nothing for recording meshes or before prepareTexture has created the player.
		if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying() == false))
			mMediaPlayer.start();
	}
	
	public void mediaStopRelease()
	{
		// Clears the field before releasing, so a second call finds null and releases nothing.
		MediaPlayer mp = mMediaPlayer;
		mMediaPlayer = null;
		if (mp != null)
		{
			if (mp.isPlaying())
				mp.stop ();
			mp.release ();		
		}
	}
	
	public void abortDecode()
	{
		if (mVideoFrameGetter != null)
		{
			mVideoFrameGetter.abort();
			mVideoFrameGetter = null;
		}
	}
	
	/**
	 * Recreates the vertex buffer and base matrix, which unparceling does not restore. For video
	 * it picks the subtype, so the next prepareTexture chooses the MediaPlayer or VideoDecoder
	 * path. It creates no texture itself.
	 */
	public void rebuild(Context context, boolean recording)
	{
		mVertexArray = new VertexArray(mVertexData);
		Matrix.setIdentityM(mModelBaseMatrix,  0);
		Matrix.translateM(mModelBaseMatrix,  0,  mBaseTX, mBaseTY, 0.0f);
		
		if (mContentType == MeshType.VIDEO)
		{
			if (recording == true)
				mContentSubType = Mesh.SUBTYPE_VIDEO_RECORDING;
			else
				mContentSubType = Mesh.SUBTYPE_VIDEO_PREVIEW;
		}
		
		if (mSibiling != null)
			mSibiling.rebuild(context, recording);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes configuration only. Texture ids, the media player, the decoder, the bitmap,
	 * mTextureAR and video size are rebuilt by rebuild and prepareTexture. The field order must
	 * match readFromParcel exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeFloat(mMeshAR);
		dest.writeFloat(mBaseTX);
		dest.writeFloat(mBaseTY);
		dest.writeFloat(mMaxTX);
		dest.writeFloat(mMaxTY);
		
		dest.writeString(mTextureData);
		
		dest.writeInt(mForgroundColor);
		dest.writeInt(mModelKeyFrameRows);
		dest.writeInt(mTextureKeyFrameRows);
		dest.writeSerializable(mContentType);
		dest.writeInt(mContentSubType);
		dest.writeLong(mContentId);
		dest.writeSerializable(mFilterType);
		dest.writeInt(mUseVignetteFilter? 1: 0);
		
		// Writes the counts before the arrays so a null array is written as 0 and reads back as
		// unset. A count above 0 lets the reader allocate an array of the right length for
		// readFloatArray.
		int vertexDataCount = 0, modelKeyFrameCount = 0, textureKeyFrameCount = 0;
		if (mVertexData != null)
			vertexDataCount = mVertexData.length;
		if (mModelKeyFrames != null)
			modelKeyFrameCount = mModelKeyFrames.length;
		if (mTextureKeyFrames != null)
			textureKeyFrameCount = mTextureKeyFrames.length;
		dest.writeInt(vertexDataCount);	
		dest.writeInt(modelKeyFrameCount);	
		dest.writeInt(textureKeyFrameCount);	
		
		if (vertexDataCount > 0)
			dest.writeFloatArray(mVertexData);
		if (modelKeyFrameCount > 0)
			dest.writeFloatArray(mModelKeyFrames);
		if (textureKeyFrameCount > 0)
			dest.writeFloatArray(mTextureKeyFrames);
		
		// for sibiling mesh.
		dest.writeParcelable(mSibiling, 0);
		dest.writeInt(mCropEnable? 1: 0);
		dest.writeInt(mBlurEnable? 1: 0);
	}
	 
	public void readFromParcel(Parcel in)
	{
		mMeshAR = in.readFloat();
		mBaseTX = in.readFloat();
		mBaseTY = in.readFloat();
		mMaxTX = in.readFloat();
		mMaxTY = in.readFloat();
		
		mTextureData = in.readString();
		
		mForgroundColor = in.readInt();
		mModelKeyFrameRows = in.readInt();
		mTextureKeyFrameRows = in.readInt();
		mContentType = (MeshType)in.readSerializable();
		mContentSubType = in.readInt();
		mContentId = in.readLong();
		mFilterType = (FilterType)in.readSerializable();
		// Booleans are stored as ints, and any value above 0 reads back as true.
		mUseVignetteFilter = in.readInt() > 0? true: false;

		int vertexDataCount, modelKeyFrameCount, textureKeyFrameCount;
		vertexDataCount = in.readInt();
		modelKeyFrameCount = in.readInt();
		textureKeyFrameCount = in.readInt();
		
		if (vertexDataCount > 0)
		{
			mVertexData = new float[vertexDataCount];
			in.readFloatArray(mVertexData);
		}
		if (modelKeyFrameCount > 0)
		{
			mModelKeyFrames = new float[modelKeyFrameCount];
			in.readFloatArray(mModelKeyFrames);
		}
		if (textureKeyFrameCount > 0)
		{
			mTextureKeyFrames = new float[textureKeyFrameCount];
			in.readFloatArray(mTextureKeyFrames);
		}
		
		// for sibiling mesh.
		mSibiling = in.readParcelable(Mesh.class.getClassLoader());
		mCropEnable = in.readInt()==0? false: true;
		mBlurEnable = in.readInt()==0? false: true;
	}
}
