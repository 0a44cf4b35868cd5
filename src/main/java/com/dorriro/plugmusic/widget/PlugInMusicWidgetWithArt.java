/*
 * Builds the home-screen widget variant that shows album art on top of the text widget inherited
 * from PlugInMusicWidget, reached through a lazily created shared instance. getRemoteViews picks
 * which album text view is visible from the HIDE_CTRL_BTNS preference, and updateMusicInfo fills
 * the matching view under that same preference. initClickEvent adds click targets for the art
 * image and the artist frame on top of those set by the parent class.
 */
package com.dorriro.plugmusic.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.activity.PIMTabFragmentActivity;
import com.dorriro.plugmusic.model.Music;
import com.dorriro.plugmusic.util.PlugInMusicUtil;

/**
 * Adds album art to the text widget inherited from PlugInMusicWidget. With the controls hidden,
 * the album shows in its own text view.
 */
public class PlugInMusicWidgetWithArt extends PlugInMusicWidget {

	/**
	 * Shared instance; getInstance creates it, and releaseInstance and onDisabled both clear it so
	 * the next getInstance builds a new one.
	 */
	private static PlugInMusicWidgetWithArt sInstance;
	public static final ComponentName sComponentName =
			new ComponentName("com.dorriro.plugmusic", "com.dorriro.plugmusic.widget.PlugInMusicWidgetWithArt");


	public static synchronized PlugInMusicWidgetWithArt getInstance() {
		if (sInstance == null) {
			sInstance = new PlugInMusicWidgetWithArt();
		}
		return sInstance;
	}

	public static synchronized void releaseInstance() {
		if (sInstance != null) {
			sInstance = null;
		}
	}

	@Override
	public ComponentName getComponentName() {
		return sComponentName;
	}



	@Override
	public RemoteViews updateMusicInfo(Context context, boolean isPlaying, Music music) {
    	// Passes a null bitmap, so the four-argument overload loads the art from the Music itself.
    	return updateMusicInfo(context, isPlaying, music, null);
    }


	@Override
	public RemoteViews updateMusicInfo(Context context, boolean isPlaying, Music music, Bitmap albumArt) {
		// A null track yields null rather than views, so callers must check the result.
		if(music == null) return null;

		// The parent builds the text views first; art and the album line are then set on that same
		// RemoteViews.
		RemoteViews rViews = super.updateMusicInfo(context, isPlaying, music);
		// Art passed in by the caller wins; otherwise it is loaded at getAlbumArtScale, and if
		// that also fails the default art is used.
		if(albumArt == null) albumArt = music.getAlbumArt(context, getAlbumArtScale());
		if(albumArt != null) {
			rViews.setImageViewBitmap(R.id.widget_image_art, albumArt);
		} else {
			setDefaultAlbumArt(rViews, context);
		}

    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	// Writes only to widget_text_album_unvisible, which getRemoteViews makes visible under
    	// this same preference.
    	if (pref.getBoolean("HIDE_CTRL_BTNS", false)) {
    		String albumName = music.getAlbum();

        	if (pref.getBoolean("TEXT_ALBUM_BOLD", true)) {
        		rViews.setTextViewText(R.id.widget_text_album_unvisible, Html.fromHtml(" <b>" + albumName + "</b>"));
        	} else {
        		rViews.setTextViewText(R.id.widget_text_album_unvisible, albumName);
        	}
        	float txtSize = pref.getFloat("TEXT_ALBUM_SIZE", 12.0F);
        	rViews.setFloat(R.id.widget_text_album_unvisible, "setTextSize", txtSize);
    	}

		return rViews;
	}



	@Override
	public void initClickEvent(Context context, RemoteViews rViews) {

		// With no views there is nothing to attach handlers to, so even the parent's setup is
		// skipped.
		if (rViews == null) return;

		super.initClickEvent(context, rViews);

		Intent i = new Intent(context, PIMTabFragmentActivity.class);
		// SINGLE_TOP keeps tapping the art from stacking a second copy of the activity when it is
		// already on top.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, 0,  i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		rViews.setOnClickPendingIntent(R.id.widget_image_art, pi);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// When no player intent is found, the artist frame keeps whatever handler the parent set.
		if( (i = PlugInMusicUtil.getPlayerIntent(context, pref)) != null) {
			pi = PendingIntent.getActivity(context, 0,  i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			rViews.setOnClickPendingIntent(R.id.widget_frame_artist, pi);
		}
	}



	@Override
	public void onDisabled(Context context) {
        super.onDisabled(context);
        sInstance = null;
    }


	@Override
	public RemoteViews getRemoteViews(Context context) {
		RemoteViews rViews = super.getRemoteViews(context);

    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	// When the controls are shown, the visible album view and underbar are used instead of the
    	// hidden-controls album line.
    	if (!pref.getBoolean("HIDE_CTRL_BTNS", false)) {
    		rViews.setViewVisibility(R.id.widget_text_album_unvisible, View.GONE);
    		rViews.setViewVisibility(R.id.widget_text_album, View.VISIBLE);
    		rViews.setViewVisibility(R.id.widget_text_underbar, View.VISIBLE);
    	} else {
    		rViews.setViewVisibility(R.id.widget_text_album_unvisible, View.VISIBLE);
    		rViews.setViewVisibility(R.id.widget_text_album, View.GONE);
    		rViews.setViewVisibility(R.id.widget_text_underbar, View.GONE);
    	}

		return rViews;
	}



	@Override
	public int getLayoutId() {
		return R.layout.plug_in_widget_with_art_none;
	}

	@Override
	public int getWidgetType() {
		return WIDGET_TYPE_ART;
	}

}
