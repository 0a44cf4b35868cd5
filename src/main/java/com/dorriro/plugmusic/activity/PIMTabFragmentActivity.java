/*
 * Hosts the app's main screen as three action-bar tabs, each of which swaps its own fragment into
 * one shared container through a TabListener. onCreate builds the fragments and the tabs, and
 * onDestroy clears drawable callbacks and empties the view tree under the main frame. Leaving
 * takes two back presses: the first shows a toast and arms a flag, and a second press finishes the
 * activity. Any touch that reaches the activity in between disarms the flag again.
 */
package com.dorriro.plugmusic.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.fragment.MusicControlFragment;
import com.dorriro.plugmusic.fragment.SettingFragment;
import com.dorriro.plugmusic.fragment.TipFragment;
import com.dorriro.plugmusic.view.TabListener;

public class PIMTabFragmentActivity extends AppCompatActivity {
	private MusicControlFragment mMusicFragment;
	private SettingFragment mSettingFragment;
	private TipFragment mTipFragment;
	
	private ActionBar mActionBar;
	
	/**
	 * Set by the first back press and read by the next one; onTouchEvent clears it.
	 */
	private boolean		mBackKeyFlag;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMusicFragment = null;
		mSettingFragment = null;
		mTipFragment = null;
		mActionBar = null;

		mBackKeyFlag = false;
		setContentView(R.layout.fragment_tab_activity);
		// The calls below use the bar without a null check, so they depend on the activity theme
		// supplying an action bar.
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setTitle("Plug in music widget");
		mActionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.ics_sky)));
		// Tab navigation mode is what makes the tabs added below appear as tabs on the bar.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		if (mMusicFragment == null) {
            mMusicFragment = new MusicControlFragment();
        }
		if (mSettingFragment == null) {
			mSettingFragment = new SettingFragment();
        }
		if (mTipFragment == null) {
			mTipFragment = new TipFragment();
        }

		// Every TabListener gets the same container id, so the selected tab's fragment always
		// occupies plug_tab_container; the first tab added becomes the selected one.
		ActionBar.Tab tab = mActionBar
				.newTab()
				.setText("Controller")
				.setTabListener(
						new TabListener(mMusicFragment, R.id.plug_tab_container));
		mActionBar.addTab(tab);

		ActionBar.Tab tabSetting = mActionBar
				.newTab()
				.setText("Settings")
				.setTabListener(
						new TabListener(mSettingFragment, R.id.plug_tab_container));
		mActionBar.addTab(tabSetting);
		ActionBar.Tab tabTip = mActionBar
				.newTab()
				.setText("Tip")
				.setTabListener(
						new TabListener(mTipFragment, R.id.plug_tab_container));
		mActionBar.addTab(tabTip);
    
	}

	@Override
    protected void onPause(){
    	super.onPause();
    }
	
	@Override
    protected void onResume(){
    	super.onResume();
    }

    @Override
	protected void onDestroy(){
		super.onDestroy();
        // Runs before the fragment fields are dropped, detaching background drawables from the
        // views under the main frame.
        unbindDrawables(findViewById(R.id.plug_main_frame));
        mActionBar = null;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction(); 
        ft.remove(mMusicFragment); 
        ft.remove(mSettingFragment);
        ft.remove(mTipFragment);
        mMusicFragment = null;
        mSettingFragment = null;
        mTipFragment = null;
	}

    /**
     * Depth-first: it clears this view's background callback, visits every child, then removes all
     * children. Children are visited before removeAllViews so the loop still finds them. Any
     * exception is swallowed so teardown goes on.
     */
    private void unbindDrawables(View view) {
        try {
            if (view != null) {
                if (view.getBackground() != null) {
                	view.getBackground().setCallback(null);
                }
                if (view instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        unbindDrawables(((ViewGroup) view).getChildAt(i));
                    }
                    ((ViewGroup) view).removeAllViews();
                }
            }
        } catch (Exception e) {
        }
    }
    

    /**
     * Only builds the dialog. The message joins update_msg, the version resource and the given
     * version on a new line; "Ok" opens the store page and "Cancel" just closes the dialog.
     */
    private AlertDialog buildUpdateDialog(String version){
    	return new AlertDialog.Builder(this)
    	.setTitle(R.string.update_title)
    	.setMessage(getString(R.string.update_msg) + "Current version : " + getString(R.string.version)
    			+ "\r\nUpdate version : " + version)
    	.setCancelable(true)
    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

    		public void onClick(DialogInterface dialog, int which) {
    			openMarketLink();
    		}
    	})
    	.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	}).create();
    }
    
    private void openMarketLink() {
    	Intent goMarket = new Intent(Intent.ACTION_VIEW);
    	goMarket.setData(Uri.parse("market://details?id=com.dorriro.plugmusic"));
    	startActivity(goMarket);
    }

	@Override
	public void onBackPressed() {
		// The first press only warns and arms the flag; a press while armed finishes the activity.
		if( mBackKeyFlag )
				this.finish();
		else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.exit),
					Toast.LENGTH_SHORT).show();

			mBackKeyFlag = true;
		}
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no child view consumes disarms the flag, so the next back press warns again
		// instead of exiting.
		if( mBackKeyFlag )
			mBackKeyFlag = false;

		return super.onTouchEvent(event);
	}
}
