/*
 * Builds the app's settings screen from a preference XML resource and reacts to the user's clicks
 * and value changes on it. onCreate attaches this fragment as the click and change listener for
 * each preference. It also sets the starting enabled state of preferences that depend on other
 * settings. Clicks open dialogs that write straight to the default SharedPreferences: per-stream
 * volumes, text and background colors, lyric size, and the chosen music player. Change events keep
 * those dependent preferences enabled or disabled, and can reject a value or broadcast an action.
 * The player list is queried once in onCreate, kept in mPlayerList, and read later by the player
 * picker.
 */
package com.dorriro.plugmusic.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.activity.ThemePackActivity;
import com.dorriro.plugmusic.activity.ThemeSettingActivity;
import com.dorriro.plugmusic.view.ColorPanelView;
import com.dorriro.plugmusic.view.ColorPickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as both listener types so that every preference registered in onCreate routes into
 * onPreferenceClick or onPreferenceChange, where the key or the held field reference picks the
 * branch.
 */
public class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /** 
     * This is un-supported music application list by this application 
     **/
    private final String[] LIST_UNSUPPORTED_APP = {
        "com.sec.android.app.mv.player", 
        "com.gau.go.launcherex",	
        "com.sec.android.app.voicerecorder",	
        "com.sec.android.app.soundplayer", 
        "com.sec.android.app.videoplayer", 
        "com.sec.android.app.ve",
        "com.sec.android.app.videoplayer", 
        "com.sec.android.app.voicenote", 
        "com.sec.android.app.mediasync",
        "com.sec.android.app.storycam", 
        "flipboard.app"
        ,"com.sec.android.app.ve",
        "com.sec.android.mmapp"
        };	
    /**
     * Merged into the exclusion list by getMusicAppsInfoList only when the platform is older than
     * KitKat; on newer versions these packages can appear in the player picker.
     */
    private final String[] LIST_UNSUPPORTED_APP_UNDER_JELLY = { // also excluded below API 19
        "com.nomad.zimly",	
        "com.iloen.melon",	
        "com.neowiz.android.bugs",
        "com.jrtstudio.AnotherMusicPlayer", 
        "com.cj.android.mnet", 
        "com.doubleTwist.androidPlayer", 
      };	

    // preference define
    private EditTextPreference mTimerValuePref = null; 
    /**
     * Both volume preferences open volumeDialog on click, and are enabled only while
     * mAutoVolumePref is checked.
     */
    private Preference         mPlugInVolumePref = null;
    private Preference         mSpeakerVolumePref = null;
    /**
     * Opens a theme screen on click; it is enabled only when THEME_TYPE is something other than
     * "0".
     */
    private Preference         mThemeSettingPref = null;
    private CheckBoxPreference mPlugInOnOffPref = null; 
    /**
     * Field references let onPreferenceChange match preferences by identity (==) instead of
     * comparing keys.
     */
    private ListPreference     mPreventForceClosePref = null;
    private ListPreference     mVolumeKeyPref = null; 
    private ListPreference     mBackgroundPref = null;
	private ListPreference     mThemeTypePref = null; 
    private CheckBoxPreference mAutoVolumePref = null;
    /**
     * Filled once in onCreate and read by index in buildPlayerListDialog, so the adapter positions
     * and this list must stay the same object.
     */
    private List<ResolveInfo>  mPlayerList = null ;
    /**
     * Application context, used for system services, broadcasts and SharedPreferences; dialogs use
     * getActivity() instead, because a dialog window needs an activity context.
     */
    private Context            mContext = null;
	private ListPreference     mEnablePadPref = null;
    /**
     * Created lazily on the first color-panel click and then reused for every later color dialog,
     * with its type and target panel swapped in each time.
     */
    private ColorPickerDialog  mColorPickDialog = null; 

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before anything else uses mContext, including getMusicAppsInfoList just below.
        mContext = getActivity().getApplicationContext();
        // Must run before any findPreference call. Keys cast or used without a null check must
        // exist in plug_setting with the matching type, or onCreate throws.
        addPreferencesFromResource(R.xml.plug_setting);
        
        // The package query runs here, so the player picker shows the apps installed when the
        // screen was created.
        mPlayerList = getMusicAppsInfoList(mContext.getPackageManager());   
        
        // init preference
        ListPreference timerTypePref = (ListPreference) findPreference("TIMER_TYPE_ENUM");
        // The timer type only needs a change listener for the generic return-true path. The
        // enabled state of TIMER_VALUE is computed once below, from the stored value.
        timerTypePref.setOnPreferenceChangeListener(this);
        
        Preference emailPref = findPreference("EMAIL"); 
        emailPref.setOnPreferenceClickListener(this);
        
        Preference starPref = findPreference("STAR");
        starPref.setOnPreferenceClickListener(this);
        
        findPreference("TEXT_TITLE").setOnPreferenceClickListener(this);
        findPreference("TEXT_ARTIST").setOnPreferenceClickListener(this);
        findPreference("TEXT_ALBUM").setOnPreferenceClickListener(this);
        
        findPreference("LYRICS").setOnPreferenceClickListener(this);
        
        findPreference("MODYFY_BG_COLOR").setOnPreferenceClickListener(this);
        
        
        
        
        // PREVENT_FORCE_CLOSE and NOTIFICATION_ACCESS are the only preferences checked for null,
        // so the XML may leave them out.
        mPreventForceClosePref = (ListPreference) findPreference("PREVENT_FORCE_CLOSE"); 
            if(null != mPreventForceClosePref){
                mPreventForceClosePref.setOnPreferenceChangeListener(this);
            }
        
        final Preference notificationAccessPref = findPreference("NOTIFICATION_ACCESS"); 
        if(null != notificationAccessPref){
            // Below KitKat the entry stays visible but disabled and gets no click listener, so its
            // branch in onPreferenceClick can only run on API 19 and later.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                notificationAccessPref.setEnabled(false);
            }else{
                notificationAccessPref.setEnabled(true);
                notificationAccessPref.setOnPreferenceClickListener(this);
            }
        }
            
        mThemeTypePref = (ListPreference)findPreference("THEME_TYPE");
        mThemeTypePref.setOnPreferenceChangeListener(this);
        
		mThemeSettingPref = findPreference("THEME");
        mThemeSettingPref.setOnPreferenceClickListener(this);
        
        // Initial state mirrors the THEME_TYPE branch of onPreferenceChange: value "0" disables
        // the theme entry, and any other value, including null, enables it.
        mThemeSettingPref.setEnabled(
        		!"0".equals(mThemeTypePref.getValue()));
        Preference playTypePref = findPreference("PLAYER_TYPE");
        playTypePref.setOnPreferenceClickListener(this);
        
        mTimerValuePref = (EditTextPreference) findPreference("TIMER_VALUE");        
        mTimerValuePref.setOnPreferenceChangeListener(this);
        // Uses the stored timer type. A stored "0" disables entry of the value; anything else
        // enables it.
        if(isTimerEnable(timerTypePref)) { 
            mTimerValuePref.setEnabled(true); 
        } else {
            mTimerValuePref.setEnabled(false);
        }
        
        mVolumeKeyPref = (ListPreference)findPreference("VOLUME_KEY_FUNC"); 
        mVolumeKeyPref.setOnPreferenceChangeListener(this);
        
        mBackgroundPref = (ListPreference)findPreference("BACKGROUND");
        mBackgroundPref.setOnPreferenceChangeListener(this);
        
        mPlugInOnOffPref = (CheckBoxPreference)findPreference("PLUG_IN_START"); 
        mPlugInOnOffPref.setOnPreferenceChangeListener(this);
        
        findPreference("PLUG_OUT_FUNC").setOnPreferenceChangeListener(this);
        
        mPlugInVolumePref = findPreference("PLUG_IN_VOLUME");
        mPlugInVolumePref.setOnPreferenceChangeListener(this);
        mPlugInVolumePref.setOnPreferenceClickListener(this);
        
        mSpeakerVolumePref = findPreference("PLUG_OUT_VOLUME");
        mSpeakerVolumePref.setOnPreferenceChangeListener(this);
        mSpeakerVolumePref.setOnPreferenceClickListener(this);

        mAutoVolumePref = (CheckBoxPreference)findPreference("AUTO_VOLUME_CHANGE");
        mAutoVolumePref.setOnPreferenceChangeListener(this);
 
        // Initial enabled state follows the stored checkbox. Later toggles are handled in
        // onPreferenceChange.
        boolean isChecked = mAutoVolumePref.isChecked();
        mSpeakerVolumePref.setEnabled(isChecked);
        mPlugInVolumePref.setEnabled(isChecked);
				
		mEnablePadPref = (ListPreference)findPreference("ENABLE_PAD");
		mEnablePadPref.setOnPreferenceChangeListener(this);
        // toggle options enablity based on pad preference
        togglePadOptionsEnablity(mEnablePadPref.getValue());
    }
    
    /**
     * toggle pad options enablity based on pad preference ("2" disables them)
     * 
     */
    private void togglePadOptionsEnablity(final String selectedPadValue) {
        // Any value other than "2", including null, enables the five pad options. For example, "0"
        // or "1" enables them and "2" disables all of them together.
        final boolean enablity = !"2".equals(selectedPadValue);
        findPreference("PAD_LOCATION").setEnabled(enablity);
        findPreference("PAD_VISIBILITY").setEnabled(enablity);
        findPreference("PAD_WIDTH").setEnabled(enablity);
        findPreference("FUNC_DOUBLE_TAB_0").setEnabled(enablity);
        findPreference("FUNC_DOUBLE_TAB_1").setEnabled(enablity);
    }
    
    @Override
    public void onDestroy() {
        
        super.onDestroy();
        
        // Only the fields set in onCreate are cleared here; the pad, theme and color-dialog fields
        // keep their values until the fragment is collected.
        mTimerValuePref = null; 
        mPlugInVolumePref = null;
        mSpeakerVolumePref = null;
        mPlugInOnOffPref = null;
        mPreventForceClosePref = null;
        mVolumeKeyPref = null;
        mBackgroundPref = null;
       
        // Clearing also empties the list that any still-open player-list adapter is backed by.
        if (mPlayerList != null) { 
            mPlayerList.clear();
            mPlayerList = null;
        }
        mContext = null;
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Branches are tested in order, so a key starting with "TEXT_" reaches the color dialog
        // before the THEME, LYRICS and final volume branches are checked.
        String keyword = preference.getKey(); 
        
        if("EMAIL".equals(keyword)) {
            sendEmail(); 
            
        } else if ("STAR".equals(keyword)) {
            openMarketLink();
        }   
        else if("PLAYER_TYPE".equals(keyword)) { 
            // The editor is the one returned by the PLAYER_TYPE preference. Choosing a player in
            // the follow-up list commits through it.
            buildSupportedPlayerDialog(preference.getEditor()).show();
            return true;
            
        }   
        else if(keyword.startsWith("TEXT_")){
            buildColorSettingDialog(keyword).show();
            
        }else if("MODYFY_BG_COLOR".equals(keyword)){
            buildColorSettingDialog("BG").show();
            
       }else if(keyword.equals("THEME")) {
    	   
            // Reads the saved theme type rather than mThemeTypePref, with "0" as default. "1" and
            // "2" open different activities, and any other value does nothing.
            String type = preference.getSharedPreferences().getString("THEME_TYPE", "0");
            if("1".equals(type)){
                startActivity(new Intent(mContext, ThemeSettingActivity.class));
            } else if ("2".equals(type)){
                startActivity(new Intent(mContext, ThemePackActivity.class));
            }
            

        }else if(keyword.equals("LYRICS")) {
            lyricsDialog().show();
            
            
        }
        else if(keyword.equals("NOTIFICATION_ACCESS")){
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            
        }else {
            
            // Reached for any key not matched above. Only PLUG_IN_VOLUME and PLUG_OUT_VOLUME open
            // a dialog; other keys fall through and still return true.
            SharedPreferences.Editor editor = preference.getEditor();
            // The prefix becomes the stem of the stored keys. For example, PLUG_IN_VOLUME gives
            // "PLUG_IN_", so the dialog stores PLUG_IN_VOLUME, PLUG_IN_RING_VOLUME,
            // PLUG_IN_VOICE_VOLUME and PLUG_IN_NOTI_VOLUME.
            String dialogType = ("PLUG_IN_VOLUME".equals(keyword))? "PLUG_IN_" : "PLUG_OUT_";
        
            if(keyword.equals("PLUG_IN_VOLUME")) { 
                volumeDialog(editor, getString(R.string.earphone_volume), dialogType).show();
            }
            else if(keyword.equals("PLUG_OUT_VOLUME")) { 
                volumeDialog(editor, getString(R.string.speaker_volume), dialogType).show();
            }
        }
        
        return true;
    }
    
    /**
     * Shows the saved lyric font size in an edit box, defaulting to 15.0 when none is stored, and
     * saves the parsed float on OK.
     */
    private  AlertDialog  lyricsDialog(){
        
        LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView =  factory.inflate(R.layout.dialog_lyric_setting, null);
        
        final EditText editTextFontSize = dialogView.findViewById(R.id.lyrics_edit_font_size);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        float fontSize = pref.getFloat("LYRICS_SIZE", 15.0f);
        editTextFontSize.setText(fontSize + "");
        
        return new AlertDialog.Builder(getActivity())
        .setView(dialogView)
        .setTitle(getResources().getString(R.string.dialog_lyrics_title))
        .setMessage(getResources().getString(R.string.dialog_lyrics_title))
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor edit = pref.edit();
                // Text that is not a number returns before commit, so the previous LYRICS_SIZE
                // stays. Text like "18" stores 18.0.
                try {
                    edit.putFloat("LYRICS_SIZE", Float.parseFloat(editTextFontSize.getText().toString()));
                } catch (NumberFormatException e) {
                    return;
                }
                edit.commit();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        })
        .create();
        
    }
    
    /**
     * Opens this app's store page through a market URI. If no app handles that URI, only the stack
     * trace is printed and the screen stays as it was.
     */
    private void openMarketLink(){
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=com.dorriro.plugmusic"));
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException ne) {
            // no store app on the phone
            ne.printStackTrace();
        }
        
    }
    
    /**
     * When user has any problem, user can report his bug information. 
     * 
     **/
    private void sendEmail() {
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  getString(R.string.app_name));
        // The body carries the chosen player package, or an empty string if none was picked, plus
        // the device name, so a report identifies the setup without the user typing it.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
               "Music Player : " + pref.getString("PLAYER_PACKAGE_NAME", "")
               + "\n Mobile Device : " + Build.DEVICE);
        
        try { 
            // With no app able to handle the mailto intent, a short toast tells the user instead
            // of crashing.
            startActivity(emailIntent);
        }catch(ActivityNotFoundException ne) { 
            ne.printStackTrace(); 
            Toast.makeText(mContext, getString(R.string.email_error), Toast.LENGTH_SHORT).show();
        }   
    }
      
    /**
     * Wires one seek bar, its number label and its plus and minus buttons, and returns the bar so
     * volumeDialog can read its progress on OK. The buttons step by one within 0 to the bar's max
     * set in the layout.
     */
    private SeekBar initVolumeSeekbar(View view , final int seekbarId, int txtViewId,int btnPlusId, int btnMinusId, int progress){
        
        final SeekBar seekbar = view.findViewById(seekbarId);
        
        final TextView mediaVolumeText = view.findViewById(txtViewId); 
        mediaVolumeText.setText(""+progress);
        
        // the ringer seekbar is shifted by one so that -1 can be stored
        int setProgress =  seekbarId == R.id.volume_seekbar_ringer ? (progress + 1 ) : progress;
            // Only the ringer bar is shifted. A stored ringer value of 3 is shown at progress 4,
            // and a stored -1 sits at progress 0.
            seekbar.setProgress( setProgress);
         
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar bar) { 
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar bar) { 
            }
            
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {   
                // Undoes the ringer shift for display, so progress 0 shows "-1" and progress 4
                // shows "3".
                int showProgress = seekbarId == R.id.volume_seekbar_ringer ?(progress-1):progress;
                mediaVolumeText.setText(""+showProgress);
            }
        });
        
        view.findViewById(btnMinusId).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) { 
                // The minus button stops at progress 0, which for the ringer bar means a stored
                // value of -1.
                int curr = seekbar.getProgress() - 1;
                if(curr >= 0) {
                    seekbar.setProgress(curr);
                }                
            }
        });
        
        view.findViewById(btnPlusId).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) { 
                // The plus button stops at getMax(), so a click at the top does nothing instead of
                // being clamped silently.
                int curr = seekbar.getProgress() + 1;
                if(curr <= seekbar.getMax()) {
                    seekbar.setProgress(curr);
                }
            }
        });
        
        return seekbar;
    }
    /**
     * Loads the four stream volumes stored under the given prefix into a dialog and writes them
     * back through the caller's editor on OK. The dialog has no cancel button, so leaving it
     * without OK changes nothing.
     */
    private  AlertDialog  volumeDialog(final SharedPreferences.Editor editor, String title, final String key) {
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        // Each stream defaults to 1 when nothing has been saved under the prefix.
        int volume = pref.getInt(key+"VOLUME", 1);
        int ringVolume = pref.getInt(key+"RING_VOLUME", 1);
        int voiceVolume = pref.getInt(key+"VOICE_VOLUME", 1); 
        int notiVolume = pref.getInt(key+"NOTI_VOLUME", 1); 
        
        LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView =  factory.inflate(R.layout.layout_volume_dialog, null);
        
        // The seek bar id decides the ringer offset inside initVolumeSeekbar, so these ids must
        // stay paired with their own text and button ids.
        final SeekBar seekBar =  initVolumeSeekbar(dialogView, R.id.volume_seekbar, R.id.volume_text_media_volume, R.id.volume_btn_plus , R.id.volume_btn_minus, volume);
        final SeekBar ringSeekBar =  initVolumeSeekbar(dialogView, R.id.volume_seekbar_ringer, R.id.volume_text_bell_volume, R.id.volume_btn_ringer_plus , R.id.volume_btn_ring_minus, ringVolume);
        final SeekBar voiceSeekBar =  initVolumeSeekbar(dialogView, R.id.volume_voice_seekbar, R.id.volume_text_voice_volume, R.id.volume_btn_voice_plus , R.id.volume_btn_voice_minus, voiceVolume);
        final SeekBar notiSeekBar =  initVolumeSeekbar(dialogView, R.id.volume_seekbar_noti, R.id.volume_text_noti_volume, R.id.volume_btn_noti_plus , R.id.volume_btn_noti_minus, notiVolume);
        
        return new AlertDialog.Builder(getActivity())
        .setIcon(android.R.drawable.ic_lock_silent_mode_off)
        .setTitle(title)
        .setView(dialogView)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) { 
                editor.putInt(key+"VOLUME", seekBar.getProgress());
                // Subtracts the display shift, so the ringer bar at progress 0 is stored as -1 and
                // at progress 4 as 3.
                editor.putInt(key+"RING_VOLUME", ringSeekBar.getProgress()-1);
                editor.putInt(key+"VOICE_VOLUME", voiceSeekBar.getProgress()); 
                editor.putInt(key+"NOTI_VOLUME", notiSeekBar.getProgress()); 
                editor.commit();            
            }
        })
        .create();
    }
    
    /**
     * Edits one color, plus bold and size for text types. The type string builds the keys, e.g.
     * TEXT_TITLE_COLOR, TEXT_TITLE_BOLD and TEXT_TITLE_SIZE, and "BG" gives BG_COLOR. The color
     * itself is saved by ColorPickerDialog, which receives the type and panel.
     */
    private  AlertDialog  buildColorSettingDialog(final String type) {
        
        LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView =  factory.inflate(R.layout.dialog_text_setting, null);
        final CheckBox checkboldBox = dialogView.findViewById(R.id.dialog_txt_setting_check_bold);
        
        final ColorPanelView colorPannelview = dialogView.findViewById(R.id.dialog_txt_setting_panel_selected_color);
        final EditText editSize = dialogView.findViewById(R.id.dialog_txt_setting_txt_size);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The background type hides the bold and size controls, shows the alpha slider in the
        // picker, and saves nothing on OK.
        final boolean isBGcolor = "BG".equals(type);
        if(!isBGcolor){
        	checkboldBox.setChecked(pref.getBoolean(type+"_BOLD", false));
            editSize.setText( pref.getFloat(type+"_SIZE", 14.0f)+"");
            
        }else{
            checkboldBox.setVisibility(View.GONE);
            editSize.setVisibility(View.GONE);
        	
        }
        
        // Stored colors are hex strings without "#". Color.parseColor needs 6 or 8 hex digits
        // after the "#".
        String colorStr = pref.getString(type+"_COLOR", getDefaultColor(type));
        
        int startColor;
        // An empty or malformed stored string throws IllegalArgumentException, and the panel then
        // starts from white.
        try{
            startColor = Color.parseColor("#"+colorStr);
        }catch(IllegalArgumentException e){
            e.printStackTrace();
            
            startColor = Color.WHITE;
        }
        final int color = startColor;

        colorPannelview.setColor(startColor);
        colorPannelview.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) { 
                // On first use the picker starts from the color read from preferences. Later opens
                // start from the panel's current color, so a color picked earlier in this dialog
                // carries over.
                if(null == mColorPickDialog){
                    mColorPickDialog = new ColorPickerDialog(getActivity(), color, type, colorPannelview);
                    
                }else{
                    mColorPickDialog.setInitialColor(colorPannelview.getColor());
                    mColorPickDialog.setType(type, colorPannelview); 
                    
                }
                mColorPickDialog.setAlphaSliderVisible(isBGcolor);
                mColorPickDialog.show();
            }
        });
        
        return new AlertDialog.Builder(getActivity())
        .setTitle("Setting Color")
        .setView(dialogView)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                
                    // The bold flag is committed even when the size text fails to parse. In that
                    // case the previous size stays stored.
                    if(!isBGcolor){
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean(type+"_BOLD", checkboldBox.isChecked());
                        try {
                            edit.putFloat(type+"_SIZE", Float.parseFloat(editSize.getText().toString()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        edit.commit();
                    }
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        })
        .create();
    }
    
    /**
     * Gives the fallback hex string for a type: fully opaque white for the three text types, and
     * "70000000" for any other type, including BG.
     */
    protected String getDefaultColor(String type) {
        
        if("TEXT_TITLE".equals(type)){
            return "ffffffff";
            
        }else if("TEXT_ALBUM".equals(type)) {
            return "ffffffff";
            
        }else if("TEXT_ARTIST".equals(type)){
            return "ffffffff";
        }
        
        return "70000000";
    }

    /**
     * Below KitKat a fixed list of supported players is shown; from KitKat on the list comes from
     * a string resource. OK continues to the player picker with the same editor.
     */
    private AlertDialog buildSupportedPlayerDialog(final SharedPreferences.Editor editor) {
        String supportMessage; 
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
         supportMessage = "1. Android Stock Player\n"
                       + "2. Google Music\n"
                       + "3. Winamp\n"
                       + "4. Poweramp\n"
                       + "5. PlayerPro\n"
                       + "6. CloudSkipper \n"
                       + "7. JetAudio";
                       
        }else{
             supportMessage = getResources().getString(R.string.message_supported_player);
        }
         
         return new AlertDialog.Builder(getActivity())
                 .setTitle(getResources().getString(R.string.support_players))
                 .setMessage(supportMessage)
                 .setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buildPlayerListDialog(editor).show();
                    }  
                 }).create();
    }
    
    /**
     * Lists the entries of mPlayerList and stores the picked entry's package and receiver class
     * names. Cancel leaves the stored player unchanged.
     */
    private AlertDialog buildPlayerListDialog(final SharedPreferences.Editor editor) {
        
        AppAdapter adapter = new AppAdapter(mContext, 
                                R.layout.app_info_item_layout, R.id.info_text_name, 
                                mPlayerList);
        
        return new AlertDialog.Builder(getActivity()).setTitle("Select Music Player") 
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                        dialog.dismiss();
                    }
                })
                .setAdapter(adapter, new DialogInterface.OnClickListener() { 
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                        // The tapped row index maps straight to mPlayerList, the same list the
                        // adapter was built on.
                        ResolveInfo info = mPlayerList.get(which);
                        
                        editor.putString("PLAYER_PACKAGE_NAME", info.activityInfo.packageName);
                        editor.putString("PLAYER_ACTIVITY_NAME", info.activityInfo.name); 
                        editor.commit(); 
                    }
                })
                .create();
    }
    
    /**
     * Get music application list, which use a media button intent. 
     * 
     * @param pm PackageManager 
     * @return ResolveInfo list
     **/
    public List<ResolveInfo> getMusicAppsInfoList(PackageManager pm) {
        
        // Candidate players are the apps with a broadcast receiver that handles media-button
        // intents.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        List<ResolveInfo> playerList = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
        
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and the
        // older-platform names are added to it below. Repeated names have no effect, since the
        // list is only checked with contains.
        List<String> unSupportedList = new ArrayList<String>(Arrays.asList(LIST_UNSUPPORTED_APP));
       
        // Some audio apps are only excluded below API 19.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { 
            for(String pkgName : LIST_UNSUPPORTED_APP_UNDER_JELLY ) {
                unSupportedList.add(pkgName) ;
            }
        }
        List<ResolveInfo> returnPlayerList = new ArrayList<ResolveInfo>();
        
        // Results keep the order returned by the package manager, minus the excluded packages.
        for(ResolveInfo info : playerList) {
            if(unSupportedList.contains(info.activityInfo.packageName))
                continue;
           
            // Drops one specific receiver class even though its package is not in either exclusion
            // list.
            if("com.sec.android.app.music.AudioPreviewMediaButtonIntentReceiver".equals(info.activityInfo.name)) { 
                continue;
            } 
            returnPlayerList.add(info);
        }
        
        {
            // add default 
            ResolveInfo info = new ResolveInfo(); 
            // A hand-built entry for the stock music package is always appended last, whether or
            // not the query already returned it. So the returned list is never empty.
            info.activityInfo = new ActivityInfo(); 
            info.activityInfo.packageName = "com.android.music"; 
            info.activityInfo.name = "com.android.music.MediaButtonIntentReceiver";
            returnPlayerList.add(info);
        }
        
        
        return returnPlayerList;
    }
    
    
    /**
     * Fills each row with the app's icon and label instead of the default toString text that
     * ArrayAdapter would bind.
     */
    private class AppAdapter extends ArrayAdapter<ResolveInfo>  {

        protected LayoutInflater mInflater; 
        protected int mLayout;
        protected Context mContext;
        public AppAdapter(Context context, int resource, int textViewResourceId, List<ResolveInfo> objects) {
            super(context, resource, textViewResourceId, objects);
            
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = resource;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The parent adapter inflates or reuses the row and sets textViewResourceId, which is
            // overwritten below. The null check is only a guard.
            View view = super.getView(position, convertView, parent);
            if(view == null){
                view = mInflater.inflate(mLayout, parent, false);
            }  
            
            ResolveInfo info = super.getItem(position); 
            PackageManager pm = mContext.getPackageManager(); 
            
            ImageView iconView = view.findViewById(R.id.info_image_icon); 
            // An entry whose icon lookup throws NullPointerException gets a platform play icon
            // instead.
            try { 
                iconView.setImageDrawable(info.loadIcon(pm));
            }catch(NullPointerException e) {
                iconView.setImageResource(android.R.drawable.ic_media_play);
            }
            
            TextView nameView = view.findViewById(R.id.info_text_name); 
            
            try { 
                String name = info.loadLabel(pm).toString();
                // One receiver label is replaced with a fixed display name. If the label lookup
                // throws NullPointerException, the basic_player string is shown instead.
                if("PlayerMediaButtonReceiver".equals(name))
                    name = "Poweramp";
                 
                nameView.setText(name);
            }catch(NullPointerException e) {
                nameView.setText(getString(R.string.basic_player));
            }
            
            return view;
        }
    }

    /**
     * Returning true lets the preference store newValue; returning false drops it. Only an
     * unparsable timer value is rejected, and every other preference is accepted after its side
     * effect.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	
        String keyword = preference.getKey(); 
        
        if(preference == mBackgroundPref) {
            // Broadcasts before the new background value is saved, because the framework persists
            // it only after this method returns true.
            sendActionIntent("com.dorriro.pluginmusic.intent.action.BACKGROUND_CHANGE"); 
            
        }
        else if(preference == mTimerValuePref) { 
            // Only checks that the text parses as an int. Values such as "abc" or "" show a
            // warning and keep the old value, while negative numbers pass.
            try{ // Warning ! : Is not a number. 
                  Integer.parseInt(newValue.toString());
            }catch(NumberFormatException e){
                  Toast.makeText(mContext, getString(R.string.timer_value_warning), Toast.LENGTH_SHORT).show();
                  return false;
            }
        } else if(preference == mAutoVolumePref) {
            // newValue for a CheckBoxPreference is a Boolean, so the cast is safe here. The two
            // volume entries follow its new state.
            boolean isChecked = (Boolean) newValue; 
        
            mPlugInVolumePref.setEnabled(isChecked);
            mSpeakerVolumePref.setEnabled(isChecked);
            
        } else if (keyword.equals("PLAYER_TYPE")) {
            
        } else if(preference == mVolumeKeyPref) {
            
        } else if (preference == mEnablePadPref) {
            //toggle pad options enablity based on pad preference
            togglePadOptionsEnablity((String) newValue);
            
        } else if (preference == mThemeTypePref) {
        	String type = (String) newValue;
        	
        	mThemeSettingPref.setEnabled(
        			!"0".equals(type));
      
        } 
        // Also reached for PLAYER_TYPE and the volume-key list, whose branches do nothing, so
        // their values are saved unchanged.
        return true;
    } 
    
    private void sendActionIntent(String action) {
        // The broadcast carries only the action and no extras, so receivers must read the new
        // value from preferences themselves.
        Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }
    
    /**
     * Returns whether a timer type other than "0" (off) is selected.
     * @param preference timer type preference
     * @return true if the timer is enabled
     **/
    private boolean isTimerEnable(Preference preference) { 
        // Any timer type except "0" counts as enabled. The caller's preference must be a
        // ListPreference with a stored value, or the cast or the toString call throws.
        boolean result = true;
        ListPreference listPref = (ListPreference) preference;
        String value = listPref.getValue().toString(); 
        
        if(value.equals("0")) {
            result = false;
        }
        
        return result;
    }

}
