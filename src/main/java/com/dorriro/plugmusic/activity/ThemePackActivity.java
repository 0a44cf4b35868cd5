/*
 * Lists installed apps that were granted the theme permission and lets the user choose one as the
 * widget theme. A tap stores that package name under THEME_PACKAGE in the default
 * SharedPreferences and closes the screen; a long press starts the system uninstall flow; the
 * search button opens a store search. Each row reads the pack's preview_image drawable and
 * theme_name string from that pack's own resources and marks the currently stored pack as applied.
 * On destroy, if no pack is stored, THEME_TYPE is set to "0".
 */
package com.dorriro.plugmusic.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorriro.plugmusic.R;

import java.util.ArrayList;
import java.util.List;

public class ThemePackActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Holds the same string as Manifest.permission.WIDGET_THEME; getThemePackList filters packages
	 * by it.
	 */
	public static String THEME_PERMISSION = "com.dorriro.plugmusic.permission.WIDGET_THEME";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_pack_select);
		ArrayList<String> themePackList = getThemePackList();

		// With no packs found, the list gets no adapter and the "no theme" text is shown instead.
		if (themePackList.size() > 0) {
			ThemePreviewAdapter themePreview = new ThemePreviewAdapter(
					getApplicationContext(), R.layout.item_themepack, R.id.item_pack_txt_name,
					themePackList);

			ListView listViewThemepack = findViewById(R.id.theme_select_listview);
			listViewThemepack.setAdapter(themePreview);
			listViewThemepack.setOnItemClickListener(this);
			listViewThemepack.setOnItemLongClickListener(this);
		} else {
			findViewById(R.id.theme_select_textview_no_theme).setVisibility(View.VISIBLE);
		}

		Button btnSearch = findViewById(R.id.theme_select_btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				searchThemePack();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The cast holds because onCreate sets only this adapter; its items are package names.
		ThemePreviewAdapter themeList = (ThemePreviewAdapter) parent.getAdapter();
		String themePackage = themeList.getItem(pos);
		
		if( themePackage.length() > 0 ){
	        Context context = getApplicationContext();
	    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		    SharedPreferences.Editor editor = preferences.edit();
		    editor.putString("THEME_PACKAGE", themePackage );
		    // commit writes synchronously, so the new value is stored before finish closes the
		    // screen.
		    editor.commit();

			
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.theme_changed), Toast.LENGTH_SHORT ).show();
			this.finish();
		}		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		ThemePreviewAdapter themeList = (ThemePreviewAdapter) parent.getAdapter();
		String themePackage = themeList.getItem(pos);

		if( themePackage.length() > 0 ) {
			uninstallThemePack(themePackage);
		}

		// Returning true consumes the long press, so the list does not take it as a click too.
		return true;
	}
	
	/**
	 * Called from onDestroy. When THEME_PACKAGE is missing or empty, THEME_TYPE becomes "0"; a
	 * stored pack leaves THEME_TYPE as it is.
	 */
	private void checkThemepackSelection() {
	    Context context = getApplicationContext();
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	String packageName = preferences.getString("THEME_PACKAGE", "");

    	if( packageName.length() == 0 ) {
		    SharedPreferences.Editor editor = preferences.edit();
		    editor.putString("THEME_TYPE", "0" );
		    editor.commit();
    	}
	}
	
	private void uninstallThemePack(String packageName) {
		Intent uninstallThemePack = new Intent(Intent.ACTION_DELETE);
		// The "package:" URI names the app that ACTION_DELETE asks the system to uninstall, after
		// the user confirms.
		uninstallThemePack.setData(Uri.parse("package:" + packageName));
		startActivity(uninstallThemePack);
	}
	
	private void searchThemePack() {
		try {
			startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=Plug in music")) );
		} catch (ActivityNotFoundException anfe) {
			startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=Plug in music")) );
		}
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
		// Runs before the views are unbound, so the preference check does not depend on the view
		// tree.
		checkThemepackSelection();
        unbindDrawables(findViewById(R.id.theme_select_main_frame));
	}
	
	/**
	 * Holds package names. The applied pack is read once in the constructor, so the marker shows
	 * the preference as it was when the list was built.
	 */
	private class ThemePreviewAdapter extends ArrayAdapter<String> {
		private LayoutInflater mLayoutInflater = null;
		private String mSelectedThemePack = null;
		
		public ThemePreviewAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
			mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    	mSelectedThemePack = preferences.getString("THEME_PACKAGE", "");
		}

		@Override
		public String getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass inflates or reuses an item_themepack row and writes the package name
			// into item_pack_txt_name, so a row whose lookups fail still shows that name.
			View row = super.getView(position, convertView, parent);

			if( row == null ) {
				row = mLayoutInflater.inflate(R.layout.item_themepack, null);
			}
			
			Resources res = null;
			String themeApp = super.getItem(position);
			PackageManager pman = getPackageManager();
			
			try {
				// Returns the other package's Resources, so its drawables and strings can be
				// looked up by name below.
				res = pman.getResourcesForApplication(themeApp);
			} catch (PackageManager.NameNotFoundException nne){
				// An uninstalled pack keeps the row with its package name.
				nne.printStackTrace();
				return row;
			}

			// getIdentifier returns 0 when the pack has no resource of that name and type; such a
			// row keeps the image it has and the package name.
			int rId = res.getIdentifier("preview_image", "drawable", themeApp);
			
			ImageView preview = row.findViewById(R.id.item_pack_image_preview);
			Drawable previewDr = rId != 0 ? res.getDrawable(rId) : null;
			if (previewDr!=null) {
				preview.setImageDrawable(previewDr);
			}
			
			int rName = res.getIdentifier("theme_name", "string", themeApp);
			TextView previewtxt = row.findViewById(R.id.item_pack_txt_name);
			if (rName != 0)
				previewtxt.setText(res.getString(rName));
			
			// Visibility is set in both branches because rows are recycled through convertView; a
			// reused row would otherwise keep the previous row's applied marker.
			if( (themeApp.equals(mSelectedThemePack)) )
				row.findViewById(R.id.item_pack_txt_applied).setVisibility(View.VISIBLE);
			else
				row.findViewById(R.id.item_pack_txt_applied).setVisibility(View.GONE);
			
			return row;
		}

	}
	
	/*
	 * Find installed themepack
	 * 
	 * @return ArrayList<String> installedThemeList : installed themepack list
	 * 
	 */
	public ArrayList<String> getThemePackList() {
		// checkPermission reports whether each installed package was granted THEME_PERMISSION. A
		// package that requests it without holding the grant is left out, and the list keeps the
		// package manager's order.
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packageList = pm.getInstalledApplications(0);
		ArrayList<String> installedThemeList = new ArrayList<String>();
		
		for (ApplicationInfo packageNode : packageList) {
			if (pm.checkPermission(THEME_PERMISSION, packageNode.packageName) == PackageManager.PERMISSION_GRANTED) {
				installedThemeList.add(packageNode.packageName);
			}
		}
		
		return installedThemeList;
	}
    /**
     * Does the same depth-first teardown as in the tab activity: it clears background callbacks,
     * visits every child before removeAllViews, and swallows any exception.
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

}
