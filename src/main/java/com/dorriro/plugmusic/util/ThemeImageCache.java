/*
 * Keeps one static LruCache of theme bitmaps keyed by string; default entry sizing caps it at ten
 * bitmaps.
 */
package com.dorriro.plugmusic.util;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class ThemeImageCache {
	
	public static LruCache<String, Bitmap> sThemeCache;
	
	static {
		sThemeCache = new LruCache<String, Bitmap>(10);
	}
	
	public static Bitmap getThemeImage(String key){
		return getThemeImageFromCache(key);
	}
	
	public static Bitmap getThemeImageFromCache(String key){
		return null;
	}
}
