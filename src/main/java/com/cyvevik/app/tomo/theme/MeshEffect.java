/*
 * One timed effect, giving its type, position span, start and end values and component count, as
 * read by KeyFrameBuilder.
 */
package com.cyvevik.app.tomo.theme;

public class MeshEffect {
	public final static int EFFECT_TYPE_ROTATE = 0;
	public final static int EFFECT_TYPE_TRANSLATE = 1;
	public final static int EFFECT_TYPE_ZOOM = 2;
	public final static int EFFECT_TYPE_BLENDING = 3;

	int mType;

	float mStartPos;
	float mEndPos;

	float[] mStartValue;
	float[] mEndValue;

	int mValueComponentCount;

    public MeshEffect(){
    }
}
