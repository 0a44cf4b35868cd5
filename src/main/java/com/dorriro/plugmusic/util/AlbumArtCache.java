/*
 * Holds one static LruCache of bitmaps keyed by string, capped at ten entries by default sizing.
 */
package com.dorriro.plugmusic.util;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class AlbumArtCache {
	
	public static LruCache<String, Bitmap> sArtCache;
	
	static {
		sArtCache = new LruCache<String, Bitmap>(10);
	}
	
	public static Bitmap getAlbumArtFromCache(String key){
		return null;
	}
	
}
