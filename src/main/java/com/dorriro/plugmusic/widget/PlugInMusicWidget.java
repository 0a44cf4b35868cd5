/*
 * Renders the basic music widget: each update rebuilds the remote view tree from getRemoteViews,
 * paints the title, artist and album text with colour, weight and size from default shared
 * preferences, toggles the play button and then attaches click handlers. Click handling builds on
 * the square-button setup inherited from PlugInMusicWidgetMini and adds a tap on the info frame
 * that opens the activity returned by PlugInMusicUtil.getPlayerIntent. A lazily created per-class
 * instance is cached in sInstance and cleared by releaseInstance or onDisabled.
 */
package com.dorriro.plugmusic.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.model.Music;
import com.dorriro.plugmusic.util.PlugInMusicUtil;

public class PlugInMusicWidget extends PlugInMusicWidgetMini {
	/**
	 * Hides the parent's field of the same name, so each widget class keeps its own cached
	 * instance.
	 */
	private static PlugInMusicWidget sInstance = null;
	public static final ComponentName sComponentName = new ComponentName("com.dorriro.plugmusic", "com.dorriro.plugmusic.widget.PlugInMusicWidget");
	
	/**
	 * Creates the instance on first call; synchronized on the class so two threads cannot both see
	 * null and build two instances.
	 */
	public static synchronized PlugInMusicWidget getInstance() {
		if (sInstance == null) sInstance = new PlugInMusicWidget();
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
		// super.onDisabled runs PlugInMusicWidgetMini.onDisabled, which clears that class's own
		// cached instance too, so disabling this widget empties both caches.
		sInstance = null;
	}
	
	@Override
	public void initClickEvent(Context context, RemoteViews remoteViews) {
        if (remoteViews != null) {
        	super.initClickEvent(context, remoteViews);
        
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// getPlayerIntent may return null, in which case the info frame gets no launch action
			// from this method.
			Intent intent = PlugInMusicUtil.getPlayerIntent(context, pref);
        	if (intent != null) {
				final PendingIntent playerLaunchIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        	remoteViews.setOnClickPendingIntent(R.id.widget_frame_info, playerLaunchIntent);
	        }
        }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public RemoteViews updateMusicInfo(final Context context, final boolean isPlaying, final Music music) {
    	final RemoteViews remoteViews = getRemoteViews(context);
    	
        if(music != null) {
        	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        	
        	// One try covers all three colours, so a bad title colour aborts before artist and
        	// album are coloured; a stored "ff8800" becomes "#ff8800" and parses, while "xyz"
        	// throws and shows the warning toast.
        	try {
    			int titleColor = Color.parseColor("#" + pref.getString("TEXT_TITLE_COLOR", "ffffff"));
    			remoteViews.setInt(R.id.widget_text_title, "setTextColor", titleColor);
    			
    			int artistColor = Color.parseColor("#" + pref.getString("TEXT_ARTIST_COLOR", "ffffff"));
    			remoteViews.setInt(R.id.widget_text_artist, "setTextColor", artistColor);
    			
    			int albumColor = Color.parseColor("#" + pref.getString("TEXT_ALBUM_COLOR", "ffffff"));
    			remoteViews.setInt(R.id.widget_text_album, "setTextColor", albumColor);
    		} catch (IllegalArgumentException e) {
    			Toast.makeText(context, context.getString(R.string.warning_color), Toast.LENGTH_SHORT).show();
    			e.printStackTrace();
    		}
        	
        	// Bold is produced by wrapping the text in <b> and parsing it as HTML; each bold flag
        	// defaults to true when unset.
        	if (pref.getBoolean("TEXT_TITLE_BOLD", true)) remoteViews.setTextViewText(R.id.widget_text_title, Html.fromHtml("<b>" + music.getTitle() + "</b>"));
        	else remoteViews.setTextViewText(R.id.widget_text_title, music.getTitle());		
        	remoteViews.setFloat(R.id.widget_text_title, "setTextSize", pref.getFloat("TEXT_TITLE_SIZE", 14f));
        	
        	if (pref.getBoolean("TEXT_ARTIST_BOLD", true)) remoteViews.setTextViewText(R.id.widget_text_artist, Html.fromHtml("<b>" + music.getArtist() + "</b>"));
        	else remoteViews.setTextViewText(R.id.widget_text_artist, music.getArtist());		
        	remoteViews.setFloat(R.id.widget_text_artist, "setTextSize", pref.getFloat("TEXT_ARTIST_SIZE", 12f));
			
        	String album = music.getAlbum();
        	if (pref.getBoolean("TEXT_ALBUM_BOLD", true)) remoteViews.setTextViewText(R.id.widget_text_album, Html.fromHtml(" <b>" + album + "</b>"));
        	else remoteViews.setTextViewText(R.id.widget_text_album, album);		
        	remoteViews.setFloat(R.id.widget_text_album, "setTextSize", pref.getFloat("TEXT_ALBUM_SIZE", 12f));
        	
        	togglePlayButton(context, remoteViews, isPlaying, pref);
        }
        
        // Runs even when music is null, so a refresh without a track still binds the click
        // handlers on the freshly built views.
        initClickEvent(context, remoteViews);

        return remoteViews;
	}

	@Override
	public int getLayoutId() {
		return R.layout.plug_in_widget_layout_n;
	}

	@Override
	public int getWidgetType() {
		return WIDGET_TYPE_BASIC;
	}
}
