/*
 * Reads the activity's default display metrics once, at construction, into float fields and logs
 * them. The height is reduced by the caller's status bar height, except on a few listed device
 * models, which keep the full height and record a status bar height of 0. Getters return the
 * stored values, and setters overwrite them directly with no recalculation between fields.
 */
package com.raldebex.ebookviewer.component;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

public class DisplayInfo {
	public static final float BASIS_DENSITY = 1.5f;
	public static final float HONYCOMB_DENSITY = 1.0f;
	private float mDensity;
	private float mDensityDpi;
	private float mScaledDensity;
	private float mWidthPixels;
	private float mHeightPixels;
	private float mStatusBarHeight;
	private float mXDpi;
	private float mYDpi;

	public DisplayInfo(final Activity activity, final float pStatusbarHeight) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		mDensityDpi = dm.densityDpi;
		mScaledDensity = dm.scaledDensity;
		mWidthPixels = dm.widthPixels;

		//listed models keep the full height and no status bar offset
        if ( "MZ604,FAR75A,FAR70A,".indexOf(Build.MODEL + ",") >= 0 )
        {
            this.mHeightPixels = dm.heightPixels;
            this.mStatusBarHeight = 0f;
        }
        else
        {
            // For example, 1280 pixels with a 50-pixel status bar stores 1230 and keeps 50 as the
            // status bar height.
            this.mHeightPixels = dm.heightPixels - pStatusbarHeight;
            this.mStatusBarHeight = pStatusbarHeight;
        }

		mXDpi = dm.xdpi;
		mYDpi = dm.ydpi;

		// Logs the status bar height as it was passed in, even when a listed model stores 0.
		Log.d("DisplayInfo", "statusbarHeight=" + pStatusbarHeight);
		Log.d("DisplayInfo", "density=" + mDensity);
		Log.d("DisplayInfo", "densityDpi=" + mDensityDpi);
		Log.d("DisplayInfo", "scaledDensity=" + mScaledDensity);
		Log.d("DisplayInfo", "widthPixels=" + mWidthPixels);
		Log.d("DisplayInfo", "heightPixels=" + mHeightPixels);
		Log.d("DisplayInfo", "xDpi=" + mXDpi);
		Log.d("DisplayInfo", "yDpi=" + mYDpi);
	}

	/**
	 * @return the density
	 */
	public float getDensity() {
		return mDensity;
	}

	/**
	 * @return the densityDpi
	 */
	public float getDensityDpi() {
		return mDensityDpi;
	}

	/**
	 * @return the scaledDensity
	 */
	public float getScaledDensity() {
		return mScaledDensity;
	}

	/**
	 * @return the widthPixels
	 */
	public float getWidthPixels() {
		return mWidthPixels;
	}

	/**
	 * @return the heightPixels
	 */
	public float getHeightPixels() {
		return mHeightPixels;
	}

	/**
	 * @return the xDpi
	 */
	public float getXDpi() {
		return mXDpi;
	}

	/**
	 * @return the yDpi
	 */
	public float getYDpi() {
		return mYDpi;
	}

	public void setDensity(float pDensity) {
		this.mDensity = pDensity;
	}

	public void setDensityDpi(float pDensityDpi) {
		this.mDensityDpi = pDensityDpi;
	}

	public void setScaledDensity(float pScaledDensity) {
		this.mScaledDensity = pScaledDensity;
	}

	public void setWidthPixels(float pWidthPixels) {
		this.mWidthPixels = pWidthPixels;
	}

	/**
	 * Stores the value as given, with no status bar height subtracted, unlike the constructor.
	 */
	public void setHeightPixels(float pHeightPixels) {
		this.mHeightPixels = pHeightPixels;
	}

	public void setXDpi(float pXDpi) {
		this.mXDpi = pXDpi;
	}

	public void setYDpi(float mYDpi) {
		this.mYDpi = mYDpi;
	}

	/**
	 * @return the mStatusBarHeight
	 */
	public float getmStatusBarHeight() {
		return mStatusBarHeight;
	}

	/**
	 * @param mStatusBarHeight the mStatusBarHeight to set
	 */
	public void setmStatusBarHeight(float mStatusBarHeight) {
		this.mStatusBarHeight = mStatusBarHeight;
	}

}
