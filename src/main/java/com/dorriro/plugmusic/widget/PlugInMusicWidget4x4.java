/*
 * Declares the 4x4 variant of the large widget: it reuses all rendering and click logic from
 * PlugInMusicWidgetLarge and changes only the layout, widget type, default album art and album-art
 * scale, keeping its own lazily created instance.
 */
package com.dorriro.plugmusic.widget;

import android.content.ComponentName;
import android.content.Context;

import com.dorriro.plugmusic.R;

public class PlugInMusicWidget4x4 extends PlugInMusicWidgetLarge {
	private static PlugInMusicWidget4x4 sInstance = null;
	public static final ComponentName sComponentName = new ComponentName("com.dorriro.plugmusic", "com.dorriro.plugmusic.widget.PlugInMusicWidget4x4");
	/**
	 * Returned by getAlbumArtScale; PlugInMusicWidgetSmall passes it to Music.getAlbumArt when no
	 * bitmap is supplied, and it is 1 here against 2 in the parent.
	 */
	private final int ALBUM_ART_SCALE = 1;
	
	public static synchronized PlugInMusicWidget4x4 getInstance() {
		if (sInstance == null) sInstance = new PlugInMusicWidget4x4();
		return sInstance;
	}
	
    public static synchronized void releaseInstance() {
    	if (sInstance != null) sInstance = null;
    }
	
	@Override
	public ComponentName getComponentName() {
		return sComponentName;
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		sInstance = null;
	}

    @Override
    public int getAlbumArtScale() {
		return ALBUM_ART_SCALE;
	}
    
	@Override
	public int getDefaultAlbumArtId() {
		return R.drawable.albumart_for_large;
	}
	
	@Override
	public String getDefaultAlbumArtName() {
		return "albumart_for_large";
	}

	@Override
	public int getLayoutId() {
		return R.layout.plug_in_music_widget_4x4_n;
	}
	
	@Override
	public int getWidgetType() {
		return WIDGET_TYPE_SCREEN_SIZE;
	}
}
