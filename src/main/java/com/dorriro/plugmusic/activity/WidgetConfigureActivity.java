/*
 * Configuration screen that Android opens when a widget is placed; its result tells the launcher
 * whether to add the widget with the given id. If a player package is already stored in
 * preferences, it accepts at once. Otherwise it shows SettingFragment so the user can choose a
 * player. Leaving takes two back presses in a row, and a touch handled by the activity between
 * them cancels the first.
 */
package com.dorriro.plugmusic.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.fragment.SettingFragment;

public class WidgetConfigureActivity extends AppCompatActivity {

    private SettingFragment mSettingFragment = null;
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean mBackKeyFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cancelled result is set first, so leaving before the result is changed cancels the
        // widget placement.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // finish when no valid widget id was passed
        if (AppWidgetManager.INVALID_APPWIDGET_ID == mAppWidgetId) {
            finish();
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A non-empty PLAYER_PACKAGE_NAME means a player was chosen earlier, so no configuration
        // is needed.
        String packageName = pref.getString("PLAYER_PACKAGE_NAME", "");
        if (0 != packageName.length()) {
            // If the app is already configured, finish the activity right away.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.select_player_first), Toast.LENGTH_SHORT).show();
        }

        setContentView(R.layout.fragment_tab_activity);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle("Plug in music widget");

        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ics_sky)));
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (null == mSettingFragment) {
            mSettingFragment = new SettingFragment();
        }

        transaction.replace(R.id.plug_tab_container, mSettingFragment);
        transaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != mSettingFragment) {
            getSupportFragmentManager().beginTransaction().remove(mSettingFragment);
        }
    }

    @Override
    public void onBackPressed() {
        // On the second press the widget id is returned with RESULT_OK, so the widget is added
        // whether or not a player was chosen. The first press only warns and arms the flag.
        if (mBackKeyFlag) {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.exit),
                    Toast.LENGTH_SHORT).show();
            mBackKeyFlag = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Receives only touches that no view consumed; such a touch disarms the flag so the next
        // back press warns again.
        if (mBackKeyFlag) {
            mBackKeyFlag = false;
        }
        return super.onTouchEvent(event);
    }

}
