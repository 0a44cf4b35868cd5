/*
 * Renders the smallest widget, which shows no track text: an update only rebuilds the remote
 * views, toggles the play button and binds clicks. On top of the base widget it manages one extra
 * square button whose visibility, click broadcast and image are driven by shared preferences, a
 * theme pack or a built-in drawable. PlugInMusicWidget extends this class and reaches its
 * square-button handling through super calls.
 */
package com.dorriro.plugmusic.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.model.Music;
import com.dorriro.plugmusic.util.PlugInMusicSettings;

public class PlugInMusicWidgetMini extends PlugInMusicBaseWidget {
	private static PlugInMusicWidgetMini sInstance = null;
	public static final ComponentName sComponentName = new ComponentName("com.dorriro.plugmusic", "com.dorriro.plugmusic.widget.PlugInMusicWidgetMini");
	
	public static synchronized PlugInMusicWidgetMini getInstance() {
		if (sInstance == null) sInstance = new PlugInMusicWidgetMini();
		return sInstance;
	}
	
    public static synchronized void releaseInstance() {
    	if (sInstance != null) sInstance = null;
    }
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Subclasses' onDisabled calls reach this through super, so disabling one of them also
		// clears this cached instance.
		sInstance = null;
	}

	@Override
	public ComponentName getComponentName() {
		return sComponentName;
	}
	
	@Override
	public void initClickEvent(Context context, RemoteViews remoteViews) {
        if (remoteViews != null) {
        	super.initClickEvent(context, remoteViews);
        	
        	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        	// Any value other than "0", including the default "1", shows the button and binds the
        	// broadcast; GONE removes it from the layout so neighbouring views can take its space.
        	String function = pref.getString("SQUARE_FUNCTION", "1");
        	// "0" means the square button has no function
        	if ("0".equals(function)) {
        		remoteViews.setViewVisibility(R.id.widget_btn_setting, View.GONE);
        	} else {
        		final Intent intent = new Intent("com.dorriro.pluginmusic.action.SQUARE_BUTTON_CLICK");
				remoteViews.setViewVisibility(R.id.widget_btn_setting, View.VISIBLE);			
				// Request code 0 with FLAG_UPDATE_CURRENT means repeated updates reuse one
				// PendingIntent for this action instead of creating new ones.
				final PendingIntent settingButtonIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        	remoteViews.setOnClickPendingIntent(R.id.widget_btn_setting, settingButtonIntent);
        	}
        }
	}
	
	@Override
	public RemoteViews updateMusicInfo(final Context context, final boolean isPlaying, final Music music) {
    	// The music argument is not read here; only play state and click bindings change.
    	final RemoteViews remoteViews = getRemoteViews(context);
    	
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	super.togglePlayButton(context, remoteViews, isPlaying, pref);
        
        initClickEvent(context, remoteViews);

        return remoteViews;
	}
	
	@Override
    public void setCustomDesign(RemoteViews remoteViews, SharedPreferences pref) {
		super.setCustomDesign(remoteViews, pref);
        
		// Index 0 of the icon key array holds this button's custom icon; an empty string falls
		// back to the built-in square drawable.
		String settings = pref.getString(PlugInMusicSettings.sIconNameArray[0], "");

		if (settings.length() > 0) remoteViews.setImageViewUri(R.id.widget_btn_setting, Uri.parse(settings));
		else									remoteViews.setImageViewResource(R.id.widget_btn_setting, R.drawable.icon_square_prev);
	}
	
	@Override
	public RemoteViews setDefaultTheme(RemoteViews remoteViews) {
		super.setDefaultTheme(remoteViews);
    	remoteViews.setImageViewResource(R.id.widget_btn_setting, R.drawable.icon_square_prev);
    	return remoteViews;
	}
	
	@Override
	public ThemePackInfo setThemePack(Context context, RemoteViews remoteViews, SharedPreferences pref) {
        ThemePackInfo info = super.setThemePack(context, remoteViews, pref);
        
        // A null result leaves the square button image unchanged.
        if (info != null) {
	        setThemePackImage(info.res, remoteViews, R.id.widget_btn_setting, info.themePkgName, "icon_setting");
        }
        
        return info;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.plug_in_music_widget_2x1_n;
	}
	
	@Override
	public int getWidgetType() {
		return WIDGET_TYPE_MINI;
	}
}
