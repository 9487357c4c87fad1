/*
 * Turns a set of timed mesh effects into a flat keyframe table for animating a mesh. Callers chain
 * addEffect once per effect and then call build. build sorts the start and end positions and drops
 * repeats, making one row per position. It writes each effect's start and end values into its
 * column group, then lets prvFillValue fill the remaining cells of each group by copying or by
 * linear interpolation. Each row holds the position, then rotation angle and axis, translation,
 * scale and RGBA blending.
 */
package com.cyvevik.app.tomo.theme;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class KeyFrameBuilder {
    /**
     * Column offsets within one row of the table returned by build; each group of consecutive
     * columns is filled together, starting at ROTATE_ANGLE (4 values), TRANSLATE_X (3), SCALE_X
     * (3) and BLEND_RED (4).
     */
    static public final class Columns {
        static public final int POSITION = 0;
    	static public final int ROTATE_ANGLE = 1;
    	static public final int ROTATE_AXIS_X = 2;
    	static public final int ROTATE_AXIS_Y = 3;
    	static public final int ROTATE_AXIS_Z = 4;
    	static public final int TRANSLATE_X = 5;
        static public final int TRANSLATE_Y = 6;
        static public final int TRANSLATE_Z = 7;
        static public final int SCALE_X = 8;
        static public final int SCALE_Y = 9;
        static public final int SCALE_Z = 10;
        static public final int BLEND_RED = 11;
        static public final int BLEND_GREEN = 12;
        static public final int BLEND_BLUE = 13;
        static public final int BLEND_ALPHA = 14;

        static public final int NUM_OF_COLUMNS = 15;
    };

    // marks a cell that has no value yet
    private static final float EMPTY_MARK = -3739.2354f;


    /**
     * mKeyList gets two keys per addEffect call, the start and end positions; build sorts it and
     * removes repeats in place, so this state carries over into later calls.
     */
    ArrayList<MeshEffect> mEffectList = new ArrayList<MeshEffect>();
    ArrayList<Float> mKeyList = new ArrayList<Float>();

    public KeyFrameBuilder() {
    }

    /**
     * Example: start 100 with duration 50 gives keys 100 and 150. The component count comes from
     * startValue, so endValue needs at least as many entries; returning this allows chaining.
     */
    public KeyFrameBuilder addEffect(int start, int duration, int type, float[] startValue, float[] endValue) {
    	MeshEffect effect = new MeshEffect();

    	effect.mStartPos = start;
    	effect.mEndPos = (start + duration);
        effect.mType = type;
        effect.mStartValue = startValue;
        effect.mEndValue = endValue;
        effect.mValueComponentCount = startValue.length;
        mEffectList.add(effect);

       	mKeyList.add(effect.mStartPos);
    	mKeyList.add(effect.mEndPos);
    	return this;
    }

    /**
     * Returns a row at rest: position, angle, translation and blend colour zero, rotation axis (0,
     * 0, 1), scale 1 and alpha 1.
     */
    public static float[] createDefaultFrame() {
        float[] ret = new float [Columns.NUM_OF_COLUMNS];
        ret[Columns.ROTATE_AXIS_Z] = 1.0f;
        ret[Columns.SCALE_X] = 1.0f;
        ret[Columns.SCALE_Y] = 1.0f;
        ret[Columns.SCALE_Z] = 1.0f;
        ret[Columns.BLEND_ALPHA] = 1.0f;

        return ret;
    }

    /**
     * Writes the same rest values into an existing array, which needs at least
     * Columns.NUM_OF_COLUMNS entries.
     */
    public static void fillDefaultFrameValue(float[] ret) {
        ret[Columns.POSITION] = 0.0f;
        ret[Columns.ROTATE_ANGLE] = 0.0f;
        ret[Columns.ROTATE_AXIS_X] = 0.0f;
        ret[Columns.ROTATE_AXIS_Y] = 0.0f;
        ret[Columns.ROTATE_AXIS_Z] = 1.0f;
        ret[Columns.TRANSLATE_X] = 0.0f;
        ret[Columns.TRANSLATE_Y] = 0.0f;
        ret[Columns.TRANSLATE_Z] = 0.0f;
        ret[Columns.SCALE_X] = 1.0f;
        ret[Columns.SCALE_Y] = 1.0f;
        ret[Columns.SCALE_Z] = 1.0f;
        ret[Columns.BLEND_RED] = 0.0f;
        ret[Columns.BLEND_GREEN] = 0.0f;
        ret[Columns.BLEND_BLUE] = 0.0f;
        ret[Columns.BLEND_ALPHA] = 1.0f;
    }


    /**
     * Returns keyCount × NUM_OF_COLUMNS floats in row-major order, one row per distinct position
     * in ascending order, or null when no effect was added.
     */
    public float[] build() {
    	Collections.sort(mKeyList);

    	// remove equal keys
    	int keyCount = mKeyList.size();
    	if(keyCount > 0) {
        	float tempValue = mKeyList.get(keyCount - 1);
    		// Walking backward over the sorted keys keeps equal values adjacent, and removing by
    		// index never skips an unvisited entry; e.g. 0, 10, 10, 20 becomes 0, 10, 20.
    		for(int i=keyCount-2; i>=0; i--) {
                float i_value = mKeyList.get(i);
                if(i_value == tempValue) {
                	mKeyList.remove(i);
                } else {
    	        	tempValue = i_value;
                }
    		}

    		keyCount = mKeyList.size();
    		if(keyCount <= 0) {
    			return null;
    		}


        	float[] result = new float[keyCount * Columns.NUM_OF_COLUMNS];
        	int idx = 0;
    		// 0번째 칼럼 채움 (position 채움)
    		for(int i=0; i<keyCount; i++) {
            	result[idx + 0] = mKeyList.get(i);
            	// Every non-position cell starts as EMPTY_MARK so prvFillValue can tell which rows
            	// an effect actually set.
            	for(int j=1; j<Columns.NUM_OF_COLUMNS; j++) {
            		result[idx + j] = EMPTY_MARK;
            	}
            	idx += Columns.NUM_OF_COLUMNS;
        	}

        	// 해당 칼럼 채움 (transform, blending 채움)
        	for(MeshEffect effect : mEffectList) {
        		int colIdx = prvGetColFirstIdx(effect.mType);
            	for(int i=0; i<keyCount; i++) {
            		// An effect writes only the rows at exactly its start and end positions; where
            		// effects of one type share a row, the later one in mEffectList overwrites the
            		// earlier.
            		if(mKeyList.get(i) == effect.mStartPos) {
            			idx = i * Columns.NUM_OF_COLUMNS;
            			for(int j=0; j<effect.mValueComponentCount; j++) {
            				result[idx + colIdx + j] = effect.mStartValue[j];
            			}
            		} else if (mKeyList.get(i) == effect.mEndPos) {
            			idx = i * Columns.NUM_OF_COLUMNS;
            			for(int j=0; j<effect.mValueComponentCount; j++) {
            				result[idx + colIdx + j] = effect.mEndValue[j];
            			}
            		}

            	}
        	}

        	// fill values for each row
        	prvFillValue(result, Columns.NUM_OF_COLUMNS, keyCount, Columns.POSITION, Columns.ROTATE_ANGLE, new float[]{0.0f, 0.0f, 0.0f, 1.0f});
        	// Each column group is filled on its own; the defaults match createDefaultFrame and
        	// reach every row only when no effect of that type exists.
        	prvFillValue(result, Columns.NUM_OF_COLUMNS, keyCount, Columns.POSITION, Columns.TRANSLATE_X, new float[]{0.0f, 0.0f, 0.0f});
            prvFillValue(result, Columns.NUM_OF_COLUMNS, keyCount, Columns.POSITION, Columns.SCALE_X, new float[]{1.0f, 1.0f, 1.0f});
            prvFillValue(result, Columns.NUM_OF_COLUMNS, keyCount, Columns.POSITION, Columns.BLEND_RED, new float[]{0.0f, 0.0f, 0.0f, 1.0f});

        	return result;
    	} else {
    		return null;
    	}
    }


    /**
     * Any type other than the four listed leaves 0, which is the POSITION column.
     */
    private int prvGetColFirstIdx(int type) {
    	int colIdx = 0;
    	switch(type) {
    	 case MeshEffect.EFFECT_TYPE_ROTATE:
    		 colIdx = Columns.ROTATE_ANGLE;
    		 break;
    	 case MeshEffect.EFFECT_TYPE_TRANSLATE:
    		 colIdx = Columns.TRANSLATE_X;
    		 break;
         case MeshEffect.EFFECT_TYPE_ZOOM:
        	 colIdx = Columns.SCALE_X;
        	 break;
         case MeshEffect.EFFECT_TYPE_BLENDING:
        	 colIdx = Columns.BLEND_RED;
        	 break;
    	}
    	return colIdx;
    }


    /**
     * Fills the EMPTY_MARK cells of the group starting at col. Rows before the first set row copy
     * that row, and rows between two set rows are interpolated by position. Rows after the last
     * set row copy it, or take defaultValues when no row was set. Only the group's first column
     * decides whether a row counts as set.
     */
    private void prvFillValue(float[] keyFrames, int colCount, int rowCount, int posColIdx, int col, float[] defaultValues) {
    	int valueComponentCount = defaultValues.length;
    	int lastPeakRowIdx = -1;
    	int startIdx, destIdx, tempRowIdx;

    	// fill all blank columns, then fill pre/post effects : linear interpolation
    	startIdx = 0;
    	for(int rowIdx=0; rowIdx< rowCount; rowIdx++) {
    		if(keyFrames[startIdx + col] == EMPTY_MARK) {
    			startIdx += colCount;
    		} else {
    			destIdx = startIdx - colCount;
    			tempRowIdx = rowIdx - 1;
    			while(tempRowIdx > lastPeakRowIdx) {
	    			if(lastPeakRowIdx < 0) {
	    				for(int i=col; i<col+valueComponentCount; i++) {
	    					keyFrames[destIdx + i] = keyFrames[startIdx + i];
	    				}
	    			} else {
	    				float lastPos = keyFrames[lastPeakRowIdx * colCount + posColIdx];
	    				float nextPos = keyFrames[startIdx + posColIdx];
	    				float curPos = keyFrames[destIdx + posColIdx];
	    				for(int i=col; i<col+valueComponentCount; i++) {
	    					float lastValue = keyFrames[lastPeakRowIdx * colCount + i];
	    					float nextValue = keyFrames[startIdx + i];
	    					// Example: positions 0, 10, 20 with translate X set to 0 at 0 and 10
	    					// at 20 give row 10 the value 0 + (10 − 0) × (10 − 0) / (20 − 0) = 5.
	    					float curValue = lastValue + (nextValue - lastValue) * (curPos - lastPos) / (nextPos - lastPos);
	    					keyFrames[destIdx + i] = curValue;
	    				}
	    			}
	    			destIdx -= colCount;
	    			tempRowIdx--;
    			}
    			lastPeakRowIdx = rowIdx;
    			startIdx += colCount;
    		}
    	}

    	float[] lastValue = defaultValues.clone();
    	if(lastPeakRowIdx >= 0) {
    		startIdx = lastPeakRowIdx * colCount + col;
	    	for(int i=0; i<valueComponentCount; i++) {
	    		lastValue[i] = keyFrames[startIdx++];
	    	}
		}
    	startIdx = (rowCount - 1) * colCount;
    	for(int rowIdx=rowCount-1; rowIdx>lastPeakRowIdx; rowIdx--) {
    		destIdx = startIdx + col;
    		for(int i=0; i<valueComponentCount; i++) {
    			keyFrames[destIdx++] = lastValue[i];
    		}
			startIdx -= colCount;
    	}
    }

    /**
     * Logs the table under the tag KeyFrame, with a comma before each value and a line break after
     * each full row.
     */
    private void prvPrintKeyframe(float[] ret) {
        String text = "";
        for (int i = 0; i < ret.length; i++) {
            text +=  ", " + ret[i];
            if(i % Columns.NUM_OF_COLUMNS == Columns.NUM_OF_COLUMNS - 1) {
                text += "\n";
            }
        }
        Log.d("KeyFrame", text);
    }
}
