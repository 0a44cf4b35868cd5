/*
 * Draws a thin overlay strip on the left or right screen edge and turns gestures on it into media
 * actions. initDragView reads the default shared preferences for placement, width and visibility,
 * then adds the view to the window manager as a system alert window, so it must be called once
 * before the strip shows. Touches pass through onTouchEvent into a gesture detector: a fling sends
 * a previous (left pad) or next (right pad) media key, and a double tap runs the action stored in
 * preferences for that pad.
 */
package com.dorriro.plugmusic.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dorriro.plugmusic.activity.PIMTabFragmentActivity;
import com.dorriro.plugmusic.util.PlugInMusicUtil;

public class DragView extends View {
	private Context context = null;
	/**
	 * Pad side. TYPE_LEFT_PAD selects the left edge and the previous-track fling; any other value
	 * is treated as the right pad.
	 */
	private int type = -1;

	public static int TYPE_LEFT_PAD = 0;
	public static int TYPE_RIGHT_PAD = 1;

	/**
	 * Values the FUNC_DOUBLE_TAB_ preference may hold, compared in onDoubleTab.
	 */
	public static int TAB_FUNC_START_PLAYER = 0;
	public static int TAB_FUNC_START_CONTROLLER = 1;
	public static int TAB_FUNC_START_TOGGLE_PLAYSTATE = 2;

	private GestureDetector mGestureDetector = new GestureDetector(context,
			new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					int keyCode;
					// The fling's direction and speed are ignored; only the pad side picks the
					// key.
					if (type == TYPE_LEFT_PAD) {
						keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
					} else {
						keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
					}
					PlugInMusicUtil.sendKeyIntent(context, keyCode);
					return false;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {

					return super.onSingleTapUp(e);
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					onDoubleTab();
					return false;
				}

			});

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.mGestureDetector.onTouchEvent(event);
	}

	public DragView(Context context, int type) {
		super(context);
		this.context = context;
		this.type = type;
	}

	public void initDragView(final int screenHeight, WindowManager windowManager) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// PAD_LOCATION is stored as a decimal string: "0" puts the pad in the top half, and any
		// other number puts it in the bottom half.
		int top = (Integer.parseInt(sp.getString("PAD_LOCATION", "0"))) == 0 ? 50 : screenHeight / 2 + 5;
		int height = screenHeight / 2 - 100;
		// PAD_WIDTH is a pixel count stored as a string, 15 when unset.
		int width = Integer.parseInt(sp.getString("PAD_WIDTH", "15"));

		// The arguments are width, height, x, y. With a screen height of 1920 the pad is 860 px
		// tall and starts at y 50, or at y 965 when PAD_LOCATION is not "0".
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(width, height, 0, top,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		// TOP combined with LEFT or RIGHT makes x and y offsets from the top corner on the pad's
		// side, so x 0 sits flush against that edge.
		int gravity = Gravity.TOP;
		if (type == TYPE_LEFT_PAD) {
			gravity |= Gravity.LEFT;
		} else {
			gravity |= Gravity.RIGHT;
		}
		lp.gravity = gravity;

		String DRAG_VIEW_COLOR = "33B5E5";
		// Only the alpha byte changes. With PAD_VISIBILITY off the strip is fully transparent but
		// is still placed and still receives touches.
		String HEX_COLOR = sp.getBoolean("PAD_VISIBILITY", false) ? "8C": "00";
		setBackgroundColor(Color.parseColor("#" + HEX_COLOR + DRAG_VIEW_COLOR));

		windowManager.addView(this, lp);
	}

	private void onDoubleTab() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The key ends in the pad type, so each side has its own setting, for example
		// FUNC_DOUBLE_TAB_1 for the right pad; the stored string must parse as an integer.
		int funcNum = Integer.parseInt(sp.getString("FUNC_DOUBLE_TAB_" + type, "0"));
		if(funcNum == TAB_FUNC_START_TOGGLE_PLAYSTATE){
			PlugInMusicUtil.sendKeyIntent(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		}else if(funcNum == TAB_FUNC_START_PLAYER){
			Intent i = PlugInMusicUtil.getPlayerIntent(context, sp);
			if (i != null) {
				// NEW_TASK is needed because the context here need not be an activity; SINGLE_TOP
				// keeps a second copy from stacking when the target is already on top.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(i);
			}
		}else{
			// Any value other than 0 or 2, including TAB_FUNC_START_CONTROLLER, opens the app's
			// tab activity.
			Intent i = new Intent(context, PIMTabFragmentActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(i);
		}
	}
}
