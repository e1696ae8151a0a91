/*
 * Static holder for the book's width and height, the status bar height, the Resources object and
 * the package name, plus helpers that look up resource IDs by name and type. setResources and
 * setPackageName must be called before any lookup, since every lookup helper goes through res and
 * packageName.
 */
package com.raldebex.ebookviewer.global;

import android.content.res.Resources;

/**
 * AppInfo.java共用參數
 */

public class AppInfo {
	static int bookWi, bookHi;	//書的實際寬、高
	
	public static final int getBookHi() {
		return bookHi;
	}

	public static final void setBookHi(int bookHi) {
		AppInfo.bookHi = bookHi;
	}

	public static final int getBookWi() {
		return bookWi;
	}

	public static final void setBookWi(int bookWi) {
		AppInfo.bookWi = bookWi;
	}

	/**
	 * Status Bar Height
	 */
	static float statusBarHeight;
	public static float getStatusBarHeight() {
		return statusBarHeight;
	}
	public static void setStatusBarHeight(float statusBarHeight) {
		AppInfo.statusBarHeight = statusBarHeight;
	}
	
	
	static Resources res;
	public static Resources getResources() {
		return res;
	}
	public static void setResources(Resources r) {
		res = r;
	}
	
	static String packageName;
	public static String getPackageName() {
		return packageName;
	}
	public static void setPackageName(String name) {
		packageName = name;
	}
	/**
	 * Resources.getIdentifier returns 0 when no resource matches; for example,
	 * getLayoutIdentifier("main") asks for the layout named "main" in packageName.
	 */
	public static int getIdentifier(String name, String type) {
		return res.getIdentifier(name, type, packageName);
	}
	public static int getLayoutIdentifier(String name) {
		return getIdentifier(name, "layout");
	}
	public static int getIdIdentifier(String name) {
		return getIdentifier(name, "id");
	}
	public static int getDrawableIdentifier(String name) {
		return getIdentifier(name, "drawable");
	}
	public static int getStringIdentifier(String name){
		return getIdentifier(name, "string");
	}
	/**
	 * An unknown name resolves to ID 0, for which Resources.getString throws
	 * Resources.NotFoundException; getStringArray behaves the same way.
	 */
	public static String getString(String name) {
		return res.getString(getStringIdentifier(name));
	}
	public static int getAnimIdentifier(String name) {
		return getIdentifier(name, "anim");
	}
	public static String[] getStringArray(String name) {
		return res.getStringArray(getIdentifier(name, "array"));
	}
}
