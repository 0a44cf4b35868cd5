/*
 * Base for home screen music widgets: subclasses supply their type code, component, layout and
 * track rendering, and this class builds everything else from the default shared preferences.
 * getRemoteViews rebuilds the background, controller visibility and prev/next icons from a
 * built-in, custom-URI or theme-package theme, and initClickEvent wires the three buttons to
 * broadcasts. Lifecycle callbacks start the music service and talk to it through broadcasts
 * limited to registered receivers: REQUEST_UPDATE on update and WIDGET_DELETED when the last
 * instance goes. Callers push new state through notifyChange, notifyPlayStateChange and
 * notifyRestoreTheme, and onReceive applies timer and background broadcasts as partial updates to
 * every placed instance.
 */
package com.dorriro.plugmusic.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.model.Music;
import com.dorriro.plugmusic.util.PlugInMusicSettings;
import com.dorriro.plugmusic.util.PlugInMusicUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class PlugInMusicBaseWidget extends AppWidgetProvider {
	/**
	 * Extra key for the widget type code sent with REQUEST_UPDATE and WIDGET_DELETED.
	 */
	public static final String WIDGET_TYPE = "WIDGET_TYPE";
	public static final String UPDATE_MUSIC_INFO = "com.dorriro.plugmusic.intent.action.UPDATE_MUSIC_INFO";
	public static final String REQUEST_MUSIC_ITEM = "com.dorriro.pluginmusic.action.REQUEST_MUSIC_ITEM";
	public static final String REPLY_MUSIC_ITEM = "com.dorriro.pluginmusic.action.REPLY_MUSIC_ITEM";
	public static final String WIDGET_DELETED = "com.dorriro.pluginmusic.action.WIDGET_DELETED";
	public static final String REQUEST_UPDATE = "com.dorriro.pluginmusic.action.REQUEST_UPDATE";
	public static final String BACKGROUND_CHANGE = "com.dorriro.pluginmusic.intent.action.BACKGROUND_CHANGE";
	/**
	 * Type codes a subclass returns from getWidgetType, so receivers can tell widget kinds apart.
	 */
	public static final int WIDGET_TYPE_BASIC = 0x10;
	public static final int WIDGET_TYPE_ART = 0x11;
	public static final int WIDGET_TYPE_LARGE = 0x12;
	public static final int WIDGET_TYPE_SMALL = 0x13;
	public static final int WIDGET_TYPE_MINI = 0x14;
	public static final int WIDGET_TYPE_SCREEN_SIZE = 0x15;
	public static final int ALBUM_ART_SCALE = 2;

	/**
	 * Sent with the update and delete broadcasts so the receiver knows which widget kind is
	 * talking.
	 */
	public abstract int getWidgetType();

	/**
	 * Used to enable the component and to find all instance IDs when a caller passes null IDs.
	 */
	public abstract ComponentName getComponentName();

	public abstract int getLayoutId();

	/**
	 * Builds the full view set for a track; notifyChange hands it to updateWidgeView, which does
	 * nothing when it is null.
	 */
	public abstract RemoteViews updateMusicInfo(final Context context,
			boolean isPlaying, Music music);

	/**
	 * The base version returns null, so callers get no views unless a subclass overrides it.
	 */
	public RemoteViews updateMusicInfo(final Context context,
			boolean isPlaying, Music music, Bitmap bitmap) {
		return null;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The superclass runs first so standard widget broadcasts still reach onUpdate, onDeleted,
		// onEnabled and onDisabled.
		super.onReceive(context, intent);
		Context ctx = context.getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		// IDs are looked up by the runtime class, so each subclass touches only its own instances.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, getClass()));

		if (appWidgetIds.length != 0) {
			// Fresh views built from preferences, so each push also carries the current
			// background, controller visibility and theme icons.
			RemoteViews views = getRemoteViews(ctx);
			// Every action that gets this far, matched below or not, ends in the partial update at
			// the bottom.
			String action = intent.getAction();
			if (action.equals("com.dorriro.plugmusic.intent.action.TIMER_TICK")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
				String colorHex = prefs.getString("TEXT_ARTIST_COLOR", "33B5E5");
				try{
					views.setInt(R.id.widget_text_timer, "setTextColor",
							Color.parseColor("#"+colorHex));
				}catch(IllegalArgumentException e){
		            Toast.makeText(ctx, ctx.getString(R.string.warning_color), Toast.LENGTH_SHORT).show();
		            e.printStackTrace();
		        }
				views.setViewVisibility(R.id.widget_text_timer, View.VISIBLE);
				// The remaining time arrives preformatted in the VALUE extra and is appended after
				// the label and a space.
				views.setTextViewText(
						R.id.widget_text_timer,
						ctx.getString(R.string.timer_remaining) + " "
								+ intent.getStringExtra("VALUE"));

			} else if (action.equals("com.dorriro.plugmusic.intent.action.TIMER_COMPLETE")) {
				views.setViewVisibility(R.id.widget_text_timer, View.GONE);
				views.setTextViewText(R.id.widget_text_timer, "");

			} else if (action.equals("com.dorriro.plugmusic.intent.action.TIMER_CANCEL")) {
				views.setViewVisibility(R.id.widget_text_timer, View.GONE);
				views.setTextViewText(R.id.widget_text_timer, "");
			} else if (action.equals(BACKGROUND_CHANGE)) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(ctx);
				setBackground(ctx, views, prefs);
			}
			// A partial update is merged into the views the system keeps, so the track and art
			// stay. Click handlers are set again on every push.
			initClickEvent(ctx, views);
			for (int i = 0; i < appWidgetIds.length; i++) {
				appWidgetManager.partiallyUpdateAppWidget(appWidgetIds[i], views);
			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Runs when the last instance of this widget kind is removed, telling registered receivers
	 * that the type is gone.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		sendDeletedIntent(context, getWidgetType());
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		PackageManager pkgManager = context.getPackageManager();
		// DONT_KILL_APP keeps the app's process running while the component state changes.
		pkgManager.setComponentEnabledSetting(getComponentName(),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		Context ctx = context.getApplicationContext();
		PlugInMusicUtil.ensureRunningPIMservice(ctx);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Context ctx = context.getApplicationContext();
		PlugInMusicUtil.ensureRunningPIMservice(ctx);

		// The request goes only to receivers registered at runtime and carries the IDs to refresh
		// plus the widget type; the service is started just before it is sent.
		sendUpdateRequest(context, appWidgetIds);
	}

	public void sendDeletedIntent(Context context, int widgetType) {
		Intent intent = new Intent(WIDGET_DELETED);
		// Registered-only, so receivers declared in a manifest are not woken for this broadcast.
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		intent.putExtra(WIDGET_TYPE, widgetType);
		context.sendBroadcast(intent);
	}

	/**
	 * The play button and album art are not set here; togglePlayButton and setDefaultAlbumArt
	 * handle those.
	 */
	public RemoteViews getRemoteViews(Context ctx) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		RemoteViews views = new RemoteViews(ctx.getPackageName(), getLayoutId());
		setBackground(ctx, views, prefs);
		boolean isHideCtrlBtn = prefs.getBoolean("HIDE_CTRL_BTNS", false);
		if (isHideCtrlBtn) {
			views.setViewVisibility(R.id.widget_frame_controller, View.GONE);
		} else {
			views.setViewVisibility(R.id.widget_frame_controller, View.VISIBLE);
			// THEME_TYPE "1" uses custom icon URIs and "2" uses a theme package; any other value
			// keeps the layout's own icons.
			String themeType = prefs.getString("THEME_TYPE", "0");
			if (themeType.equals("1")) {
				setCustomDesign(views, prefs);
			} else if (themeType.equals("2")) {
				setThemePack(ctx, views, prefs);
			}
		}
		return views;
	}

	/**
	 * BACKGROUND "0" is black, or the theme package's widget_bg under THEME_TYPE "2"; "1" is a
	 * custom color; "2" hides the image; "3" is a user image; any other value only makes the image
	 * visible.
	 */
	public void setBackground(Context ctx, RemoteViews views, SharedPreferences prefs) {
		String bgType = prefs.getString("BACKGROUND", "0");
		if (bgType.equals("0")) {
			views.setViewVisibility(R.id.widget_image_bg, View.VISIBLE);
			String themeType = prefs.getString("THEME_TYPE", "0");
			if (themeType.equals("2")) {
				String packageName = prefs.getString("THEME_PACKAGE", "");
				Resources res = getThemeResource(ctx, packageName);
				// A missing theme package leaves the background unset; getThemeResource has
				// already shown a warning.
				if(res != null){
					setThemePackBackgroundImage(res, views, R.id.widget_image_bg, packageName, "widget_bg");
				}
			} else {
				views.setInt(R.id.widget_image_bg, "setBackgroundColor", Color.BLACK);
			}
		} else if (bgType.equals("2")) {
			views.setViewVisibility(R.id.widget_image_bg, View.GONE);
		} else if (bgType.equals("1")) {
			String colorHex = prefs.getString("BG_COLOR", "70000000");
			views.setViewVisibility(R.id.widget_image_bg, View.VISIBLE);
			try{
				// parseColor reads eight hex digits as alpha then red, green and blue; an invalid
				// string shows a warning and leaves the image visible with no color set.
				views.setInt(R.id.widget_image_bg, "setBackgroundColor",
						Color.parseColor("#"+colorHex));
			}catch(IllegalArgumentException e){
		            Toast.makeText(ctx, ctx.getString(R.string.warning_color), Toast.LENGTH_SHORT).show();
		            e.printStackTrace();
			}
		} else if (bgType.equals("3")) {
			views.setViewVisibility(R.id.widget_image_bg, View.VISIBLE);
			String value = prefs.getString(PlugInMusicSettings.sIconNameArray[8], "");
			// An empty stored URI leaves the background image as the layout defines it.
			if (value.length() > 0) {
				views.setImageViewUri(R.id.widget_image_bg, Uri.parse(value));
			}
		} else {
			views.setViewVisibility(R.id.widget_image_bg, View.VISIBLE);
		}
	}

	public Intent getPlayerIntent(Context context, SharedPreferences prefs) {
		String packageName = prefs.getString("PLAYER_PACKAGE_NAME", "");
		// Null when the package manager finds no launch activity for the stored name, so callers
		// must check before starting it.
		Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (i != null) {
			// NEW_TASK is needed because widget code starts activities from a non-activity
			// context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		return i;
	}

	public void notifyRestoreTheme(Context context, int[] appWidgetIds) {
		RemoteViews views = getRemoteViews(context);
		initClickEvent(context, views);
		// Applied after getRemoteViews, so it overrides any custom or theme-pack prev/next icons.
		setDefaultTheme(views);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName());
		}

		int length = appWidgetIds.length;
		for (int i = 0; i < length; i++) {
			// A full update replaces each instance's view set instead of merging into it.
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}

	public RemoteViews setDefaultTheme(RemoteViews views) {
		views.setImageViewResource(R.id.widget_btn_prev,
				R.drawable.icon_osd_prev);
		views.setImageViewResource(R.id.widget_btn_next,
				R.drawable.icon_osd_next);
		return views;
	}

	/**
	 * Indices 2 and 3 of sIconNameArray are preference keys holding image URI strings; an empty
	 * string falls back to the built-in icon.
	 */
	public void setCustomDesign(RemoteViews views, SharedPreferences prefs) {
		String prevIcon = prefs.getString(PlugInMusicSettings.sIconNameArray[2], "");
		if (prevIcon.length() > 0) {
			views.setImageViewUri(R.id.widget_btn_prev, Uri.parse(prevIcon));
		} else {
			views.setImageViewResource(R.id.widget_btn_prev,
					R.drawable.icon_osd_prev);
		}
		String nextIcon = prefs.getString(PlugInMusicSettings.sIconNameArray[3], "");
		if (nextIcon.length() > 0) {
			views.setImageViewUri(R.id.widget_btn_next, Uri.parse(nextIcon));
		} else {
			views.setImageViewResource(R.id.widget_btn_next,
					R.drawable.icon_osd_next);
		}
	}

	/**
	 * Returns the theme package resources and name on success; otherwise it restores the built-in
	 * prev/next icons and returns null.
	 */
	public ThemePackInfo setThemePack(Context ctx, RemoteViews views,
			SharedPreferences prefs) {
		String packageName = prefs.getString("THEME_PACKAGE", "");
		Resources res = getThemeResource(ctx, packageName);
		if (res != null) {
			setThemePackImage(res, views, R.id.widget_btn_prev, packageName,
					"icon_osd_track_bwd");
			setThemePackImage(res, views, R.id.widget_btn_next, packageName,
					"icon_osd_track_fwd");
			return new ThemePackInfo(res, packageName);
		} else {
			setDefaultTheme(views);
			return null;
		}
	}

	public void setThemePackImage(Resources res, RemoteViews views,
			int targetId, String packageName, String iconName) {
			// getIdentifier returns 0 when the package has no such drawable; when no bitmap is
			// decoded the target keeps its current image.
			int resId = res.getIdentifier(iconName, "drawable", packageName);
		    Bitmap bm = BitmapFactory.decodeResource(res, resId);
			if (bm != null) {
				views.setImageViewBitmap(targetId, bm);
			}
	}
	public void setThemePackBackgroundImage(Resources res, RemoteViews views,
			int targetId, String packageName, String iconName) {
			int resId = res.getIdentifier(iconName, "drawable", packageName);
			// A package without the drawable leaves the background as built.
			if (resId == 0) {
				return;
			}
			// An android.resource URI lets the widget host load the drawable from the theme
			// package itself instead of receiving a bitmap copy.
			Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
			                     + res.getResourcePackageName(resId)+"/"
			                     + res.getResourceTypeName(resId)+"/"
			                     + res.getResourceEntryName(resId));
			if (uri != null) {
				views.setImageViewUri(targetId, uri);
			}
	}

	/**
	 * Returns null with a warning when the name is empty or the package is not installed, so each
	 * failing lookup shows a warning.
	 */
	public Resources getThemeResource(Context ctx, String packageName) {
		if (packageName.length() > 0) {
			try {
				return ctx.getPackageManager().getResourcesForApplication(
						packageName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		Toast.makeText(ctx, ctx.getResources().getString(R.string.warning_themepack),
				Toast.LENGTH_SHORT).show();
		return null;
	}

	public void togglePlayButton(Context ctx, RemoteViews views,
			boolean isPlay, SharedPreferences prefs) {
		boolean isHideCtrlButtons = prefs.getBoolean("HIDE_CTRL_BTNS", false);
		// Hidden controls leave the play button untouched.
		if (!isHideCtrlButtons) {
			String themeType = prefs.getString("THEME_TYPE", "0");
			if ("0".equals(themeType)) {
				if (isPlay) {
					views.setImageViewResource(R.id.widget_btn_play,
							R.drawable.icon_osd_pause);
				} else {
					views.setImageViewResource(R.id.widget_btn_play,
							R.drawable.icon_osd_play);
				}
			} else if ("1".equals(themeType)) {
				if (isPlay) {
					// Index 7 holds the pause icon URI and index 1 the play icon URI; each falls
					// back to its built-in drawable when empty.
					String pauseIcon = prefs.getString(PlugInMusicSettings.sIconNameArray[7], "");
					if (pauseIcon.length() > 0) {
						views.setImageViewUri(R.id.widget_btn_play,
								Uri.parse(pauseIcon));
					} else {
						views.setImageViewResource(R.id.widget_btn_play,
								R.drawable.icon_osd_pause);
					}
				} else {
					String playIcon = prefs.getString(PlugInMusicSettings.sIconNameArray[1], "");
					if (playIcon.length() > 0) {
						views.setImageViewUri(R.id.widget_btn_play,
								Uri.parse(playIcon));
					} else {
						views.setImageViewResource(R.id.widget_btn_play,
								R.drawable.icon_osd_play);
					}
				}
			} else {
				// Any THEME_TYPE other than "0" or "1" uses the theme package; if the package is
				// missing, the button keeps its current image.
				String packageName = prefs.getString("THEME_PACKAGE", "");
				Resources res = getThemeResource(ctx, packageName);
				if (res != null) {
					if (isPlay) {
						setThemePackImage(res, views, R.id.widget_btn_play,
								packageName, "icon_osd_pause");
					} else {
						setThemePackImage(res, views, R.id.widget_btn_play,
								packageName, "icon_osd_play");
					}
				}
			}
		}
	}

	public void setDefaultAlbumArt(RemoteViews views, Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String themeType = prefs.getString("THEME_TYPE", "0");
		if ("0".equals(themeType)) {
			views.setImageViewResource(R.id.widget_image_art,
					getDefaultAlbumArtId());
		} else if ("1".equals(themeType)) {
			// Index 4 holds the custom default cover URI.
			String defaultCover = prefs.getString(PlugInMusicSettings.sIconNameArray[4], "");
			if (defaultCover.length() > 0) {
				views.setImageViewUri(R.id.widget_image_art,
						Uri.parse(defaultCover));
			} else {
				views.setImageViewResource(R.id.widget_image_art,
						getDefaultAlbumArtId());
			}
		} else {
			String packageName = prefs.getString("THEME_PACKAGE", "");
			Resources res = getThemeResource(ctx, packageName);
			if (res != null) {
				// If the package lacks the drawable, setThemePackImage changes nothing and the
				// previous art stays.
				setThemePackImage(res, views, R.id.widget_image_art,
						packageName, getDefaultAlbumArtName());
			} else {
				views.setImageViewResource(R.id.widget_image_art,
						getDefaultAlbumArtId());
			}
		}
	}

	public void initClickEvent(Context ctx, RemoteViews views) {
		if (views != null) {
			// One intent is reused. Each getBroadcast call records the extras of that moment, and
			// distinct request codes 0, 1 and 2 keep the three pending intents apart, because
			// extras do not count when intents are compared. FLAG_UPDATE_CURRENT rewrites the
			// extras of an existing match.
			Intent i = new Intent("com.dorriro.pluginmusic.action.BUTTON_CLICK");
			i.putExtra("com.dorriro.pluginmusic.EXTRA_KEY_CODE", KeyEvent.KEYCODE_MEDIA_NEXT);
			PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_btn_next, pi);

			i.putExtra("com.dorriro.pluginmusic.EXTRA_KEY_CODE", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			pi = PendingIntent.getBroadcast(ctx, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_btn_play, pi);

			i.putExtra("com.dorriro.pluginmusic.EXTRA_KEY_CODE", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
			pi = PendingIntent.getBroadcast(ctx, 2, i, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_btn_prev, pi);
		}
	}

	public void notifyPlayStateChange(Context context, boolean isPlaying,
			int[] appWidgetIds) {
		updatePlayState(context, isPlaying, appWidgetIds);
	}

	/**
	 * A partial update, so track text and art stay while the play icon, background and other theme
	 * icons are refreshed; null IDs mean all instances.
	 */
	private void updatePlayState(Context context, boolean isPlaying,
			int[] appWidgetIds) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		RemoteViews views = getRemoteViews(context);
		togglePlayButton(context, views, isPlaying, prefs);
		initClickEvent(context, views);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName());
		}

		int length = appWidgetIds.length;
		for (int i = 0; i < length; i++) {
			appWidgetManager.partiallyUpdateAppWidget(appWidgetIds[i], views);
		}
	}

	private void sendUpdateRequest(Context context, int[] appWidgetIds) {
		Intent intent = new Intent(REQUEST_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		intent.putExtra(WIDGET_TYPE, getWidgetType());
		context.sendBroadcast(intent);
	}

	/**
	 * A full update with the subclass's views, which must therefore hold everything the widget
	 * shows.
	 */
	public void notifyChange(Context ctx, Music music, boolean isPlaying,
			int[] appWidgetIds) {
		RemoteViews views = updateMusicInfo(ctx, isPlaying, music);
		updateWidgeView(ctx, views, appWidgetIds);
	}

	public void updateWidgeView(Context ctx, RemoteViews views,
			int[] appWidgetIds) {
		if (views != null) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(ctx);
			if (appWidgetIds == null) {
				appWidgetIds = appWidgetManager
						.getAppWidgetIds(getComponentName());
			}
			// An IllegalArgumentException from the update stops the loop at that instance and
			// shows the memory warning.
			try {
				int length = appWidgetIds.length;
				for (int i = 0; i < length; i++) {
					appWidgetManager.updateAppWidget(appWidgetIds[i], views);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Toast.makeText(ctx, ctx.getString(R.string.warning_memory), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Must name the same image as getDefaultAlbumArtName: the name is looked up in a theme
	 * package, and this ID is the built-in fallback.
	 */
	public int getDefaultAlbumArtId() {
		return R.drawable.plug_icon_first;
	}

	public String getDefaultAlbumArtName() {
		return "plug_icon_first";
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks without closing it, so the caller keeps
	 * ownership. A 2500-byte stream might come in reads of 1024, 1024 and 452.
	 */
	public byte[] getBytes(InputStream is) throws IOException {

		int len;
		int size = 1024;
		byte[] buf;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		buf = new byte[size];
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}

	/**
	 * Subclasses may override this; the base returns ALBUM_ART_SCALE, 2.
	 */
	public int getAlbumArtScale() {
		return ALBUM_ART_SCALE;
	}

	/**
	 * Pairs the theme package's resources with its name, as returned by setThemePack; its fields
	 * are package-private.
	 */
	public class ThemePackInfo {
		Resources res = null;
		String themePkgName = null;

		public ThemePackInfo(Resources res, String pkgName) {
			this.res = res;
			this.themePkgName = pkgName;
		}
	}

}
