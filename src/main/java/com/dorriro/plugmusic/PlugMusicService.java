/*
 * Tracks the current track and play state from a chosen music player's broadcasts and pushes them
 * to the home-screen widgets, the overlay pads and other listeners through broadcasts. It can also
 * turn quick volume changes into next/previous keys, and a quick screen on-off while playing into
 * a next key. It runs a sleep timer that counts down either minutes or songs, then pauses and
 * mutes the player. Which receivers are registered follows the settings in the default
 * SharedPreferences, and the service re-applies them when they change. The receivers share fields
 * such as mIsPlaying, mMusicItem, mIsScreenOff and mIsUserChange. Setup runs once through
 * initPIMservice from onCreate, or from onStartCommand while mIsNotInitiated is set, and onDestroy
 * undoes it.
 */
package com.dorriro.plugmusic;

import android.annotation.SuppressLint;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dorriro.plugmusic.activity.PIMTabFragmentActivity;
import com.dorriro.plugmusic.model.Music;
import com.dorriro.plugmusic.receiver.PlugInEventReceiver;
import com.dorriro.plugmusic.util.PlugInMusicSettings;
import com.dorriro.plugmusic.util.PlugInMusicSettings.TIMER_TYPE;
import com.dorriro.plugmusic.util.PlugInMusicSettings.VolumeKeyFunction;
import com.dorriro.plugmusic.util.PlugInMusicUtil;
import com.dorriro.plugmusic.view.DragView;
import com.dorriro.plugmusic.widget.PlugInMusicBaseWidget;
import com.dorriro.plugmusic.widget.PlugInMusicWidget;
import com.dorriro.plugmusic.widget.PlugInMusicWidget4x4;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetLarge;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetMini;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetSmall;
import com.dorriro.plugmusic.widget.PlugInMusicWidgetWithArt;

/**
 * The listening service for phones where the app has no notification access (below Android 4.4,
 * or with SERVICE_TYPE checked): it learns the track and the play state from the player's own
 * broadcasts, and the Controller binds it.
 */
@SuppressLint("NewApi")
public class PlugMusicService extends Service implements OnSharedPreferenceChangeListener {
	/**
	 * Part of the plug-in filter below; these events go to PlugInEventReceiver, not to this class.
	 */
	private static final String BLUETOOTH_CONNECTED_JB = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
	/**
	 * registPlayerReceiver listens to this prefix's metachanged and playstatechanged actions
	 * whichever player is chosen.
	 */
	private static final String STOCK_PLAYER = "com.android.music";

	/**
	 * Returned by onBind so that a bound client can reach this instance through getService.
	 */
	private final IBinder mBinder = new MusicBinder();
	
	/**
	 * Registered with mVolumeReceiver only while VOLUME_KEY_FUNC is not OFF.
	 */
	private final String[] VOLUME_EVENT_FILTER = {
			"android.media.VOLUME_CHANGED_ACTION"
	};
	/**
	 * Both the power-key feature and the volume-key feature rely on these events (the latter
	 * through mIsScreenOff), so they are unregistered only when both features are off.
	 */
	private final String[] SCREEN_EVENT_FILTER = {
			Intent.ACTION_SCREEN_OFF,
			Intent.ACTION_SCREEN_ON
	};
	/**
	 * Registered once with a new PlugInEventReceiver in registAllReceiver.
	 */
	private final String[] PLUG_IN_EVENT_FILTER = {
			Intent.ACTION_HEADSET_PLUG,
			BluetoothDevice.ACTION_ACL_CONNECTED,
			BluetoothAdapter.ACTION_STATE_CHANGED,
			BLUETOOTH_CONNECTED_JB,
			BluetoothDevice.ACTION_ACL_DISCONNECTED,
			"android.media.ACTION_SCO_AUDIO_STATE_UPDATED",
			"android.media.SCO_AUDIO_STATE_CHANGED"
	};
	/**
	 * Changed by updatePlayState and by the square-button toggle; updatePlayState notifies
	 * listeners only when the value actually differs from this one.
	 */
	private boolean mIsPlaying = false;
	/**
	 * Set false after the service sets the volume itself, or after a screen event, so that
	 * mVolumeReceiver skips the next volume change once and then sets it back to true.
	 */
	private boolean mIsUserChange = true;
	/**
	 * Set by mScreenEventReceiver; it enables the volume override and forces the change branch in
	 * mVolumeReceiver.
	 */
	private boolean mIsScreenOff = false;
	/**
	 * Cleared at the end of initPIMservice and set again in onDestroy, so onStartCommand repeats
	 * setup only when it is not in place.
	 */
	private boolean mIsNotInitiated = true;
	private boolean mPowerKeyEnable = false;
	private boolean mIsMusicTimerEnable = false;
	/**
	 * Milliseconds within which a second volume change pairs with the first; read from
	 * CLICK_TIMIMING.
	 */
	private int mClickDelay = 200;
	/**
	 * Songs left on a MUSIC timer; tickMusicCount lowers it by one on each new title.
	 */
	private int mMusicCount = 0;
	// widgets
	private PlugInMusicWidget mBasicWidget = null;
	/**
	 * Each widget holder stays null while no widget of its kind is placed; initWidgetInstance or
	 * the first REQUEST_UPDATE sets it, and WIDGET_DELETED clears it, so update code skips null
	 * holders.
	 */
	private PlugInMusicWidgetWithArt mArtWidget = null;
	private PlugInMusicWidgetLarge mLargeWidget = null;
	private PlugInMusicWidgetSmall mSmallWidget = null;
	private PlugInMusicWidgetMini mMiniWidget = null;
	private PlugInMusicWidget4x4 mScreenSizeWidget = null;
	
	private PlugInEventReceiver mPlugInEventReceiver = null;
	/**
	 * Rebuilt on each metachanged broadcast and loaded from saved info at start; it may still be
	 * null, which sendMusicItemInfo checks.
	 */
	private Music mMusicItem = null;
	/**
	 * Both pads are created together in initGestureView and removed together in destroyAllView, so
	 * a null right pad means that no pads are shown.
	 */
	private DragView mRightGestureView = null;
	private DragView mLeftGestureView = null;

	private VolumeKeyFunction mVolumefunction = null;
	private TIMER_TYPE mTimerType = null;
	/**
	 * Countdown of a TIME timer; null when none is running and after it finishes or is cancelled.
	 */
	private MusicTimer mTimer = null;
	/**
	 * Minutes left (TIME) or songs left (MUSIC); read through getTimerValue.
	 */
	private int mTimerValue = 0;

	/**
	 * Local binder; clients in the same process get the service object itself rather than a remote
	 * interface.
	 */
	public class MusicBinder extends Binder {
		public PlugMusicService getService() {
			return PlugMusicService.this;
		}
	}

	/**
	 * The chosen player's and the stock player's metachanged / playstatechanged broadcasts.
	 */
	private BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {

		// Handles both the stock player's actions and the chosen player's actions, since both are
		// in one filter.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action ending in .metachanged carries a new track; everything else, the
			// playstatechanged actions, only updates the play state.
			if (intent.getAction().endsWith(".metachanged")) {
				// The previous title, kept so that a repeated metachanged for the same song does
				// not count down the MUSIC timer.
				String prev = (mMusicItem != null) ? mMusicItem.getTitle() : null;
				mMusicItem = new Music(intent.getStringExtra("track"), intent.getStringExtra("album"),
						intent.getStringExtra("artist"), intent.getLongExtra("id", -1));
				// The playing extra defaults to the current state, so a broadcast without it
				// leaves mIsPlaying and all listeners untouched.
				updatePlayState(intent.getBooleanExtra("playing", mIsPlaying));
				// Passes no bitmap, so the art widgets are redrawn without album art here.
				updateAllWidget(null);
				// Saved so that loadPrevMusicInfo can show this track after the service restarts.
				mMusicItem.saveMusicInfo(getApplicationContext());
				sendMusicItemInfo(mMusicItem, mIsPlaying);
				sendBroadcast(new Intent("com.dorriro.pluginmusic.action.ACTION_UPDATE_INFO"));

				// Example: a MUSIC timer of 3 songs goes to 2 and then 1 on new titles, and on the
				// third new title tickMusicCount reaches 0 and stops the player.
				if (mIsMusicTimerEnable
						&& mTimerType == TIMER_TYPE.MUSIC
						&& mMusicItem.getTitle() != null
						&& !mMusicItem.getTitle().equals(prev)) {
					// A null title never counts, and neither does the same title sent twice.
					tickMusicCount();
				}
			} else {
				updatePlayState(intent.getBooleanExtra("playing", mIsPlaying));
			}
			// update timer (music)
			if (mIsMusicTimerEnable
					&& mTimerType == TIMER_TYPE.MUSIC
					&& mMusicCount <= 0
					&& mIsPlaying) {
				// Reached while the MUSIC timer stays enabled with no songs left, for example
				// after startTimer(0); each broadcast that arrives while playing then sends
				// play/pause to pause again.
				PlugInMusicUtil.sendKeyIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			}
		}
	};

	/**
	 * Equal values are ignored, so widgets, the saved isPlaying flag and the PLAYSTATE broadcast
	 * change only on a real transition.
	 */
	private void updatePlayState(boolean isPlaying) {
		if (isPlaying != mIsPlaying) {
			mIsPlaying = isPlaying;
			updatePlayStateWidgets(mIsPlaying);
			// Also shows or hides the pads when ENABLE_PAD is "1".
			setPlayState(mIsPlaying);
			sendBroadcast(new Intent("com.dorriro.pluginmusic.action.PLAYSTATE"));
		}
	}

	/**
	 * Unregistering first makes a new player name replace the old filter instead of adding a
	 * second registration that would deliver each broadcast twice.
	 */
	private void registPlayerReceiver(String packageName) {
		unregistReceiverWithCatcher(mPlayerReceiver);
		IntentFilter filter = new IntentFilter(STOCK_PLAYER + ".metachanged");
		filter.addAction(STOCK_PLAYER + ".playstatechanged");
		// An empty name (no player chosen) or the stock package itself leaves only the stock
		// actions, so no action is added twice.
		if (packageName.length() > 0 && !STOCK_PLAYER.equals(packageName)) {
			filter.addAction(packageName + ".metachanged");
			filter.addAction(packageName + ".playstatechanged");
		}
		// Any action ending in .metachanged from either package is treated as a track change by
		// mPlayerReceiver.
		registerReceiver(mPlayerReceiver, filter);
	}

	/**
	 * Turns two volume changes that arrive within mClickDelay into a media key: up gives next,
	 * down gives previous, and the volume is then set back.
	 */
	public BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {

		// Counts broadcasts with the volume at 0 both before and after, which is what pressing
		// down at zero gives; two of them count as a change.
		private int zeroCount = 0;
		// Music volume before the first press of a pair, restored after the key is sent.
		private int settingVolume = 0;
		// Time of the last counted change, in uptime milliseconds.
		private long prevPressTime = 0;

		@Override
		public void onReceive(Context context, Intent intent) {
			// The sticky broadcast delivered at registration is not a key press, and the override
			// may be off for the current screen and play state.
			if (isInitialStickyBroadcast() || !isEnableVolumeKeyOverride()) {
				// ignore initial broadcast and disabled override
				return;
			}
			// Changes to other streams, such as ringer or alarm, are ignored.
			int type = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
			if (type == AudioManager.STREAM_MUSIC) {
				int preVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE",-1);
				int curVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE",-1);
				long currentPressTime = SystemClock.uptimeMillis();

				// With the screen off, zeroCount = 2 forces the branch below even if the volume
				// did not move, for example at the top or bottom of the range.
				if (mIsScreenOff) {
					zeroCount = 2;
				} else if (curVolume == 0 && preVolume == 0) {
					zeroCount++;
				}

				// Only a change, or a forced one, can start or complete a pair.
				if (preVolume != curVolume || zeroCount > 1) {
					zeroCount = 0;
					if (mIsUserChange) {
						// Example with mClickDelay 200: a press at 1000 ms from 5 to 6 finds 800 >
						// prevPressTime 0, so settingVolume becomes 5; a press at 1150 ms from 6
						// to 7 finds 950 <= 1000, so NEXT is sent and the volume goes back to 5.
						if (currentPressTime - mClickDelay <= prevPressTime) {
							int resultVolume = curVolume - preVolume;
							if (resultVolume > 0) {
								sendMediaKeyByVolume(KeyEvent.KEYCODE_MEDIA_NEXT, settingVolume);
							} else if (resultVolume < 0) {
								sendMediaKeyByVolume(KeyEvent.KEYCODE_MEDIA_PREVIOUS, settingVolume);
							} else {
								settingVolume = 1;
								sendMediaKeyByVolume(KeyEvent.KEYCODE_MEDIA_PREVIOUS, settingVolume);
							}
						} else {
							// First press of a possible pair: remember the volume to restore
							// later.
							settingVolume = preVolume;
							mIsUserChange = true;
							zeroCount = 0;
						}
						// Updated on every counted change, so a third quick press pairs with the
						// second one.
						prevPressTime = currentPressTime;
					} else {
						// Swallows the broadcast caused by the service's own setStreamVolume, or
						// the first one after a screen event, and re-arms detection.
						mIsUserChange = true;
					}
				}

			}
		}

		// True only while playing, and then only with the screen off or with ALWAYS; any other
		// function value works only while the screen is off.
		private boolean isEnableVolumeKeyOverride() {
			if (mIsScreenOff 
					|| mVolumefunction == VolumeKeyFunction.ALWAYS) {
				return mIsPlaying;
			}
			return false;
		}
	};

	private BroadcastReceiver mScreenEventReceiver = new BroadcastReceiver() {
		private long mScreenOffTime = 500;		
		private long mScreenOnTime = 0;

		// Example: the screen turns on at 10 000 ms and off at 11 200 ms while playing; 1 200 <= 1
		// 500, so NEXT is sent.
		private final long POWERKEY_TIME_GAP = 1500;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mIsScreenOff = true;
				// Both screen events make the next volume broadcast be skipped once.
				mIsUserChange = false;
				if (mPowerKeyEnable && mIsPlaying) {
					mScreenOffTime = SystemClock.elapsedRealtime();
					if (mScreenOffTime - mScreenOnTime <= POWERKEY_TIME_GAP) {
						PlugInMusicUtil.sendKeyIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_NEXT);
					}
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				mIsScreenOff = false;
				mIsUserChange = false;
				if (mPowerKeyEnable) {
					if (mIsPlaying) {
						// The on time is stored only while playing; the off branch compares
						// against the last stored value.
						mScreenOnTime = SystemClock.elapsedRealtime();
					}
				}
			}

		}
	};

	/**
	 * Serves requests from the widgets and the timer screens, registered in registAllReceiver.
	 */
	private BroadcastReceiver mWidgetEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dorriro.pluginmusic.action.SQUARE_BUTTON_CLICK".equals(action)) {
				executeSquareFucntion();
			} else if ("com.dorriro.pluginmusic.action.REQUEST_UPDATE".equals(action)) {
				// Loads the saved track so that a widget added before any player broadcast still
				// shows the last song.
				if (mMusicItem == null) {
					mMusicItem = Music.loadPrevMusicInfo(getApplicationContext());
				}
				// A null id array makes updateWidgetView look up every placed id of that widget
				// kind.
				updateWidgets(intent.getIntExtra("WIDGET_TYPE", PlugInMusicBaseWidget.WIDGET_TYPE_BASIC), intent.getIntArrayExtra("appWidgetIds"));
			} else if ("com.dorriro.pluginmusic.action.WIDGET_DELETED".equals(action)) {
				// Releases the widget's singleton and clears its holder so that later updates skip
				// it; unknown types are ignored.
				int type = intent.getIntExtra("WIDGET_TYPE", PlugInMusicBaseWidget.WIDGET_TYPE_BASIC);
				switch (type) {
					case PlugInMusicBaseWidget.WIDGET_TYPE_BASIC:
						PlugInMusicWidget.releaseInstance();
						mBasicWidget = null;
						break;
					case PlugInMusicBaseWidget.WIDGET_TYPE_ART:
						PlugInMusicWidgetWithArt.releaseInstance();
						mArtWidget = null;
						break;
					case PlugInMusicBaseWidget.WIDGET_TYPE_LARGE:
						PlugInMusicWidgetLarge.releaseInstance();
						mLargeWidget = null;
						break;
					case PlugInMusicBaseWidget.WIDGET_TYPE_SMALL:
						PlugInMusicWidgetSmall.releaseInstance();
						mSmallWidget = null;
						break;
					case PlugInMusicBaseWidget.WIDGET_TYPE_MINI:
						PlugInMusicWidgetMini.releaseInstance();
						mMiniWidget = null;
						break;
					case PlugInMusicBaseWidget.WIDGET_TYPE_SCREEN_SIZE:
						PlugInMusicWidget4x4.releaseInstance();
						mScreenSizeWidget = null;
						break;
				}
			} else if ("com.dorriro.pluginmusic.action.REQUEST_MUSIC_ITEM".equals(action)) {
				// Nothing is sent while no track is known.
				sendMusicItemInfo(mMusicItem, mIsPlaying);
			} else if ("com.dorriro.plugmusic.intent.action.TIMER_INITIAION".equals(action)) {
				// VALUE is minutes for TIME or songs for MUSIC, and is 10 when the extra is
				// missing.
				int value = intent.getIntExtra("VALUE", 10);
				// startTimer re-reads the timer type from preferences before it uses the value.
				startTimer(value);
				Intent timerStart = new Intent("com.dorriro.plugmusic.intent.action.TIMER_START");
				sendBroadcast(timerStart);
			} else if ("com.dorriro.plugmusic.intent.action.REQUEST_TIMER_CANCEL".equals(action)) {
				cancelTimer();
			}
		}
	};

	public PlugMusicService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets the same binder object.
		return mBinder;
	}

	/**
	 * May be null before any track is known.
	 */
	public Music getCurrentMusic() {
		return mMusicItem;
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	/**
	 * True for a running TIME countdown or an armed MUSIC timer.
	 */
	public boolean isTimerStarted() {
		return mTimer != null || mIsMusicTimerEnable;
	}

	/**
	 * The remaining minutes (TIME) or songs (MUSIC).
	 */
	public int getTimerValue() {
		// For TIME this holds whole minutes rounded down, updated on each tick.
		return mTimerValue;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs setup when the system creates the service, whether it was started or bound.
		initPIMservice();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeats setup only when it is not in place; START_STICKY asks the system to recreate the
		// service after it is killed.
		if (mIsNotInitiated) {
			initPIMservice();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set first so that a later onStartCommand on a recreated service runs setup again.
		mIsNotInitiated = true;
		if (mTimer != null) {
			// Cancelled so that onFinish cannot stop the player after the service is gone.
			mTimer.cancel();
		}
		// Removes the overlay pads from the window manager before the receivers go.
		destroyAllView();
		unregistReceiverWithCatcher(mPlayerReceiver);
		unRegistAllRecivers();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Each branch re-applies one setting; keys not listed here are ignored.
		if (key.equals("VOLUME_KEY_FUNC")) {
			try {
				String value = preferences.getString("VOLUME_KEY_FUNC", "NONE");
				mVolumefunction = VolumeKeyFunction.valueOf(value);
			} catch (IllegalArgumentException ex) {
				// On an unknown value, WHEN_SCREEN_OFF is written back, and committing that value
				// changes the key again.
				ex.printStackTrace();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("VOLUME_KEY_FUNC", VolumeKeyFunction.WHEN_SCREEN_OFF.toString());
				editor.commit();
			}
			// The volume receiver follows the setting; the screen receiver is dropped only when
			// the power-key feature does not need it.
			if (mVolumefunction != VolumeKeyFunction.OFF) {
				initReceiver(mVolumeReceiver, VOLUME_EVENT_FILTER);
				if (!mPowerKeyEnable) {
					initReceiver(mScreenEventReceiver, SCREEN_EVENT_FILTER);
				}
			} else {
				unregistReceiverWithCatcher(mVolumeReceiver);
				if (!mPowerKeyEnable) {
					unregistReceiverWithCatcher(mScreenEventReceiver);
				}
			}
		} else if (key.equals("PAD_VISIBILITY")
				|| key.equals("PAD_LOCATION")
				|| key.equals("PAD_WIDTH")) {
			// Pads are removed and rebuilt so that a new location or width takes effect; "0" shows
			// them always, "1" only while playing, and other values leave them removed.
			destroyAllView();
			String padVisibility = preferences.getString("ENABLE_PAD", "2");
			if ("0".equals(padVisibility)) {
				initGestureView();
			} else if ("1".equals(padVisibility)) {
				if (mIsPlaying) {
					initGestureView();
				} else {
					destroyAllView();
				}
			}
		} else if (key.equals("ENABLE_PAD")) {
			// Same visibility rule, but without removing first, so pads already shown stay as they
			// are.
			String padVisibility = preferences.getString("ENABLE_PAD", "2");
			if ("0".equals(padVisibility)) {
				initGestureView();
			} else if ("1".equals(padVisibility)) {
				if (mIsPlaying) {
					initGestureView();
				} else {
					destroyAllView();
				}
			} else {
				destroyAllView();
			}
		} else if ("THEME_TYPE".equals(key)) {
			// Only "0" restores the default look on placed widgets; other values do nothing here.
			String theme = preferences.getString("THEME_TYPE", "0");
			if ("0".equals(theme)) {
				updateDefaultDesign();
			}
		} else if (key.equals("CLICK_TIMIMING")) {
			String str = preferences.getString(key, "200");
			// The value is taken as milliseconds for the double-press window.
			mClickDelay = Integer.parseInt(str);
		} else if (key.equals("POWER_KEY_FUNCTION")) {
			// Turning the power-key feature on registers screen events; turning it off drops them
			// only if the volume keys are OFF.
			mPowerKeyEnable = preferences.getBoolean(key, false);
			if (mPowerKeyEnable) {
				initReceiver(mScreenEventReceiver, SCREEN_EVENT_FILTER);
			} else if (mVolumefunction == VolumeKeyFunction.OFF) {
				// the volume keys still need the screen events
				unregistReceiverWithCatcher(mScreenEventReceiver);
			}
		} else if ("PLAYER_PACKAGE_NAME".equals(key)) {
			// Swaps the player filter to the newly chosen package.
			registPlayerReceiver(preferences.getString(key, ""));
		}
	}
	/**
	 * Widgets are found first so that the updateAllWidget call at the end reaches every placed
	 * widget.
	 */
	private void initPIMservice() {
		initWidgetInstance(); // instance of all widget..
		registAllReceiver();

		// Listening starts before initSettings reads the values.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		preferences.registerOnSharedPreferenceChangeListener(this);
		// An empty name still registers the stock player's actions.
		registPlayerReceiver(preferences.getString("PLAYER_PACKAGE_NAME", ""));

		initSettings(preferences);

		// Widgets show the last saved track until the player sends a new one.
		mMusicItem = Music.loadPrevMusicInfo(getApplicationContext());
		updateAllWidget(null);
		mIsNotInitiated = false;
	}
	
	/**
	 * Called when a timer ends: pauses and stops only if audio is active, always mutes the music
	 * stream, clears the saved timer state and sends TIMER_COMPLETE.
	 */
	public void stopMusicPlayer() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (am.isMusicActive()) {
			PlugInMusicUtil.sendKeyIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			PlugInMusicUtil.sendKeyIntent(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_STOP);
		}
		// Flag 0 sets the volume without showing the volume UI or playing a sound.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

		saveTimerState(false);
		Intent timerComplete = new Intent("com.dorriro.plugmusic.intent.action.TIMER_COMPLETE");
		sendBroadcast(timerComplete);
		// Disarming the MUSIC timer stops mPlayerReceiver from sending further play/pause keys.
		mIsMusicTimerEnable = false;
	}

	/**
	 * Applies the saved settings at start; called once from initPIMservice.
	 */
	private void initSettings(SharedPreferences preferences) {
		String test = preferences.getString("PLAYER_PACKAGE_NAME", "");
		if (test.length() == 0) {
			// Prompts the user to pick a player when none is stored.
			showToast(getString(R.string.select_player_first));
		}

		String padVisibility = preferences.getString("ENABLE_PAD", "2");
		// Only "0" shows the pads at start; "1" is handled when the play state changes.
		if ("0".equals(padVisibility)) {
			initGestureView();
		}

		mPowerKeyEnable = preferences.getBoolean("POWER_KEY_FUNCTION", false);
		if (mPowerKeyEnable) {
			initReceiver(mScreenEventReceiver, SCREEN_EVENT_FILTER);
		}

		// A bad TIMER_TYPE_ENUM throws before VOLUME_KEY_FUNC is read; the catch then writes
		// defaults for three keys.
		try {
			String value = preferences.getString("TIMER_TYPE_ENUM", "TIME");
			mTimerType = PlugInMusicSettings.TIMER_TYPE.valueOf(value);
			value = preferences.getString("VOLUME_KEY_FUNC", "OFF");
			mVolumefunction = VolumeKeyFunction.valueOf(value);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("VOLUME_KEY_FUNC", VolumeKeyFunction.WHEN_SCREEN_OFF.toString());
			editor.putString("TIMER_TYPE_ENUM", "TIME");
			editor.putString("PLUG_OUT_FUNC", "NONE");
			editor.commit();

		}

		// Reads the double-press window and registers the volume receiver, plus screen events if
		// the power key has not already registered them.
		if (mVolumefunction != VolumeKeyFunction.OFF) {
			String value = preferences.getString("CLICK_TIMIMING", "200");
			mClickDelay = Integer.parseInt(value);
			initReceiver(mVolumeReceiver, VOLUME_EVENT_FILTER);
			if (!mPowerKeyEnable) {
				initReceiver(mScreenEventReceiver, SCREEN_EVENT_FILTER);
			}
		} else {
			unregistReceiverWithCatcher(mVolumeReceiver);
			if (!mPowerKeyEnable) {
				unregistReceiverWithCatcher(mScreenEventReceiver);
			}
		}
		
		// Resumes a timer that was running when the service stopped, with the last saved minutes
		// or songs.
		if (preferences.getBoolean("TIMER_STATE", false)) {
			int value = preferences.getInt("RUNNING_TIMER_VALUE", 0);
			startTimer(value);
		}
	}
	
	private void showToast(String str) {
		Toast.makeText(this.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds one filter from all the given actions and registers the receiver for it.
	 */
	private void initReceiver(BroadcastReceiver broadcastReceiver, String[] event_filters) {
		IntentFilter filter = new IntentFilter();
		for (final String filter_action : event_filters) {
			filter.addAction(filter_action);
		}
		// a receiver registered twice gets each broadcast twice
		unregistReceiverWithCatcher(broadcastReceiver);
		registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
	 * which is swallowed here.
	 */
	private void unregistReceiverWithCatcher(BroadcastReceiver receiver) {
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException ex) {
			// receiver not registed
		}
	}

	/**
	 * Sends the key, then sets the volume back to the value from before the press; mIsUserChange =
	 * false makes mVolumeReceiver skip the broadcast this causes.
	 */
	private void sendMediaKeyByVolume(int keyEvent, int setVolume) {
		PlugInMusicUtil.sendKeyIntent(getApplicationContext(), keyEvent);
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, AudioManager.FLAG_PLAY_SOUND);
		mIsUserChange = false;
	}

	////////////////////////////////////////////////////////////////////
	//
	// Timer implementation.
	//
	////////////////////////////////////////////////////////////////////
	public void startTimer(int value) {
		// Saved first so that a restart in initSettings resumes the timer.
		saveTimerState(true);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		try {
			// On a bad value the previous mTimerType is kept.
			mTimerType = TIMER_TYPE.valueOf(preferences.getString("TIMER_TYPE_ENUM", "TIME"));
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		
		// Only one countdown runs; a new start replaces the old one.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		switch (mTimerType) {
			case MUSIC:
				mIsMusicTimerEnable = true;
				mMusicCount = value;
				mTimerValue = value;
				// A MUSIC timer has no clock; it counts down in tickMusicCount on new titles.
				broadcastTimerInfo(getString(R.string.timer_type_music), getString(R.string.timer_type_music) + " : " + mMusicCount, (long) mMusicCount);
				break;
			case TIME:
				// Minutes to milliseconds: 10 gives 600 000 ms, with a tick every second.
				mTimer = new MusicTimer(value * 60 * 1000, 1000);
				mTimer.start();
				mMusicCount = 0;
				mIsMusicTimerEnable = false;
				break;
		}
		// Starts the player when not playing, so the timer has playback to stop.
		if (!mIsPlaying) {
			PlugInMusicUtil.startMusicPlayer(getApplicationContext());
		}
	}

	/**
	 * Cancels either kind of timer, clears the saved state and tells listeners with TIMER_CANCEL.
	 */
	public void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mIsMusicTimerEnable = false;
		mMusicCount = 0;
		saveTimerState(false);
		Toast.makeText(getApplicationContext(), "Timer canceled", Toast.LENGTH_SHORT).show();
		Intent timerCompleteIntent = new Intent("com.dorriro.plugmusic.intent.action.TIMER_CANCEL");
		sendBroadcast(timerCompleteIntent);
	}
	

	/**
	 * Each second it broadcasts the remaining time and saves whole minutes; at the end it stops
	 * the player.
	 */
	private class MusicTimer extends CountDownTimer {
		public MusicTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			stopMusicPlayer();
			// Cleared so that isTimerStarted reports false.
			mTimer = null;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			broadcastTimerInfo(PlugMusicService.this.getString(R.string.timer_type_time), PlugMusicService.this.getString(R.string.timer_type_time) + " : "
					+ getTime(millisUntilFinished), millisUntilFinished);
			// Rounded down: 599 000 ms gives 9 minutes.
			int timeVal = (int) (millisUntilFinished / (1000 * 60));
			mTimerValue = timeVal;
			saveTimerValue(timeVal);
		}

		/**
		 * Example: 3 725 000 ms gives 3725 s, hour 1, min 2, sec 5, so "1:02:05"; under an hour
		 * the hour part is left out, as in "02:05".
		 */
		private String getTime(long millis) {
			int totalSec = (int) (millis / 1000);
			int hour = totalSec / (60 * 60);
			int min = (totalSec - (hour * (60 * 60))) / 60;
			int sec = totalSec % 60;
			return ((hour > 0) ? String.format("%01d:", hour) : "") + String.format("%02d", min) + ":" + String.format("%02d", sec);
		}
	}
	
	/**
	 * Example: a count of 2 becomes 1 and is broadcast and saved; a count of 1 becomes 0 and stops
	 * the player without a tick broadcast.
	 */
	private void tickMusicCount() {
		mMusicCount--;
		mTimerValue = mMusicCount;
		if (mMusicCount > 0) {
			broadcastTimerInfo(PlugMusicService.this.getString(R.string.timer_type_music), getString(R.string.timer_type_music) + " : " + mMusicCount, (long) mMusicCount);
			saveTimerValue(mMusicCount);
		} else {
			stopMusicPlayer();
		}
	}

	/**
	 * Sends the label in TYPE and the display text in VALUE.
	 */
	private void broadcastTimerInfo(String type, String value, Long millis) {
		Intent timerBroadcastIntent = new Intent("com.dorriro.plugmusic.intent.action.TIMER_TICK");
		timerBroadcastIntent.putExtra("TYPE", type);
		timerBroadcastIntent.putExtra("VALUE", value);
		sendBroadcast(timerBroadcastIntent);
	}

	/**
	 * commit writes synchronously, so the state is stored before the service can be killed.
	 */
	private boolean saveTimerState(boolean state) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putBoolean("TIMER_STATE", state);
		return editor.commit();
	}
	private boolean saveTimerValue(int value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putInt("RUNNING_TIMER_VALUE", value);
		return editor.commit();
	}	
		
	/////////////////////////////////////////////////////////////////////////////////////
	//
	// Widget implementation.
	//
	/////////////////////////////////////////////////////////////////////////////////////
	private void initGestureView() {
		// The guard keeps a second call from adding another pair of pads; both pads get the full
		// display height.
		if (mRightGestureView == null) {
			WindowManager windowmanager = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = windowmanager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int height = size.y;
			mRightGestureView = new DragView(getApplicationContext(), DragView.TYPE_RIGHT_PAD);
			mRightGestureView.initDragView(height, windowmanager);
			mLeftGestureView = new DragView(getApplicationContext(), DragView.TYPE_LEFT_PAD);
			mLeftGestureView.initDragView(height, windowmanager);
		}
	}

	/**
	 * Removes the pads from the window manager and clears the fields so initGestureView can add
	 * them again.
	 */
	private void destroyAllView() {
		WindowManager windowmanager = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (mLeftGestureView != null) {
			windowmanager.removeView(mLeftGestureView);
			mLeftGestureView = null;
		}
		if (mRightGestureView != null) {
			windowmanager.removeView(mRightGestureView);
			mRightGestureView = null;
		}
	}

	/**
	 * Restores the theme on each widget kind that is placed.
	 */
	private void updateDefaultDesign() {
		if (mArtWidget != null) {
			mArtWidget.notifyRestoreTheme(getApplicationContext(), null);
		}
		if (mBasicWidget != null) {
			mBasicWidget.notifyRestoreTheme(getApplicationContext(), null);
		}
		if (mLargeWidget != null) {
			mLargeWidget.notifyRestoreTheme(getApplicationContext(), null);
		}
		if (mSmallWidget != null) {
			mSmallWidget.notifyRestoreTheme(getApplicationContext(), null);
		}
		if (mMiniWidget != null) {
			mMiniWidget.notifyRestoreTheme(getApplicationContext(), null);
		}
		if (mScreenSizeWidget != null) {
			mScreenSizeWidget.notifyRestoreTheme(getApplicationContext(), null);
		}
	}

	/**
	 * The basic and mini widgets take no album art, so they use the overload without a bitmap.
	 */
	private void updateAllWidget(Bitmap bitmap) {
		updateWidgetView(mBasicWidget, mIsPlaying, mMusicItem, null);
		updateWidgetView(mMiniWidget, mIsPlaying, mMusicItem, null);
		updateWidgetView(mArtWidget, mIsPlaying, mMusicItem, bitmap, null);
		updateWidgetView(mSmallWidget, mIsPlaying, mMusicItem, bitmap, null);
		updateWidgetView(mLargeWidget, mIsPlaying, mMusicItem, bitmap, null);
		updateWidgetView(mScreenSizeWidget, mIsPlaying, mMusicItem, bitmap, null);
	}

	/**
	 * Pads follow the play state only when ENABLE_PAD is "1"; the state is also saved as
	 * isPlaying.
	 */
	private boolean setPlayState(boolean isPlaying) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String padVisibility = preferences.getString("ENABLE_PAD", "2");
		if ("1".equals(padVisibility)) {
			if (isPlaying) {
				initGestureView();
			} else {
				destroyAllView();
			}
		}
		Editor editor = preferences.edit();
		editor.putBoolean("isPlaying", isPlaying);
		return editor.commit();
	}

	private int[] getWidgetIds(ComponentName name) {
		return AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(name);
	}

	/**
	 * A null id array means every placed id of the widget's component; with no placed ids nothing
	 * is redrawn. It returns true in every case.
	 */
	private boolean updateWidgetView(PlugInMusicBaseWidget widget, boolean isPlaying, Music musicItem, Bitmap albumArt, int[] appWidgetIds) {
		if (widget != null) {
			if (appWidgetIds == null) {
				appWidgetIds = getWidgetIds(widget.getComponentName());
			}

			if (appWidgetIds.length > 0) {
				RemoteViews updateViews = widget.updateMusicInfo(getApplicationContext(), isPlaying, musicItem, albumArt);
				widget.updateWidgeView(getApplicationContext(), updateViews, appWidgetIds);
			}
		}
		return true;
	}

	/**
	 * Same as the overload above, for widgets that show no album art.
	 */
	private boolean updateWidgetView(PlugInMusicBaseWidget widget, boolean isPlaying, Music musicItem, int[] appWidgetIds) {
		if (widget != null) {
			if (appWidgetIds == null) {
				appWidgetIds = getWidgetIds(widget.getComponentName());
			}

			if (appWidgetIds.length > 0) {
				RemoteViews updateViews = widget.updateMusicInfo(getApplicationContext(), isPlaying, musicItem);
				widget.updateWidgeView(getApplicationContext(), updateViews, appWidgetIds);
			}
		}
		return true;
	}

	/**
	 * Updates only the play state on each placed widget kind, not the track info.
	 */
	private void updatePlayStateWidgets(boolean isPlaying) {
		Context context = getApplicationContext();
		if (mArtWidget != null) {
			mArtWidget.notifyPlayStateChange(context, isPlaying, null);
		}
		if (mBasicWidget != null) {
			mBasicWidget.notifyPlayStateChange(context, isPlaying, null);
		}
		if (mLargeWidget != null) {
			mLargeWidget.notifyPlayStateChange(context, isPlaying, null);
		}
		if (mSmallWidget != null) {
			mSmallWidget.notifyPlayStateChange(context, isPlaying, null);
		}
		if (mMiniWidget != null) {
			mMiniWidget.notifyPlayStateChange(context, isPlaying, null);
		}
		if (mScreenSizeWidget != null) {
			mScreenSizeWidget.notifyPlayStateChange(context, isPlaying, null);
		}
	}

	private boolean hasInstances(ComponentName name) {
		return AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(name).length > 0;
	}

	/**
	 * Holders are taken only for widget kinds with placed instances; the rest stay null until a
	 * REQUEST_UPDATE for their type.
	 */
	private void initWidgetInstance() {
		if (hasInstances(PlugInMusicWidgetWithArt.sComponentName)) {
			mArtWidget = PlugInMusicWidgetWithArt.getInstance();
		}
		if (hasInstances(PlugInMusicWidget.sComponentName)) {
			mBasicWidget = PlugInMusicWidget.getInstance();
		}
		if (hasInstances(PlugInMusicWidgetLarge.sComponentName)) {
			mLargeWidget = PlugInMusicWidgetLarge.getInstance();
		}
		if (hasInstances(PlugInMusicWidgetSmall.sComponentName)) {
			mSmallWidget = PlugInMusicWidgetSmall.getInstance();
		}
		if (hasInstances(PlugInMusicWidgetMini.sComponentName)) {
			mMiniWidget = PlugInMusicWidgetMini.getInstance();
		}
		if (hasInstances(PlugInMusicWidget4x4.sComponentName)) {
			mScreenSizeWidget = PlugInMusicWidget4x4.getInstance();
		}
	}

	/**
	 * Creates the holder on demand, since a widget may be added after the service started; unknown
	 * types are ignored.
	 */
	private void updateWidgets(int type, int[] widgetIds) {
		switch (type) {
			case PlugInMusicBaseWidget.WIDGET_TYPE_BASIC:
				if (mBasicWidget == null) {
					mBasicWidget = PlugInMusicWidget.getInstance();
				}
				updateWidgetView(mBasicWidget, mIsPlaying, mMusicItem, widgetIds);
				break;
			case PlugInMusicBaseWidget.WIDGET_TYPE_ART:
				if (mArtWidget == null) {
					mArtWidget = PlugInMusicWidgetWithArt.getInstance();
				}
				updateWidgetView(mArtWidget, mIsPlaying, mMusicItem, null, widgetIds);
				break;
			case PlugInMusicBaseWidget.WIDGET_TYPE_LARGE:
				if (mLargeWidget == null) {
					mLargeWidget = PlugInMusicWidgetLarge.getInstance();
				}
				updateWidgetView(mLargeWidget, mIsPlaying, mMusicItem, null, widgetIds);
				break;
			case PlugInMusicBaseWidget.WIDGET_TYPE_SMALL:
				if (mSmallWidget == null) {
					mSmallWidget = PlugInMusicWidgetSmall.getInstance();
				}
				updateWidgetView(mSmallWidget, mIsPlaying, mMusicItem, null, widgetIds);
				break;
			case PlugInMusicBaseWidget.WIDGET_TYPE_MINI:
				if (mMiniWidget == null) {
					mMiniWidget = PlugInMusicWidgetMini.getInstance();
				}
				updateWidgetView(mMiniWidget, mIsPlaying, mMusicItem, widgetIds);
				break;
			case PlugInMusicBaseWidget.WIDGET_TYPE_SCREEN_SIZE:
				if (mScreenSizeWidget == null) {
					mScreenSizeWidget = PlugInMusicWidget4x4.getInstance();
				}
				updateWidgetView(mScreenSizeWidget, mIsPlaying, mMusicItem, null, widgetIds);
				break;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////
	//
	// Receiver.
	//
	/////////////////////////////////////////////////////////////////////////////////////
	private void registAllReceiver() {
		// Registered directly, not through initReceiver, since setup runs only while
		// mIsNotInitiated is set.
		IntentFilter widgetEventfilter = new IntentFilter("com.dorriro.pluginmusic.action.SQUARE_BUTTON_CLICK");
		widgetEventfilter.addAction("com.dorriro.pluginmusic.action.REQUEST_UPDATE");
		widgetEventfilter.addAction("com.dorriro.pluginmusic.action.WIDGET_DELETED");
		widgetEventfilter.addAction("com.dorriro.pluginmusic.action.REQUEST_MUSIC_ITEM");
		widgetEventfilter.addAction("com.dorriro.plugmusic.intent.action.TIMER_INITIAION");
		widgetEventfilter.addAction("com.dorriro.plugmusic.intent.action.REQUEST_TIMER_CANCEL");
		registerReceiver(mWidgetEventReceiver, widgetEventfilter);

		// A new receiver instance is made at each setup.
		mPlugInEventReceiver = new PlugInEventReceiver();
		initReceiver(mPlugInEventReceiver, PLUG_IN_EVENT_FILTER);

		IntentFilter mediaEventFilter = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL);
		mediaEventFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mediaEventFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		mediaEventFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaEventFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);

		// Same listener as in initPIMservice.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Undoes registAllReceiver and the optional screen and volume registrations.
	 */
	private void unRegistAllRecivers() {
		unregistReceiverWithCatcher(mPlugInEventReceiver);
		unregistReceiverWithCatcher(mScreenEventReceiver);
		unregistReceiverWithCatcher(mVolumeReceiver);
		unregisterReceiver(mWidgetEventReceiver);
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * "1" opens the main screen, "2" starts the player, "3" flips the stored play state and the
	 * widgets; other values do nothing.
	 */
	private void executeSquareFucntion() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String squareFunction = preferences.getString("SQUARE_FUNCTION", "1");
		if ("1".equals(squareFunction)) {
			Intent mainActivity = new Intent(this, PIMTabFragmentActivity.class);
			// A service has no task of its own, so the activity needs a new task; SINGLE_TOP
			// reuses an instance already on top.
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(mainActivity);
		} else if ("2".equals(squareFunction)) {
			PlugInMusicUtil.startMusicPlayer(getApplicationContext());
		} else if ("3".equals(squareFunction)) {
			// Only local state changes: no key is sent and no PLAYSTATE broadcast goes out.
			mIsPlaying = !mIsPlaying;
			updatePlayStateWidgets(mIsPlaying);
			setPlayState(mIsPlaying);
		}
	}

	/**
	 * Sends nothing for a null item; otherwise it broadcasts title, album, artist and play state
	 * in REPLY_MUSIC_ITEM.
	 */
	private void sendMusicItemInfo(Music item, boolean isPlaying) {
		if (item != null) {
			Intent updateIntent = new Intent("com.dorriro.pluginmusic.action.REPLY_MUSIC_ITEM");
			updateIntent.putExtra("title", item.getTitle());
			updateIntent.putExtra("album", item.getAlbum());
			updateIntent.putExtra("artist", item.getArtist());
			updateIntent.putExtra("isPlaying", isPlaying);
			sendBroadcast(updateIntent);
		}
	}

}
