/*
 * Holds the meshes and captions of one scene and draws them at a given scene position with the
 * supplied shader programs. In sequential mode, meshes follow a shuffled order in mSequence, and
 * each starts after the delays of those before it. Video preview meshes drawn in a frame are
 * collected in one of two swapped lists, so that those no longer drawn have their media stopped
 * after the frame. Preparation runs prepareBitmap, then prepareTexture, each guarded by a flag
 * that initReadyFlag and finished reset; the scene can also be written to and read from a Parcel.
 */
package com.cyvevik.app.tomo.theme;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyvevik.app.tomo.render.SPBasic;
import com.cyvevik.app.tomo.render.SPDecodedVideo;
import com.cyvevik.app.tomo.render.SPVideoMP;

import java.util.ArrayList;

public class Scene implements Parcelable{
	private boolean mIsSequencial = false;
	private int[] mSequence = null;
	private int[] mDelays = null;
	private boolean mIsBackgroundColor = false;
	/**
	 * Stored as alpha, red, green, blue in the range 0 to 1.
	 */
	private float[] mBGColorARGB = {1.0f, 1.0f, 1.0f, 1.0f};

	private ArrayList<Mesh> mMeshList;
	private ArrayList<Mesh> mCaptionList;
	private boolean mIsReady = false;
	private int mMaxMeshCount = 4;
	private boolean mIsEnding = false;	// End of Movie

	/**
	 * mFrontBuf collects video meshes drawn this frame, mBackBuf those drawn the previous frame,
	 * and swapVideoMeshBuffer exchanges the two lists after each frame.
	 */
	private ArrayList<Mesh> mVideoMeshes1 = new ArrayList<Mesh>();
	private ArrayList<Mesh> mVideoMeshes2 = new ArrayList<Mesh>();
	private ArrayList<Mesh> mFrontBuf = mVideoMeshes1;
	private ArrayList<Mesh> mBackBuf = mVideoMeshes2;

    boolean bitmapPreparing = false;


    public static final Parcelable.Creator<Scene> CREATOR = new Parcelable.Creator<Scene>() {
        public Scene createFromParcel(Parcel in) {
        	return new Scene(in);
        }

        public Scene[] newArray(int size) {
            return new Scene[size];
        }
    };

    /**
     * The lists must exist before readFromParcel, because Parcel.readList adds into the list it is
     * given.
     */
    public Scene(Parcel in){
        mMeshList = new ArrayList<Mesh>();
        mCaptionList = new ArrayList<Mesh>();
        readFromParcel(in);
    }

	/**
	 * mCaptionList stays null here, so no captions are prepared or drawn.
	 */
	public Scene(ArrayList<Mesh> meshList, boolean isSequencial, int[] delays) {
		setMeshList(meshList, isSequencial, delays);
	}

	public void setMaxMeshCount(int num) {
		mMaxMeshCount = num;
	}

	public int getMaxMeshCount() {
		return mMaxMeshCount;
	}

	/**
	 * mSequence is rebuilt only in sequential mode with at least two meshes; otherwise it keeps
	 * its previous value.
	 */
	public void setMeshList(ArrayList<Mesh> meshList, boolean isSequencial, int[] delays) {
		mMeshList = meshList;
		mIsSequencial = isSequencial;
		mDelays = delays;
		int meshCount = meshList == null ? 0 : meshList.size();

		if (mIsSequencial == true && meshCount > 1) {
			mSequence = new int[meshCount];

			if (meshCount == 2) {
				// With two meshes a random bit picks which one goes first.
				mSequence[0] = (int) (Math.random() * 10000) & 1;
				mSequence[1] = (mSequence[0] + 1) & 1;
			} else {
				for (int i = 0; i < meshCount; i++) {
					mSequence[i] = i;
				}
				// Ten swaps of a random slot with the slot two ahead, wrapping around, keep the
				// result a permutation; e.g. with 3 meshes slot 2 swaps with slot 1.
				for(int i=0; i<10; i++) {
					int pos1 = (int)(Math.random() * (meshCount * 3 + 1));
					pos1 %= meshCount;
					int pos2 = (pos1 + 2) % meshCount;

					int temp;
					temp = mSequence[pos1];
					mSequence[pos1] = mSequence[pos2];
					mSequence[pos2] = temp;
				}
			}
		}
	}

	public Mesh getMesh(int idx) {
		return mMeshList != null && mMeshList.size() > idx ? mMeshList.get(idx) : null;
	}

	public void removeMesh(int index) {
		if (mMeshList != null && index < mMeshList.size()) {
			mMeshList.remove(index);
			// Rebuilds the sequence so it matches the new mesh count.
			setMeshList(mMeshList, mIsSequencial, mDelays);
		}
	}

	public void removeMeshList() {
		if(mMeshList != null) {
			mMeshList.clear();
		}
		mMeshList = null;
	}

	public void useBackgroundColor(boolean use) {
		mIsBackgroundColor = use;
	}

	public void setBackgroundColor(int argb) {
		mIsBackgroundColor = true;
		// Masking with a long keeps the top byte positive; e.g. 0x80FF0000 gives alpha 128/255 ≈
		// 0.5, red 1, green and blue 0.
		mBGColorARGB[0] = ((argb & 0xff000000L) >> 24) / 255.0f;
        mBGColorARGB[1] = ((argb & 0x00ff0000L) >> 16) / 255.0f;
        mBGColorARGB[2] = ((argb & 0x0000ff00L) >> 8) / 255.0f;
        mBGColorARGB[3] = (argb & 0x000000ffL) / 255.0f;
	}

	public boolean isReady() {
		return mIsReady;
	}

	public void initReadyFlag() {
		mIsReady = false;
        bitmapPreparing = false;
	}


    public void setEnding(boolean isEnding) {
    	mIsEnding = isEnding;
    }

    public boolean isEnding() {
    	return mIsEnding;
    }

	public void prepareBitmap(Context context) {
    	// Runs once until initReadyFlag or finished clears the flag.
    	if(bitmapPreparing) return;
    	bitmapPreparing = true;

        if(mMeshList != null) {
            for (Mesh m : mMeshList) {
            	m.prepareBitmap(context);
            }
        }
        if(mCaptionList != null) {
            for (Mesh m : mCaptionList) {
            	m.prepareBitmap(context);
            }
        }
	}

	public void prepareTexture(Context context) {
        if(!mIsReady) {
        	if(mMeshList != null) {
	            for (Mesh m : mMeshList) {
	            	m.prepareTexture(context);
	            }
        	}
        	if(mCaptionList != null) {
	            for (Mesh m : mCaptionList) {
	            	m.prepareTexture(context);
	            }
        	}
            mIsReady = true;
        }
    }

 	public int getMeshCount() {
        return mMeshList == null ? 0 : mMeshList.size();
    }

    public ArrayList<Mesh> getMeshList() {
    	return mMeshList;
    }

	public void draw(int scenePos, float[] projectionMat, SPBasic basicSP, SPVideoMP mediaPlayerSP, SPDecodedVideo decodedSP) {
        int meshCount = mMeshList == null ? 0 : mMeshList.size();

        if(mIsBackgroundColor) {
			// glClearColor takes red, green, blue, alpha, so the alpha stored at index 0 goes
			// last.
			GLES20.glClearColor(mBGColorARGB[1], mBGColorARGB[2], mBGColorARGB[3], mBGColorARGB[0]);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}

		// Without sequencing every mesh draws at the same position, with its sibling drawn before
		// it.
		if(meshCount == 1 || mIsSequencial == false) {

			for(int i=0; i<meshCount; i++) {
                int meshPos = scenePos;
				Mesh tmpMesh = mMeshList.get(i);
				Mesh tmpMesh_sibiling = tmpMesh.getSibiling();
				if(tmpMesh_sibiling != null) {
					drawMeshByType(tmpMesh_sibiling, meshPos, projectionMat, basicSP, mediaPlayerSP, decodedSP);
				}
		    	drawMeshByType(tmpMesh, meshPos, projectionMat, basicSP, mediaPlayerSP, decodedSP);
			}
		} else {
			int drawCnt = 0;
			int delaySum = 0;

			// Counts the meshes whose start has been reached by summing delays in sequence order
			// until the sum exceeds scenePos; mDelays is indexed by mesh, not by sequence slot.
			// E.g. delays 100, 200, 300 and scenePos 250 give sums 100 then 300, so drawCnt is 2.
			for (int i = 0; i < meshCount; i++) {
				int index = mSequence[i];
				drawCnt++;
				delaySum += mDelays[index];
				if (delaySum > scenePos) {
					break;
				}
			}
			delaySum = 0;

			for (int i = 0; i < drawCnt; i++) {
				int index = mSequence[i];	// 미디어팩 순서변경
				// Each mesh is drawn relative to its own start; in the example above the second
				// mesh draws at 250 − 100 = 150.
				int meshPos = scenePos - delaySum;	// 현재 Pos - delay
				Mesh tmpMesh = mMeshList.get(index);
				Mesh tmpMesh_sibiling = tmpMesh.getSibiling();
				if(tmpMesh_sibiling != null) {
					drawMeshByType(tmpMesh_sibiling, meshPos, projectionMat, basicSP, mediaPlayerSP, decodedSP);
				}
            	drawMeshByType(tmpMesh, meshPos, projectionMat, basicSP, mediaPlayerSP, decodedSP);
		    	delaySum += mDelays[index];
			}
		}
        if(mCaptionList != null) {
            drawCaptions(scenePos, projectionMat, basicSP);
        }
        // Comes after all drawing so that every video mesh added to mFrontBuf this frame is known.
        swapVideoMeshBuffer();
    }

    /**
     * Stops and aborts every mesh's media, empties both video lists, restores their first roles
     * and clears the ready flags so preparation runs again.
     */
    public void finished() {
		mFrontBuf.clear();
		mBackBuf.clear();
		mFrontBuf = mVideoMeshes1;
		mBackBuf = mVideoMeshes2;

		if(mMeshList != null) {
	    	for(Mesh m : mMeshList) {
	    		m.mediaStopRelease();
	    		m.abortDecode();
	    	}
		}
		mIsReady = false;
        bitmapPreparing = false;
    }

    /**
     * PHOTO and TEXT use the basic program, while VIDEO picks the media-player or decoded-video
     * program by subtype; any other content type draws nothing.
     */
    private void drawMeshByType(Mesh m, int meshPos, float[] projectionMat, SPBasic basicSP, SPVideoMP mediaPlayerSP, SPDecodedVideo decodedSP) {
    	switch(m.getContentType()){
    	 case PHOTO:
    	 case TEXT:
    	     m.draw(meshPos, projectionMat, basicSP);
    	     break;
    	 case VIDEO:
    		 int subType = m.getContentSubType();
    		 // sub type 0 plays through the media player, others use decoded frames
    		 if(subType == Mesh.SUBTYPE_VIDEO_PREVIEW) {
	    		 m.draw(meshPos, projectionMat, mediaPlayerSP);
	    		 mFrontBuf.add(m);	// save preindex mesh and remove in swap buffer function
	    		 // mediaStart is called on every frame the mesh is drawn.
	    		 m.mediaStart();
    		 } else {
 	    		 m.draw(meshPos, projectionMat, decodedSP);
    		 }
    	     break;
    	}
    }

    private void drawCaptions(int scenePos, float[] projectionMat, SPBasic textSP) {
		for(Mesh m : mCaptionList) {
			m.draw(scenePos, projectionMat, textSP);
		}
    }

	/**
	 * Meshes left in mBackBuf after removing this frame's meshes were drawn last frame but not
	 * this one, so their media is stopped and released. The swap then makes this frame's list the
	 * next frame's back buffer.
	 */
	private void swapVideoMeshBuffer() {
		for(Mesh m : mFrontBuf) {
			mBackBuf.remove(m);
		}

		for(Mesh m : mBackBuf) {
			m.mediaStopRelease();
		}
		mBackBuf.clear();


		if(mFrontBuf == mVideoMeshes1) {
			mFrontBuf = mVideoMeshes2;
			mBackBuf = mVideoMeshes1;
		} else {
			mFrontBuf = mVideoMeshes1;
			mBackBuf = mVideoMeshes2;
		}

	}

	public void rebuild(Context context, boolean isRecord) {
		if(mMeshList != null) {
			for(Mesh m : mMeshList) {
				m.rebuild(context, isRecord);
			}
		}
		if(mCaptionList != null) {
			for(Mesh m : mCaptionList) {
				m.rebuild(context, isRecord);
			}
		}

	}


	@Override
    public int describeContents(){
    	return 0;
    }

	@Override
    public void writeToParcel(Parcel dest, int flags){
		int meshCount = mMeshList == null ? 0 : mMeshList.size();
		int captionCount = mCaptionList == null ? 0 : mCaptionList.size();
		int sequenceCount = mSequence == null ? 0 : mSequence.length;
		int sceneDelaysCount = mDelays == null ? 0 : mDelays.length;

		dest.writeInt(meshCount);
		dest.writeInt(captionCount);
		dest.writeInt(sequenceCount);
		dest.writeInt(sceneDelaysCount);

        dest.writeInt(mIsSequencial ? 1 : 0);
        dest.writeInt(mIsBackgroundColor ? 1 : 0);
        dest.writeFloatArray(mBGColorARGB);
        dest.writeInt(mMaxMeshCount);
        dest.writeInt(mIsEnding ? 1 : 0);

		if(sequenceCount > 0) {
	        dest.writeIntArray(mSequence);
		}
		if(sceneDelaysCount > 0) {
	        dest.writeIntArray(mDelays);
		}
        if(meshCount > 0) {
        	dest.writeList(mMeshList);
        }
        if(captionCount > 0) {
        	dest.writeList(mCaptionList);
        }
	}

	public void readFromParcel(Parcel in){
		int meshCount = in.readInt();
		int captionCount = in.readInt();
		int sequenceCount = in.readInt();
		int sceneDelaysCount = in.readInt();

        mIsSequencial = in.readInt() == 1;
        mIsBackgroundColor = in.readInt() == 1;
        // Reads into the existing four-element array, so the written array must have the same
        // length.
        in.readFloatArray(mBGColorARGB);
        mMaxMeshCount = in.readInt();
        mIsEnding = in.readInt() == 1;

        if(sequenceCount > 0) {
	        mSequence = new int[sequenceCount];
	        in.readIntArray(mSequence);
        }
        if(sceneDelaysCount > 0) {
	        mDelays = new int[sceneDelaysCount];
	        in.readIntArray(mDelays);
        }

        if(meshCount > 0) {
        	// Mesh entries are read with Mesh's class loader into the lists created by the Parcel
        	// constructor.
        	in.readList(mMeshList, Mesh.class.getClassLoader());
        }
        if(captionCount > 0) {
        	in.readList(mCaptionList, Mesh.class.getClassLoader());
        }
	}
}
