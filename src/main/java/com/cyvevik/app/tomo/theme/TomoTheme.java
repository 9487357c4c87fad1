/*
 * Builds and plays a slideshow from a list of images and videos, drawing one or two scenes per
 * frame with OpenGL ES 2.0 and then layering fixed overlays and a watermark on top. setContents
 * turns each content item into a pair of scenes: one square, and one shaped to the item's aspect
 * ratio. selectEffect writes the chosen effect's filter, blur and keyframes into all of those
 * scenes. Each render call maps the elapsed time to a step: even steps show one scene, and odd
 * steps are the 300 ms overlap where one scene hands over to the next. Scenes that leave view are
 * finished, and the next two are decoded on background threads. The object can be written to a
 * Parcel and restored, which leaves the Context null until rebuild supplies one.
 */
package com.cyvevik.app.tomo.theme;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.cyvevik.app.tomo.R;
import com.cyvevik.app.tomo.datatype.DataContent;
import com.cyvevik.app.tomo.render.SPBasic;
import com.cyvevik.app.tomo.render.SPDecodedVideo;
import com.cyvevik.app.tomo.render.SPVideoMP;
import com.cyvevik.app.tomo.theme.KeyFrameBuilder.Columns;
import com.cyvevik.app.tomo.theme.Mesh.FilterType;
import com.cyvevik.app.tomo.theme.Mesh.MeshType;
import com.cyvevik.app.util.BitmapUtil;
import com.cyvevik.app.util.GL2JNILib;

import java.io.IOException;
import java.util.ArrayList;

public class TomoTheme implements Parcelable {
	// Constant Definition
	private static final int SCENE_DURATION = 4300;	// Scene Duration Time
	/**
	 * Length of the overlap between two scenes, and of the fade or slide-in that fills it.
	 */
	private static final int FADE_DURATION = 300;		// Scene Fade Time

	// Member Variables
	private Context mContext;

	/**
	 * Sum over scenes of duration minus overlap: 4000 before any content is set, 12000 for three
	 * items.
	 */
	private int mTotalPlayTime = SCENE_DURATION - FADE_DURATION;
	/**
	 * Stays at FADE_DURATION unless a Parcel restores another value; it is only exposed through
	 * getDisplayPosition.
	 */
	private int mDisplayPos = FADE_DURATION;
	/**
	 * Parallel lists: index i of the square list and of the rectangle list hold the same content
	 * item, and every loop here walks both with the same i.
	 */
	private ArrayList<Scene> mSquareSceneArr = new ArrayList<Scene>();
	private ArrayList<Scene> mRectangleSceneArr = new ArrayList<Scene>();
	/**
	 * One duration per content item; null until setContents or the Parcel constructor creates it.
	 */
	private ArrayList<Integer> mSceneDurations = null;

	/**
	 * Full-frame overlays built once from drawable resources: mColorOverlay1 and 2 go with C1 and
	 * C2, mTextBgOverlay1 is drawn while contents exist and mTextBgOverlay2 otherwise, and
	 * mBorderOverlay goes with B1.
	 */
	private Scene mColorOverlay1 = null;
	private Scene mColorOverlay2 = null;
	private Scene mTextBgOverlay1 = null;
	private Scene mTextBgOverlay2 = null;
	private Scene mBorderOverlay = null;
	/**
	 * Both watermarks share one keyframe set that scales them and pins them to the bottom-right
	 * corner; the blue one is used with B1 and the white one otherwise.
	 */
	private Scene mWhiteWatermark;
	private Scene mBlueWatermark;

	/**
	 * selectEffect applies this value, and setContents re-applies it to freshly built scenes.
	 */
	Effect mEffect = Effect.NONE;
	/**
	 * True draws the square scenes, false the aspect-fitted ones.
	 */
	boolean mCropEnable = true;
	boolean mIsPending = false;			// Whether contents are being loaded
	boolean mWatermarkEnable = true;

	/**
	 * Reused output of prvGetStep, so a frame writes into the same object instead of allocating.
	 */
	private ScenePlayInfo mPlayInfo = new ScenePlayInfo();
	private class ScenePlayInfo { int playStep, sceneIdx1, sceneIdx2, scenePos1, scenePos2; }

	/**
	 * Step and scene indices last acted on by prvDecideSceneIndex; -1 means none, which makes the
	 * first call treat its step as new.
	 */
	private int mStep = -1;
	private int mShowIdx1 = -1;
	private int mShowIdx2 = -1;

	/**
	 * BF and BWF fade each scene out at its end, BF with blur and BWF with the BNW filter; C1 and
	 * C2 slide the next scene in from the right under mColorOverlay1 or 2; B1 adds the border and
	 * the blue watermark; NONE and B1 use default keyframes.
	 */
	public enum Effect {
		NONE,
		BWF,
		BF,
		B1,
		C1,
		C2,
	}

	// Constructor
	public TomoTheme(Context context) {
		// Builds the overlays and watermarks, which don't depend on contents, so render can draw
		// them even before setContents.
		mContext = context;
		mIsPending = false;
		mTotalPlayTime = SCENE_DURATION - FADE_DURATION;

		ArrayList<Mesh> meshArr;
		Mesh mesh;

		meshArr = prvCreateSquareMesh();
		mesh = meshArr.get(0);
		mesh.setType(MeshType.PHOTO, Mesh.SUBTYPE_PHOTO_FROM_RESOURCE, String.valueOf(R.drawable.style_color1), R.drawable.style_color1);
		mColorOverlay1 = new Scene(meshArr, true, null);

		meshArr = prvCreateSquareMesh();
		mesh = meshArr.get(0);
		mesh.setType(MeshType.PHOTO, Mesh.SUBTYPE_PHOTO_FROM_RESOURCE, String.valueOf(R.drawable.style_color2), R.drawable.style_color2);
		mColorOverlay2 = new Scene(meshArr, true, null);

		meshArr = prvCreateSquareMesh();
		mesh = meshArr.get(0);
		mesh.setType(MeshType.PHOTO, Mesh.SUBTYPE_PHOTO_FROM_RESOURCE, String.valueOf(R.drawable.style_0), R.drawable.style_0);
		mTextBgOverlay1 = new Scene(meshArr, true, null);

		meshArr = prvCreateSquareMesh();
		mesh = meshArr.get(0);
		mesh.setType(MeshType.PHOTO, Mesh.SUBTYPE_PHOTO_FROM_RESOURCE, String.valueOf(R.drawable.style_1), R.drawable.style_1);
		mTextBgOverlay2 = new Scene(meshArr, true, null);

		meshArr = prvCreateSquareMesh();
		mesh = meshArr.get(0);
		mesh.setType(MeshType.PHOTO, Mesh.SUBTYPE_PHOTO_FROM_RESOURCE, String.valueOf(R.drawable.style_border1), R.drawable.style_border1);
		mBorderOverlay = new Scene(meshArr, true, null);

		// Reads only the watermark's pixel size, without decoding the bitmap, to size its quad.
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mContext.getResources(), R.drawable.watermark, option);
		int outWidth = option.outWidth;
		int outHeight = option.outHeight;
		float outAR = (float)outWidth / outHeight;

		// outWidth / (720 * outWidth / outHeight) reduces to outHeight / 720.
		float outScale = outWidth / (720.0f * outAR);
		float transS, transV;
		// The offsets put the scaled quad's right and bottom edges at x = 1 and y = -1. A 360x180
		// image gives AR 2, scale 0.25, half-extents 0.25 by 0.125, and offsets 0.75 and -0.875. A
		// 180x360 image gives scale 0.5, half-extents 0.25 by 0.5, and offsets 0.75 and -0.5.
		if(outAR < 1.0f) {
			transS = 1.0f - outScale * outAR;
			transV = 1.0f - outScale;
		}
		else {
			transS = 1.0f - outScale;
			transV = 1.0f - outScale / outAR;
		}

		float keyframes[];
		float scale[] = { outScale, outScale, 1.0f };
		float trans[] = { transS, -transV, 0.0f };
		// Scale the watermark down and move it to the bottom-right corner
		KeyFrameBuilder builder = new KeyFrameBuilder();
		// Start and end values are equal, so the transform holds constant for the whole scene
		// length.
		builder.addEffect(0, SCENE_DURATION, MeshEffect.EFFECT_TYPE_ZOOM, scale, scale);
		builder.addEffect(0, SCENE_DURATION, MeshEffect.EFFECT_TYPE_TRANSLATE, trans, trans);
		keyframes = builder.build();
		meshArr = prvCreateRectangleMesh(outAR);
		mesh = meshArr.get(0);
		mesh.setType(MeshType.PHOTO, Mesh.SUBTYPE_PHOTO_FROM_RESOURCE, String.valueOf(R.drawable.watermark), R.drawable.watermark);
		// The count is the number of keyframe rows: the flat array length divided by the column
		// count.
		mesh.setModelKeyFrames(keyframes, keyframes.length/Columns.NUM_OF_COLUMNS);
		mWhiteWatermark = new Scene(meshArr, true, null);

		meshArr = prvCreateRectangleMesh(outAR);
		mesh = meshArr.get(0);
		mesh.setType(MeshType.PHOTO, Mesh.SUBTYPE_PHOTO_FROM_RESOURCE, String.valueOf(R.drawable.watermark_blue), R.drawable.watermark_blue);
		mesh.setModelKeyFrames(keyframes, keyframes.length/Columns.NUM_OF_COLUMNS);
		mBlueWatermark = new Scene(meshArr, true, null);
	}

	/**
	 * mSceneDurations would otherwise be null, and Parcel.readList adds into an existing list, so
	 * the lists are created before reading. mContext is left null here; rebuild sets it.
	 */
	public TomoTheme(Parcel in) {
		mSquareSceneArr = new ArrayList<Scene>();
		mRectangleSceneArr = new ArrayList<Scene>();
		mSceneDurations = new ArrayList<Integer>();
		readFromParcel(in);
	}

	/**
	 * Stores the effect and rewrites every content scene's blur, crop, filter and both keyframe
	 * sets; setContents calls it too, so an effect chosen before loading still applies.
	 */
	public void selectEffect(Effect effect) {
		mEffect = effect;

		float[] textureKeyFrames, modelKeyFrames;
		FilterType filterType = prvGetFilterType(effect);
		Scene sqScene, rectScene;
		Mesh sqMesh, rectMesh;
		boolean enable_blur = false;
		KeyFrameBuilder builder;

		switch (effect) {
			// BF falls through into BWF: both get the same end-of-scene fade, and BF also turns
			// blur on.
			case BF:
				enable_blur |= true;
			case BWF:
				// Fade out the texture over the last FADE_DURATION of the scene
				builder = new KeyFrameBuilder();
				// From 4000 to 4300 ms, the last FADE_DURATION of the scene, the fourth blending
				// component goes from 1 to 0.
				builder.addEffect(SCENE_DURATION - FADE_DURATION, FADE_DURATION, MeshEffect.EFFECT_TYPE_BLENDING, new float[]{0,0,0,1}, new float[]{0,0,0,0});
				textureKeyFrames = builder.build();
				modelKeyFrames = KeyFrameBuilder.createDefaultFrame();
				break;
			case C1:
				// During the first FADE_DURATION the model moves from an x offset of 2, one full
				// frame width to the right, back to 0.
				float transVector[] = {2.0f, 0f, 0f};
				textureKeyFrames = KeyFrameBuilder.createDefaultFrame();
				builder = new KeyFrameBuilder();
				builder.addEffect(0, FADE_DURATION, MeshEffect.EFFECT_TYPE_TRANSLATE, transVector, new float[]{0f,0f,0f});
				modelKeyFrames = builder.build();
				break;
			// Same slide as C1; the two differ only in which color overlay render draws.
			case C2:
				transVector = new float[]{2.0f, 0f, 0f};
				textureKeyFrames = KeyFrameBuilder.createDefaultFrame();
				builder = new KeyFrameBuilder();
				builder.addEffect(0, FADE_DURATION, MeshEffect.EFFECT_TYPE_TRANSLATE, transVector, new float[]{0f, 0f, 0f});
				modelKeyFrames = builder.build();
				break;
			default:
				textureKeyFrames = KeyFrameBuilder.createDefaultFrame();
				modelKeyFrames = KeyFrameBuilder.createDefaultFrame();
				break;
		}

		// Relies on the rectangle list being as long as the square list, which setContents ensures
		// by filling both in one loop.
		for (int i = 0; i < mSquareSceneArr.size(); ++i) {
			sqScene = mSquareSceneArr.get(i);
			rectScene = mRectangleSceneArr.get(i);

			sqMesh = sqScene.getMesh(0);
			rectMesh = rectScene.getMesh(0);

			sqMesh.enableBlur(enable_blur);
			rectMesh.enableBlur(enable_blur);
			sqMesh.enableCrop(mCropEnable);
			rectMesh.enableCrop(mCropEnable);
			sqMesh.setFilterType(filterType, false);
			rectMesh.setFilterType(filterType, false);

			sqMesh.setTextureKeyFrames(textureKeyFrames, textureKeyFrames.length/Columns.NUM_OF_COLUMNS);
			rectMesh.setTextureKeyFrames(textureKeyFrames, textureKeyFrames.length/Columns.NUM_OF_COLUMNS);
			sqMesh.setModelKeyFrames(modelKeyFrames, modelKeyFrames.length/Columns.NUM_OF_COLUMNS);
			rectMesh.setModelKeyFrames(modelKeyFrames, modelKeyFrames.length/Columns.NUM_OF_COLUMNS);

			sqScene.finished();
			rectScene.finished();
		}

		return;
	}

	/**
	 * render reads mCropEnable on the next frame to choose which list to draw.
	 */
	public void cropEnable(boolean enable) {
		mCropEnable = enable;

		for (int i = 0; i < mSquareSceneArr.size(); ++i) {
			Scene sqScene = mSquareSceneArr.get(i);
			Scene rectScene = mRectangleSceneArr.get(i);

			sqScene.getMesh(0).enableCrop(enable);
			rectScene.getMesh(0).enableCrop(enable);
			sqScene.finished();
			rectScene.finished();
		}

		return;
	}

	public void watermarkEnable(boolean enable) {
		mWatermarkEnable = enable;
	}

	/**
	 * Empty after construction, after release, and until setContents gets a non-empty list.
	 */
	public boolean hasContents() {
		if (mSquareSceneArr.isEmpty()) { return false; }
		else { return true; }
	}

	public void setContents(ArrayList<DataContent> arContents, boolean isRecord) {
		// Keeps render from drawing contents while the lists are rebuilt. An empty input leaves
		// the previous scenes, durations and total time untouched.
		mIsPending = true;
		int imgcnt = arContents.size();
		if (imgcnt > 0) {
			int i = 0, scene_duration = SCENE_DURATION;
			// Playback state is reset so the next render treats its step as new.
			mTotalPlayTime = 0;
			mSquareSceneArr.clear();
			mRectangleSceneArr.clear();
			mStep = mShowIdx1 = mShowIdx2 = -1;

			DataContent[] contents = arContents.toArray(new DataContent[arContents.size()]);

			mSceneDurations = new ArrayList<Integer>();

			ArrayList<Mesh> squareMeshArr, rectangleMeshArr;
			Mesh squareMesh, rectangleMesh;
			MeshType inMeshType;
			int inMeshSubType;
			float imgRatio;
			// The do-while runs only when imgcnt > 0, so index 0 exists.
			do {
				if (contents[i].type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
					inMeshType = MeshType.PHOTO;
					inMeshSubType = Mesh.SUBTYPE_PHOTO_FROM_PATH;
					imgRatio = BitmapUtil.getBitmapAR(contents[i].path, true);
				} else {
					inMeshType = MeshType.VIDEO;
					if(isRecord) inMeshSubType = Mesh.SUBTYPE_VIDEO_RECORDING;
					else inMeshSubType = Mesh.SUBTYPE_VIDEO_PREVIEW;
					// A video's aspect ratio comes from container metadata; a missing width or
					// height reads as 0.
					MediaMetadataRetriever mdr = new MediaMetadataRetriever();
					mdr.setDataSource(contents[i].path);
					String widthStr = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					String heightStr = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					int width = widthStr == null ? 0 : Integer.valueOf(widthStr);
					int height = heightStr == null ? 0 : Integer.valueOf(heightStr);
					int rotate = 0;
					String rotateStr = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
					if (rotateStr != null) {
						rotate = Integer.valueOf(rotateStr);
					}
					try {
						mdr.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A 90 or 270 degree rotation swaps the axes: 1920x1080 rotated 90 gives 1080
					// / 1920 = 0.5625, a portrait quad.
					if (rotate == 90 || rotate == 270) {
						imgRatio = (float) height / (float) width;
					} else {
						imgRatio = (float) width / (float) height;
					}
				}

				squareMeshArr = prvCreateSquareMesh();
				squareMesh = squareMeshArr.get(0);
				squareMesh.setType(inMeshType, inMeshSubType, contents[i].path, contents[i].id);
				mSquareSceneArr.add(new Scene(squareMeshArr, true, null));

				rectangleMeshArr = prvCreateRectangleMesh(imgRatio);
				rectangleMesh = rectangleMeshArr.get(0);
				rectangleMesh.setType(inMeshType, inMeshSubType, contents[i].path, contents[i].id);
				mRectangleSceneArr.add(new Scene(rectangleMeshArr, true, null));

				// Each item gets SCENE_DURATION, and the total grows by the 4000 ms that remain
				// after the overlap: three items give 12000.
				mSceneDurations.add(scene_duration);
				mTotalPlayTime += (scene_duration - FADE_DURATION);

			} while (++i != imgcnt);

			selectEffect(mEffect);
		}
		mIsPending = false;
		return;
	}

	public void resetPrepareFlag() {
		for (int i = 0; i < mSquareSceneArr.size(); ++i) {
			Scene sqScene = mSquareSceneArr.get(i);
			Scene rectScene = mRectangleSceneArr.get(i);
			sqScene.finished();
			rectScene.initReadyFlag();
		}

		if (mColorOverlay1 != null) {
			mColorOverlay1.initReadyFlag();
		}
		if (mColorOverlay2 != null) {
			mColorOverlay2.initReadyFlag();
		}
		if (mTextBgOverlay1 != null) {
			mTextBgOverlay1.initReadyFlag();
		}
		if (mTextBgOverlay2 != null) {
			mTextBgOverlay2.initReadyFlag();
		}
		if (mBorderOverlay != null) {
			mBorderOverlay.initReadyFlag();
		}
		if (mWhiteWatermark != null) {
			mWhiteWatermark.initReadyFlag();
		}
		if (mBlueWatermark != null) {
			mBlueWatermark.initReadyFlag();
		}

		return;
	}

	/**
	 * Stops and releases the media of each content scene's mesh and empties both lists. The
	 * overlays are kept, and hasContents turns false, so render switches to mTextBgOverlay2.
	 */
	public void release() {
		int i;

		for (i = 0; i < mSquareSceneArr.size(); ++i) {
			ArrayList<Mesh> sqMeshArr = mSquareSceneArr.get(i).getMeshList();
			ArrayList<Mesh> rectMeshArr = mRectangleSceneArr.get(i).getMeshList();

			if (sqMeshArr != null) {
				sqMeshArr.get(0).mediaStopRelease();
				sqMeshArr.clear();
			}

			if (rectMeshArr != null) {
				rectMeshArr.get(0).mediaStopRelease();
				rectMeshArr.clear();
			}
		}

		mSquareSceneArr.clear();
		mRectangleSceneArr.clear();

		return;
	}


	public int getTotalPlayTime() { return mTotalPlayTime; }
	public int getDisplayPosition() { return mDisplayPos; }

	/**
	 * Draws one frame at accTime ms in this order: the content scenes when loaded, the effect's
	 * color overlay, a text background, the native theme layer, then the border and watermark. The
	 * overlays and watermark are drawn even with no contents.
	 */
	public void render(int accTime, float[] projectionMat, SPBasic spBase, SPVideoMP spVMP, SPDecodedVideo spVD) {
		if (mIsPending == false && hasContents()) {
			Scene sc;
			ArrayList<Scene> sceneArr;
			boolean isBackGround = false;

			if(mCropEnable) sceneArr = mSquareSceneArr;
			else sceneArr = mRectangleSceneArr;

			// Updates mShowIdx1 (the outgoing or only scene), mShowIdx2 (the incoming scene) and
			// the local times in mPlayInfo; -1 leaves that slot empty.
			prvDecideSceneIndex(accTime, sceneArr);

			switch ( mEffect ) {
				// Slides draw the outgoing scene first, opaque, and then blend the incoming one
				// over it as it moves in.
				case C1: case C2:
					if (mShowIdx1 >= 0) {
						sc = sceneArr.get(mShowIdx1);
						sc.prepareTexture(mContext);
						sc.useBackgroundColor(true);
						GLES20.glDisable(GLES20.GL_BLEND);
						sc.draw(mPlayInfo.scenePos1, projectionMat, spBase, spVMP, spVD);
					}
					else { isBackGround = true; }

					if (mShowIdx2 >= 0) {
						sc = sceneArr.get(mShowIdx2);
						sc.prepareTexture(mContext);
						// With no outgoing scene, the incoming one fills the background itself.
						sc.useBackgroundColor(isBackGround);
						GLES20.glEnable(GLES20.GL_BLEND);
						GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
						sc.draw(mPlayInfo.scenePos2, projectionMat, spBase, spVMP, spVD);
					}
					break;
				default:
					// Fades draw the incoming scene first, opaque, and then blend the outgoing one
					// over it, so its fade reveals the next scene.
					if (mShowIdx2 >= 0) {
						sc = sceneArr.get(mShowIdx2);
						sc.prepareTexture(mContext);
						sc.useBackgroundColor(true);
						GLES20.glDisable(GLES20.GL_BLEND);
						sc.draw(mPlayInfo.scenePos2, projectionMat, spBase, spVMP, spVD);
					}
					else { isBackGround = true; }

					if (mShowIdx1 >= 0) {
						sc = sceneArr.get(mShowIdx1);
						sc.prepareTexture(mContext);

						// With NONE, the outgoing scene keeps its background even when drawn over
						// the incoming one.
						if(mEffect == Effect.NONE) sc.useBackgroundColor(true);
						else sc.useBackgroundColor(isBackGround);
						GLES20.glEnable(GLES20.GL_BLEND);
						GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
						sc.draw(mPlayInfo.scenePos1, projectionMat, spBase, spVMP, spVD);
					}
					break;
			}
		}

		// GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the blend for premultiplied-alpha images.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		switch (mEffect) {
			case C1:
				if(mColorOverlay1 != null) {
					mColorOverlay1.prepareTexture(mContext);
					mColorOverlay1.useBackgroundColor(false);
					mColorOverlay1.draw(accTime, projectionMat, spBase, spVMP, spVD);
				}
				break;
			case C2:
				if(mColorOverlay2 != null) {
					mColorOverlay2.prepareTexture(mContext);
					mColorOverlay2.useBackgroundColor(false);
					mColorOverlay2.draw(accTime, projectionMat, spBase, spVMP, spVD);
				}
				break;
			default: break;
		}
		// mTextBgOverlay1 is drawn only while contents exist, and mTextBgOverlay2 otherwise.
		if(hasContents()){
			if(mTextBgOverlay1 != null) {
				mTextBgOverlay1.prepareTexture(mContext);
				mTextBgOverlay1.useBackgroundColor(false);
				mTextBgOverlay1.draw(accTime, projectionMat, spBase, spVMP, spVD);
			}
		} else {
			if(mTextBgOverlay2 != null) {
				mTextBgOverlay2.prepareTexture(mContext);
				mTextBgOverlay2.useBackgroundColor(false);
				mTextBgOverlay2.draw(accTime, projectionMat, spBase, spVMP, spVD);
			}
		}

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Wraps time to a 4000 ms cycle, the same length each scene adds to the timeline.
		GL2JNILib.DrawTheme(accTime%4000);

		if(mEffect == Effect.B1) {
			mBorderOverlay.prepareTexture(mContext);
			mBorderOverlay.useBackgroundColor(false);
			mBorderOverlay.draw(accTime, projectionMat, spBase, spVMP, spVD);
			if(mWatermarkEnable) {
				mBlueWatermark.prepareTexture(mContext);
				mBlueWatermark.useBackgroundColor(false);
				// Drawn at time 0 because the watermark keyframes hold one transform throughout.
				mBlueWatermark.draw(0, projectionMat, spBase, spVMP, spVD);
			}
		}
		else {
			if(mWatermarkEnable) {
				mWhiteWatermark.prepareTexture(mContext);
				mWhiteWatermark.useBackgroundColor(false);
				mWhiteWatermark.draw(0, projectionMat, spBase, spVMP, spVD);
			}
		}

		return;
	}

	private ArrayList<Mesh> prvCreateSquareMesh() {
		return prvCreateRectangleMesh(1.0f);
	}

	/**
	 * Returns a one-mesh list whose vertices are a center point followed by the four corners of
	 * the -1..1 square, with the first corner repeated to close the ring.
	 */
	private ArrayList<Mesh> prvCreateRectangleMesh(float imgRatio) {
		float pos[] = {
				 0.0f,  0.0f,
				-1.0f, -1.0f,
				 1.0f, -1.0f,
				 1.0f,  1.0f,
				-1.0f,  1.0f,
				-1.0f, -1.0f
		};

		// Shrink the shorter side of the square to fit the aspect ratio
		float factor = 1.0f;
		int startPos = pos.length;

		// Landscape shrinks the y values (odd indices) and portrait shrinks the x values (even
		// indices): ratio 2 gives y in -0.5..0.5, and ratio 0.5625 gives x in -0.5625..0.5625. A
		// ratio of exactly 1 leaves startPos at the array length, so the loop does nothing.
		if (imgRatio > 1.0f) {
			factor = 1.0f / imgRatio;
			startPos = 1;
		} else if (imgRatio < 1.0f) {
			factor = imgRatio;
			startPos = 0;
		}

		for (int i = startPos; i < pos.length; i += 2) {
			pos[i] *= factor;
		}

		ArrayList<Mesh> tmpArr = new ArrayList<Mesh>();
		tmpArr.add(new Mesh(pos, imgRatio, 0.0f, 0.0f));

		return tmpArr;
	}



	/**
	 * Maps pos to a step and acts only when the step changes: it starts preloading the two scenes
	 * after the visible ones, finishes scenes no longer shown, and stores the new step and indices
	 * for render.
	 */
	private void prvDecideSceneIndex(int pos, ArrayList<Scene> sceneList) {
		prvGetStep(pos, mPlayInfo);
		int newStep = mPlayInfo.playStep;
		int newShow1 = mPlayInfo.sceneIdx1;
		int newShow2 = mPlayInfo.sceneIdx2;

		if (newStep != mStep) {
			int tmpShowLast = Math.max(newShow1, newShow2);
			prvPrepareBitmap(tmpShowLast, sceneList);

			if(mShowIdx1 >= 0 && mShowIdx1 != newShow1 && mShowIdx1 != newShow2) {
				sceneList.get(mShowIdx1).finished();
			}
			if(mShowIdx2 >= 0 && mShowIdx2 != newShow1 && mShowIdx2 != newShow2) {
				sceneList.get(mShowIdx2).finished();
			}

			// When the overlap is between two videos, only the incoming one is kept, so render
			// draws it alone for that step.
			if(newShow1 >=0 && newShow2 >= 0) {
				Scene scene1 = sceneList.get(newShow1);
				Scene scene2 = sceneList.get(newShow2);
				MeshType meshType1 = scene1.getMesh(0).getContentType();
				MeshType meshType2 = scene2.getMesh(0).getContentType();

				// Two videos are never shown at once: drop the outgoing one
				if(meshType1 == MeshType.VIDEO && meshType2 == MeshType.VIDEO) {
					scene1.finished();
					newShow1 = -1;
				}
			}
			mStep = newStep;
			mShowIdx1 = newShow1;
			mShowIdx2 = newShow2;

		}
	}

	private int prvCalcTotalStep() {
		// n scenes give 2n - 1 steps, n solo and n - 1 overlaps; 3 scenes give 5.
		return mSceneDurations.size() * 2 - 1;
	}

	/**
	 * Walks the durations, accumulating each scene's end time. Step 2i means scene i alone, and
	 * step 2i + 1 means scene i overlapping scene i + 1 during the last FADE_DURATION of scene i.
	 * The positions it returns are times local to each scene.
	 */
	private void prvGetStep(int pos, ScenePlayInfo info) {
		// Starting at FADE_DURATION makes scene i end at 300 + 4000(i + 1) with default durations.
		int accPT = FADE_DURATION;
		int sceneNum = mSceneDurations.size();
		int step = 0, s1Idx = -1, s2Idx = -1, s1Pos = 0, s2Pos = 0;

		for (int i = 0; i < sceneNum; ++i) {
			int sPT = mSceneDurations.get(i);
			accPT += (sPT - FADE_DURATION);

			if (accPT < pos) {
				step += 2;
			} else {
				// Trace with 4300 ms scenes: pos 5000 passes scene 0 (which ends at 4300, so step
				// becomes 2), then stops at scene 1 (ends at 8300) with gap 3300, local time 1000
				// and step 2. pos 4000 stops at scene 0 with gap 300 and local time 4000; since
				// 4000 <= pos, scene 1 joins at local time 0 and the step is 1.
				int gap = accPT - pos;
				s1Idx = i;
				s1Pos = sPT - gap;

				// The last scene has no successor, so it never enters an overlap.
				if (((accPT - FADE_DURATION) <= pos) && (i < sceneNum - 1)) {
					++step;
					s2Idx = i + 1;
					s2Pos = FADE_DURATION - gap;
				}
				break;
			}
		}

		// Past the final scene's end, the loop leaves step at 2n and both indices at -1; capping
		// to 2n - 1 keeps the step in range, and nothing is drawn.
		int maxStep = prvCalcTotalStep();
		if (step >= maxStep) {
			step = maxStep;
		}
		info.playStep = step;
		info.sceneIdx1 = s1Idx;
		info.sceneIdx2 = s2Idx;
		info.scenePos1 = s1Pos;
		info.scenePos2 = s2Pos;

		return;
	}

	private FilterType prvGetFilterType(Effect effect) {
		// Only BWF maps to a filter, BNW; BF's blur is set separately in selectEffect.
		FilterType filterType = FilterType.NONE;
		switch(effect) {
			case BWF:
				filterType = FilterType.BNW;
				break;
			default:break;
		}
		return filterType;
	}

	private void prvPrepareBitmap(int lastIdx, final ArrayList<Scene> sceneList) {
		// Decodes the bitmaps of the two scenes after lastIdx on new threads, so they are ready
		// before their steps come. lastIdx -1 preloads scenes 0 and 1, and indices past the end
		// are skipped.
		final int tmpIdx = lastIdx+1;
		if(tmpIdx < sceneList.size()) {
			Thread preThread = new Thread(new Runnable() {
				@Override
				public void run() {
					sceneList.get(tmpIdx).prepareBitmap(mContext);
				}
			});
			preThread.start();
		}
		final int tmpIdx2 = lastIdx+2;
		if(tmpIdx2 < sceneList.size()) {
			Thread preThread2 = new Thread(new Runnable() {
				@Override
				public void run() {
					sceneList.get(tmpIdx2).prepareBitmap(mContext);
				}
			});
			preThread2.start();
		}
	}

	// Rebuild Context
	public void rebuild(Context context, boolean isRecord) {
		// Passes the new Context and recording mode to every content scene and overlay. Apart from
		// the first constructor, this is the only place that sets mContext.
		mContext = context;

		int sceneCount = mSquareSceneArr.size();
		for (int sceneIdx = 0; sceneIdx < sceneCount; ++sceneIdx) {
			mSquareSceneArr.get(sceneIdx).rebuild(context, isRecord);
			mRectangleSceneArr.get(sceneIdx).rebuild(context, isRecord);
		}

		if(mColorOverlay1 != null) mColorOverlay1.rebuild(mContext, isRecord);
		if(mColorOverlay2 != null) mColorOverlay2.rebuild(mContext, isRecord);
		if(mTextBgOverlay1 != null) mTextBgOverlay1.rebuild(mContext, isRecord);
		if(mTextBgOverlay2 != null) mTextBgOverlay2.rebuild(mContext, isRecord);
		if(mBorderOverlay != null) mBorderOverlay.rebuild(mContext, isRecord);
		if(mWhiteWatermark != null) mWhiteWatermark.rebuild(mContext, isRecord);
		if(mBlueWatermark != null) mBlueWatermark.rebuild(mContext, isRecord);

		return;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel exactly. mIsPending and the playback state
		// (mStep, the shown indices and mPlayInfo) are not written, so a restored object starts
		// with no step.
		dest.writeInt(mTotalPlayTime);
		dest.writeInt(mDisplayPos);
		dest.writeList(mSquareSceneArr);
		dest.writeList(mRectangleSceneArr);
		dest.writeList(mSceneDurations);
		dest.writeParcelable(mColorOverlay1, 0);
		dest.writeParcelable(mColorOverlay2, 0);
		dest.writeParcelable(mTextBgOverlay1, 0);
		dest.writeParcelable(mTextBgOverlay2, 0);
		dest.writeParcelable(mBorderOverlay, 0);
		dest.writeParcelable(mWhiteWatermark, 0);
		dest.writeParcelable(mBlueWatermark, 0);
		// The enum goes through Serializable, and the booleans are written as 1 or 0.
		dest.writeSerializable(mEffect);
		dest.writeInt(mCropEnable ? 1 : 0);
		dest.writeInt(mWatermarkEnable ? 1 : 0);
	}

	public static final Parcelable.Creator< TomoTheme > CREATOR = new Creator< TomoTheme >() {
		@Override
		public TomoTheme createFromParcel(Parcel source) {
			return new TomoTheme(source);
		}

		@Override
		public TomoTheme[] newArray(int size) {
			return new TomoTheme[size];
		}
	};

	public void readFromParcel(Parcel in) {
		mTotalPlayTime = in.readInt();
		mDisplayPos = in.readInt();
		in.readList(mSquareSceneArr, Scene.class.getClassLoader());
		in.readList(mRectangleSceneArr, Scene.class.getClassLoader());
		in.readList(mSceneDurations, Scene.class.getClassLoader());
		mColorOverlay1 = in.readParcelable(Scene.class.getClassLoader());
		mColorOverlay2 = in.readParcelable(Scene.class.getClassLoader());
		mTextBgOverlay1 = in.readParcelable(Scene.class.getClassLoader());
		mTextBgOverlay2 = in.readParcelable(Scene.class.getClassLoader());
		mBorderOverlay = in.readParcelable(Scene.class.getClassLoader());
		mWhiteWatermark = in.readParcelable(Scene.class.getClassLoader());
		mBlueWatermark = in.readParcelable(Scene.class.getClassLoader());
		mEffect = (Effect)in.readSerializable();
		int temp = in.readInt();
		// Any positive value restores true.
		if(temp > 0) mCropEnable = true;
		else mCropEnable = false;
		temp = in.readInt();
		if(temp > 0) mWatermarkEnable = true;
		else mWatermarkEnable = false;

		// A restored theme is never pending.
		mIsPending = false;
	}
}
