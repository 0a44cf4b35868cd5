/*
 * Extends the small widget with artist and album lines and rewind and fast-forward buttons.
 * Updates run down the hierarchy first: each updateMusicInfo lets PlugInMusicWidgetSmall set art,
 * title and play state, then layers artist and album colour, weight and size from default shared
 * preferences and re-binds clicks. Button images come from custom icon URIs, a theme pack or
 * built-in drawables, and each override calls the superclass before touching the two extra
 * buttons. Clicks send a button-click broadcast carrying a media key code unless HIDE_FF_REWIND is
 * set.
 */
package com.dorriro.plugmusic.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.model.Music;
import com.dorriro.plugmusic.util.PlugInMusicSettings;

public class PlugInMusicWidgetLarge extends PlugInMusicWidgetSmall {
	private static PlugInMusicWidgetLarge sInstance = null;
	public static final ComponentName sComponentName = new ComponentName("com.dorriro.plugmusic", "com.dorriro.plugmusic.widget.PlugInMusicWidgetLarge");
	/**
	 * Hides PlugInMusicWidgetSmall's public constant of the same name; getAlbumArtScale returns
	 * this private value, which is 2 like the parent's.
	 */
	private final int ALBUM_ART_SCALE = 2;
	
	public static synchronized PlugInMusicWidgetLarge getInstance() {
		if (sInstance == null) sInstance = new PlugInMusicWidgetLarge();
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
		// super.onDisabled reaches PlugInMusicWidgetSmall.onDisabled, which also clears that
		// class's own cached instance.
		sInstance = null;
	}
	
	@Override
	public void setCustomDesign(RemoteViews remoteViews, SharedPreferences pref) {
    	super.setCustomDesign(remoteViews, pref);
    	
    	// An empty stored value means no custom icon was chosen, so the built-in drawable is used;
    	// any other string is treated as an image URI.
    	String back = pref.getString(PlugInMusicSettings.sIconNameArray[5], "");
		if (back.length() > 0) remoteViews.setImageViewUri(R.id.widget_btn_rewind, Uri.parse(back));
		else								remoteViews.setImageViewResource(R.id.widget_btn_rewind, R.drawable.icon_osd_bwd);
        
		String forward = pref.getString(PlugInMusicSettings.sIconNameArray[6], "");
		if (forward.length() > 0) remoteViews.setImageViewUri(R.id.widget_btn_forward, Uri.parse(forward));
		else								remoteViews.setImageViewResource(R.id.widget_btn_forward, R.drawable.icon_osd_ff);
	}
	
	@Override
	public PlugInMusicBaseWidget.ThemePackInfo setThemePack(Context context, RemoteViews remoteViews, SharedPreferences pref) {
    	ThemePackInfo info = super.setThemePack(context, remoteViews, pref);
        
        // A null result means the superclass applied no theme pack, and the two seek buttons keep
        // their current images.
        if (info != null) {
	        setThemePackImage(info.res, remoteViews, R.id.widget_btn_rewind, info.themePkgName, "icon_osd_small_skip_bwd");
	        setThemePackImage(info.res, remoteViews, R.id.widget_btn_forward, info.themePkgName, "icon_osd_small_skip_fwd");
        }
        
        return info;
	}

	@Override
	public void initClickEvent(Context context, RemoteViews remoteViews) {
        if (remoteViews != null) {
        	super.initClickEvent(context, remoteViews);
        
        	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        	if (!pref.getBoolean("HIDE_FF_REWIND", false)) {
        		// One intent is reused for both buttons; each PendingIntent captures the intent as
        		// it is when created, so changing the key code extra afterwards does not alter
        		// rewindIntent.
        		Intent intent = new Intent("com.dorriro.pluginmusic.action.BUTTON_CLICK");
	            intent.putExtra("com.dorriro.pluginmusic.EXTRA_KEY_CODE", KeyEvent.KEYCODE_MEDIA_REWIND);
	        	// Request codes 3 and 4 keep the two broadcasts distinct: extras take no part in
	        	// PendingIntent matching, so with one shared code FLAG_UPDATE_CURRENT would
	        	// overwrite the rewind key code with fast-forward.
	        	PendingIntent rewindIntent = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        	remoteViews.setOnClickPendingIntent(R.id.widget_btn_rewind, rewindIntent);	        	
            	
	            intent.putExtra("com.dorriro.pluginmusic.EXTRA_KEY_CODE", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
	        	PendingIntent forwardIntent = PendingIntent.getBroadcast(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	            remoteViews.setOnClickPendingIntent(R.id.widget_btn_forward, forwardIntent);
            } else {
            	// INVISIBLE rather than GONE keeps the buttons' space in the layout, so the
            	// remaining views do not shift.
            	remoteViews.setViewVisibility(R.id.widget_btn_rewind, View.INVISIBLE);
            	remoteViews.setViewVisibility(R.id.widget_btn_forward, View.INVISIBLE);
            }
        }
	}
	
	@Override
	public RemoteViews setDefaultTheme(RemoteViews remoteViews) {
		super.setDefaultTheme(remoteViews);
		remoteViews.setImageViewResource(R.id.widget_btn_rewind, R.drawable.icon_osd_bwd);
    	remoteViews.setImageViewResource(R.id.widget_btn_forward, R.drawable.icon_osd_ff);
    	return remoteViews;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public RemoteViews updateMusicInfo(final Context context, final boolean isPlaying, final Music music) {
    	// PlugInMusicWidgetSmall's three-argument version calls updateMusicInfo with a null
    	// bitmap, which dispatches to this class's four-argument override, so artist and album are
    	// already set once before the code below sets them again. That chain returns null when
    	// music is null; the null check below and the one in initClickEvent then make this method
    	// return null.
    	RemoteViews remoteViews = super.updateMusicInfo(context, isPlaying, music);
        
        if(music != null) {
        	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        	int artistColor, albumColor;
        	
        	// Artist and album colours share one try, so an invalid artist colour skips the album
        	// colour; the default "ffffff" parses as "#ffffff".
        	try {
    			artistColor = Color.parseColor("#" + pref.getString("TEXT_ARTIST_COLOR", "ffffff"));
    			remoteViews.setInt(R.id.widget_text_artist, "setTextColor", artistColor);
    			
    			albumColor = Color.parseColor("#" + pref.getString("TEXT_ALBUM_COLOR", "ffffff"));
    			remoteViews.setInt(R.id.widget_text_album, "setTextColor", albumColor);
    		} catch (IllegalArgumentException e) {
    			Toast.makeText(context, context.getString(R.string.warning_color), Toast.LENGTH_SHORT).show();
    			e.printStackTrace();
    		}
        	
        	if (pref.getBoolean("TEXT_ARTIST_BOLD", true)) remoteViews.setTextViewText(R.id.widget_text_artist, Html.fromHtml("<b>" + music.getArtist() + "</b>"));
        	else remoteViews.setTextViewText(R.id.widget_text_artist, music.getArtist());		
        	remoteViews.setFloat(R.id.widget_text_artist, "setTextSize", pref.getFloat("TEXT_ARTIST_SIZE", 12f));
			
        	String album = music.getAlbum();
        	if (pref.getBoolean("TEXT_ALBUM_BOLD", true)) remoteViews.setTextViewText(R.id.widget_text_album, Html.fromHtml("<b>" + album + "</b>"));
        	else remoteViews.setTextViewText(R.id.widget_text_album, album);		
        	remoteViews.setFloat(R.id.widget_text_album, "setTextSize", pref.getFloat("TEXT_ALBUM_SIZE", 12f));
        }
        
        // Calls inside the superclass already dispatch to this class's initClickEvent, so this
        // call binds the same handlers again; with null views it does nothing.
        initClickEvent(context, remoteViews);

        return remoteViews;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public RemoteViews updateMusicInfo(final Context context, final boolean isPlaying, final Music music, final Bitmap bitmap) {
    	// The parent sets album art from bitmap, falling back to Music.getAlbumArt at
    	// getAlbumArtScale when bitmap is null, plus title and play state, and returns null when
    	// music is null.
    	RemoteViews remoteViews = super.updateMusicInfo(context, isPlaying, music, bitmap);
        
        if(music != null) {
        	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        	int artistColor, albumColor;
        	
        	try {
    			artistColor = Color.parseColor("#" + pref.getString("TEXT_ARTIST_COLOR", "ffffff"));
    			remoteViews.setInt(R.id.widget_text_artist, "setTextColor", artistColor);
    			
    			albumColor = Color.parseColor("#" + pref.getString("TEXT_ALBUM_COLOR", "ffffff"));
    			remoteViews.setInt(R.id.widget_text_album, "setTextColor", albumColor);
    		} catch (IllegalArgumentException e) {
    			Toast.makeText(context, context.getString(R.string.warning_color), Toast.LENGTH_SHORT).show();
    			e.printStackTrace();
    		}
        	
        	if (pref.getBoolean("TEXT_ARTIST_BOLD", true)) remoteViews.setTextViewText(R.id.widget_text_artist, Html.fromHtml("<b>" + music.getArtist() + "</b>"));
        	else remoteViews.setTextViewText(R.id.widget_text_artist, music.getArtist());		
        	remoteViews.setFloat(R.id.widget_text_artist, "setTextSize", pref.getFloat("TEXT_ARTIST_SIZE", 12f));
			
        	String album = music.getAlbum();
        	if (pref.getBoolean("TEXT_ALBUM_BOLD", true)) remoteViews.setTextViewText(R.id.widget_text_album, Html.fromHtml("<b>" + album + "</b>"));
        	else remoteViews.setTextViewText(R.id.widget_text_album, album);		
        	remoteViews.setFloat(R.id.widget_text_album, "setTextSize", pref.getFloat("TEXT_ALBUM_SIZE", 12f));
        }
        
        initClickEvent(context, remoteViews);

        return remoteViews;
	}
    
    @Override
    public int getAlbumArtScale() {
		return ALBUM_ART_SCALE;
	}
    
    @Override
	public int getDefaultAlbumArtId() {
		return R.drawable.albumart_for_mid;
	}
	
	@Override
	public String getDefaultAlbumArtName() {
		return "albumart_for_mid";
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.plug_in_music_widget_4x2_n;
	}
	
	@Override
	public int getWidgetType() {
		return WIDGET_TYPE_LARGE;
	}
}
