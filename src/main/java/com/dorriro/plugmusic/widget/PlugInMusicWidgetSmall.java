/*
 * Renders the small widget with album art, a title and the play button, and is the base that
 * PlugInMusicWidgetLarge builds on. The three-argument updateMusicInfo forwards to the
 * four-argument one with a null bitmap through a virtual call, so subclasses overriding the
 * four-argument form are reached from both entry points. Art, title styling and click bindings are
 * read from default shared preferences on each update, and no views are built when music is null.
 */
package com.dorriro.plugmusic.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.activity.PIMTabFragmentActivity;
import com.dorriro.plugmusic.model.Music;
import com.dorriro.plugmusic.util.PlugInMusicUtil;

public class PlugInMusicWidgetSmall extends PlugInMusicBaseWidget {
	private static PlugInMusicWidgetSmall sInstance = null;
	public static final ComponentName sComponentName = new ComponentName("com.dorriro.plugmusic", "com.dorriro.plugmusic.widget.PlugInMusicWidgetSmall");
	public static final int ALBUM_ART_SCALE = 2;
	
	public static synchronized PlugInMusicWidgetSmall getInstance() {
		if (sInstance == null) sInstance = new PlugInMusicWidgetSmall();
		return sInstance;
	}
	
    public static synchronized void releaseInstance() {
    	if (sInstance != null) sInstance = null;
    }
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		sInstance = null;
	}

	@Override
	public ComponentName getComponentName() {
		return sComponentName;
	}
	
	@Override
	public RemoteViews updateMusicInfo(final Context context, final boolean isPlaying, final Music music) {
		return updateMusicInfo(context, isPlaying, music, null);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public RemoteViews updateMusicInfo(final Context context, final boolean isPlaying, final Music music, final Bitmap bitmap) {
		// Stays null when music is null, so callers and subclasses get null back and must check
		// for it.
		RemoteViews remoteViews = null;
		
		if (music != null) {
			remoteViews = getRemoteViews(context);

        	// A supplied bitmap wins; otherwise art is loaded from the track at getAlbumArtScale,
        	// for example scale 1 for PlugInMusicWidget4x4, and setDefaultAlbumArt is used when
        	// that yields null.
        	Bitmap albumart = (bitmap != null) ? bitmap : music.getAlbumArt(context, getAlbumArtScale());
        	if (albumart != null) {
        		remoteViews.setImageViewBitmap(R.id.widget_image_art, albumart);
        	} else {
        		setDefaultAlbumArt(remoteViews, context);
        	}
        	
        	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        	
        	final String titleColor = pref.getString("TEXT_TITLE_COLOR", "ffffff");
        	// A bad stored colour such as "12" gives "#12", which Color.parseColor rejects; the
        	// toast reports it, no title colour is applied, and the rest of the update continues.
        	try {
    			remoteViews.setInt(R.id.widget_text_title, "setTextColor", Color.parseColor("#" + titleColor));
    		} catch (IllegalArgumentException e) {
    			Toast.makeText(context, context.getString(R.string.warning_color), Toast.LENGTH_SHORT).show();
    			e.printStackTrace();
    		}
			
        	if (pref.getBoolean("TEXT_TITLE_BOLD", true)) {
        		remoteViews.setTextViewText(R.id.widget_text_title, Html.fromHtml("<b>" + music.getTitle() + "</b>"));
			} else {
				remoteViews.setTextViewText(R.id.widget_text_title, music.getTitle());
			}
        	
        	remoteViews.setFloat(R.id.widget_text_title, "setTextSize", pref.getFloat("TEXT_TITLE_SIZE", 14f));

        	togglePlayButton(context, remoteViews, isPlaying, pref);
        	
        	// Inside the null check, so a null track leaves click handlers unbound as well.
        	initClickEvent(context, remoteViews);
		}
		
		return remoteViews;
	}
	
	@Override
	public void initClickEvent(Context context, RemoteViews remoteViews) {
        if (remoteViews != null) {
        	super.initClickEvent(context, remoteViews);
        	
        	// FLAG_ACTIVITY_SINGLE_TOP reuses PIMTabFragmentActivity if it is already on top
        	// instead of stacking another copy.
        	Intent intent = new Intent(context, PIMTabFragmentActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	
        	// Both getActivity calls use request code 0, so they stay separate PendingIntents only
        	// when their intents differ in component, action, data, type or categories.
        	remoteViews.setOnClickPendingIntent(R.id.widget_image_art, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			intent = PlugInMusicUtil.getPlayerIntent(context, pref);
        	// No player intent means the title gets no launch action from this method.
        	if (intent != null) {
				final PendingIntent playerLaunchIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        	remoteViews.setOnClickPendingIntent(R.id.widget_text_title, playerLaunchIntent);
	        }
        }
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.plug_in_music_widget_2x2_n;
	}
	
	@Override
	public int getWidgetType() {
		return WIDGET_TYPE_SMALL;
	}
}
