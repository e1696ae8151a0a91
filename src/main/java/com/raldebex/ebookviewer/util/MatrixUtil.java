/*
 * Reads a single entry of an Android Matrix by copying all nine values into a new array and
 * picking one index.
 */
package com.raldebex.ebookviewer.util;

import android.graphics.Matrix;

public class MatrixUtil {
	private static float getValue(Matrix matrix, int index) {
		float[] value = new float[9];
		matrix.getValues(value);
		return value[index];
	}

	/** @return the matrix's x scale */
	public static float getScale(Matrix matrix) {
		// This equals the zoom only when x and y are scaled alike and the matrix has no rotation.
		return getValue(matrix, Matrix.MSCALE_X);
	}

	public static float getTransX(Matrix matrix) {
		return getValue(matrix, Matrix.MTRANS_X);
	}

	public static float getTransY(Matrix matrix) {
		return getValue(matrix, Matrix.MTRANS_Y);
	}
}
