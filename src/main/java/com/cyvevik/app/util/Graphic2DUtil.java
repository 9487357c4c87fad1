/*
 * Samples a keyframe track at a given position. keyFrame packs nel keys of width floats each.
 * Column posIndex of every key holds that key's position, read as monotonic in either direction.
 * One key-width of output is written into frame.
 */
package com.cyvevik.app.util;

public class Graphic2DUtil {

	/**
	 * Returns G2DU_OK or G2DU_INVALID_ARGUMENT. The interpolation mode is checked only after
	 * clamping, so an out-of-range position succeeds with any mode.
	 */
	public static int g2duFrameGet(float[] frame, float[] keyFrame, int width,
			int nel, int posIndex, float pos, int interpolation) {
		int result = G2DUConstants.G2DU_OK;
		float t, t2;
		float t3;
		int i, i1, i2;
		int i3, i4;
		boolean is_asc = false;

		if (frame == null || keyFrame == null || width < 1 || nel < 1
				|| posIndex < 0 || posIndex >= width)
			return G2DUConstants.G2DU_INVALID_ARGUMENT;

		// Direction comes from the first and last keys only. Equal positions, including the case
		// nel 1, count as descending, and there either clamp copies key 0.
		if (keyFrame[posIndex] < keyFrame[(nel - 1) * width + posIndex])
			is_asc = true;

		if (is_asc) {
			if (pos <= keyFrame[posIndex]) {
				for (i = 0; i < width; i++) {
					frame[i] = keyFrame[i];
				}
				return G2DUConstants.G2DU_OK;
			}

			if (pos >= keyFrame[(nel - 1) * width + posIndex]) {
				int lastFrameOffset = width * (nel - 1);
				for (i = 0; i < width; i++) {
					frame[i] = keyFrame[lastFrameOffset + i];
				}
				return G2DUConstants.G2DU_OK;
			}

		} else {
			if (pos >= keyFrame[posIndex]) {
				for (i = 0; i < width; i++) {
					frame[i] = keyFrame[i];
				}
				return G2DUConstants.G2DU_OK;
			}

			if (pos <= keyFrame[(nel - 1) * width + posIndex]) {
				int lastFrameOffset = width * (nel - 1);
				for (i = 0; i < width; i++) {
					frame[i] = keyFrame[lastFrameOffset + i];
				}
				return G2DUConstants.G2DU_OK;
			}

		}
		// Find position in the buffer
		i1 = 0;

		// i1 ends as the offset of the last key whose position pos has reached, so that key and
		// the next one bracket pos.
		if (is_asc) {
			for (i = width + posIndex; i < width * nel; i += width) {
				if (pos < keyFrame[i])
					break;
				i1 += width;
			}
		} else {
			for (i = width + posIndex; i < width * nel; i += width) {
				if (pos > keyFrame[i])
					break;
				i1 += width;
			}
		}
		i2 = i1 + width;
		// For example, width 2, nel 3, posIndex 0, keyFrame {0,10, 1,20, 3,40} and pos 2 give i1
		// 2, i2 4 and t 0.5; linear then yields {2, 30}.
		t = (pos - keyFrame[i1 + posIndex])
				/ (keyFrame[i2 + posIndex] - keyFrame[i1 + posIndex]);
		switch (interpolation) {
		case G2DUConstants.G2DU_INTERPOLATION_STEP:
			for (i = 0; i < width; i++) {
				frame[i] = keyFrame[i1 + i];
			}
			break;

		case G2DUConstants.G2DU_INTERPOLATION_LINEAR:
			for (i = 0; i < width; i++) {
				frame[i] = keyFrame[i1 + i] + t
						* (keyFrame[i2 + i] - keyFrame[i1 + i]);
			}
			break;

		case G2DUConstants.G2DU_INTERPOLATION_SPLINE:
			// Catmull-Rom spline; the first and last keys are repeated at the borders
			i3 = i1 == 0 ? i1 : i1 - width;
			i4 = i2 == width * (nel - 1) ? i2 : i2 + width;
			t2 = t * t;
			t3 = t * t2;
			// Halving the powers folds the spline's 0.5 factor into the weights.
			t *= 0.5f;
			t2 *= 0.5f;
			t3 *= 0.5f;
			for (i = 0; i < width; i++) {
				float t1_2 = keyFrame[i1 + i] - keyFrame[i2 + i];
				float t3_0 = keyFrame[i4 + i] - keyFrame[i3 + i];
				frame[i] = keyFrame[i1 + i]
						+ t * (keyFrame[i2 + i] - keyFrame[i3 + i])
						+ t2 * (keyFrame[i3 + i] - keyFrame[i1 + i] - 4.0f * t1_2 - t3_0)
						+ t3 * (3.0f * t1_2 + t3_0);
			}

			break;

		default:
			result = G2DUConstants.G2DU_INVALID_ARGUMENT;
			break;
		}

		return result;
	}
}
