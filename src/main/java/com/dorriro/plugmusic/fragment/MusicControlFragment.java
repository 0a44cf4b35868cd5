/*
 * Shows the current track's album art, title, artist and album, its play state, its lyrics and a
 * sleep-timer countdown, and turns button taps into media key intents. Track data arrives by two
 * routes: a bound PlugMusicService, bound only below KitKat or when the SERVICE_TYPE preference is
 * true, and broadcasts handled by mMusicInfoReceiver. Both routes end in
 * updateMusicInfoFromService or togglePlayButton. The timer also has two paths: below KitKat it
 * calls the bound service directly, otherwise it goes through the TIMER_STATE preference and
 * broadcasts, with ticks coming back through mTimerReciever. onCreateView sets up views, the
 * binding and the receivers, and onDestroyView tears them down.
 */
package com.dorriro.plugmusic.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.dorriro.plugmusic.PlugMusicService;
import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.model.Music;
import com.dorriro.plugmusic.util.PlugInMusicUtil;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class MusicControlFragment extends Fragment {

    /**
     * Set only in onServiceConnected and cleared in onDestroyView. While it is null, each
     * service-dependent path returns early or falls back to broadcasts.
     */
    private PlugMusicService mService = null;

    private RelativeLayout mMusicInfoFrame = null;
    private ImageButton mPlayButton = null;
    private ImageView mArtImage = null;
    private TextView mTitleText = null;
    private TextView mArtistText = null;
    private TextView mAlbumText = null;
    private TextView mLyricText = null;
    private TextView mTimerText = null;
    private ScrollView mLyricFrame = null;

    /**
     * Holds the result of bindService so that onDestroyView calls unbindService only when a
     * binding was actually made.
     */
    private boolean mIsServiceBounded = false;


    /**
     * The application context taken in onCreateView, used for binding, receivers, preferences and
     * queries. onDestroyView sets it to null, so any code that runs after that has no context.
     */
    private Context mContext = null;

    /**
     * On connect, the current track and play state are pulled at once, so the view does not wait
     * for the next ACTION_UPDATE_INFO broadcast.
     */
    private ServiceConnection mMusicServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((PlugMusicService.MusicBinder) service).getService();
            Music music = mService.getCurrentMusic();
            updateMusicInfoFromService(mContext, music, mService.isPlaying());

            try {
                // The countdown view is restored from the service's timer state. A timer value of
                // 0 leaves the existing text unchanged, and the clock icon is set to match whether
                // the timer is running.
                if (mTimerText != null) {
                    if (mService.isTimerStarted()) {
                        mTimerText.setVisibility(View.VISIBLE);
                        int value = mService.getTimerValue();
                        if (value != 0) {
                            mTimerText.setText(String.valueOf(value));
                        }
                        if (mTimerButton != null)
                            mTimerButton.setImageResource(R.drawable.icon_clock_selected);
                    } else {
                        if (mTimerButton != null)
                            mTimerButton.setImageResource(R.drawable.icon_clock);
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        // mService is not cleared on disconnect. Only onDestroyView resets it.
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private ImageButton mLyricButton = null;
    private ImageButton mTimerButton = null;

    /**
     * Kept across onCreateView calls so the layout is inflated only once per fragment instance,
     * until onDestroyView sets it to null.
     */
    private View mRootView = null;

    /**
     * Dispatches by view id. The prev, play and next buttons never touch the service; they send
     * media key intents through PlugInMusicUtil, so they work whether or not the service is bound.
     */
    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.main_button_prev) {
                PlugInMusicUtil.sendKeyIntent(mContext, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            } else if (id == R.id.main_button_play) {
                // PLAY 버튼은 PLAY/PAUSE 토글이다.
                PlugInMusicUtil.sendKeyIntent(mContext, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            } else if (id == R.id.main_button_next) {
                PlugInMusicUtil.sendKeyIntent(mContext, KeyEvent.KEYCODE_MEDIA_NEXT);
            } else if (id == R.id.main_button_view_timer) {
                // Below KitKat the bound service holds the timer state. If there is no binding,
                // the tap does nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    if (mService == null)
                        return;

                    if (mService.isTimerStarted()) {
                        toggleTimerState(true);
                    } else {
                        showTimerDialog();
                    }
                } else {
                    //if the timer is running
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // On KitKat and later the TIMER_STATE preference decides.
                    // toggleTimerState(true) resets the view and clears the flag, and the cancel
                    // broadcast asks whichever component owns the timer to stop it.
                    boolean isRunning = sharedPref.getBoolean("TIMER_STATE", false);
                    if (isRunning) {
                        toggleTimerState(true);
                        //send message
                        Intent cancelIntent = new Intent("com.dorriro.plugmusic.intent.action.REQUEST_TIMER_CANCEL");
                        mContext.sendBroadcast(cancelIntent);
                    } else {
                        showTimerDialog();
                    }
                }
            } else if (id == R.id.main_button_view_lyric) {
                // The lyric frame toggles between GONE and VISIBLE. Opening it reads the lyrics
                // from the audio file's tag on each open; nothing is cached between opens.
                if (mLyricFrame.getVisibility() == View.GONE) {
                    mLyricFrame.setVisibility(View.VISIBLE);
                    mLyricButton.setImageResource(R.drawable.icon_osd_tracks_selected);
                    //show lyric data
                    if (mService != null) {
                        Music currentMusic = mService.getCurrentMusic();
                        if (currentMusic != null) {
                            String path = "";
                            // isFakeId says whether the track id can be used as a MediaStore _ID.
                            // When it can't, the file is found by title instead. On KitKat and
                            // later isFakeId always returns true, so the title lookup is used
                            // there.
                            if (!isFakeId()) {
                                path = getMusicPath(currentMusic.getId());
                            } else {
                                path = getMusicPath(currentMusic.getTitle());
                            }
                            SharedPreferences pref = PreferenceManager
                                    .getDefaultSharedPreferences(mContext);
                            // LYRICS_SIZE defaults to 14. The same preference is applied on the
                            // unbound path below, so both paths show the same text size.
                            float size = pref.getFloat("LYRICS_SIZE", 14);
                            mLyricText.setTextSize(size);
                            // An empty or unreadable path still produces text, because getLyrics
                            // returns "Not found" in that case.
                            mLyricText.setText(getLyrics(path));
                        }

                    } else {
                        // Unbound, the service's reply to this request fills the open frame.
                        mLyricText.setTextSize(PreferenceManager.getDefaultSharedPreferences(mContext)
                                .getFloat("LYRICS_SIZE", 14));
                        mContext.sendBroadcast(new Intent("com.dorriro.pluginmusic.action.REQUEST_MUSIC_ITEM"));
                    }

                } else {
                    // Closing the frame only hides it. The lyric text stays in place until the
                    // next open overwrites it.
                    mLyricButton.setImageResource(R.drawable.icon_osd_tracks);
                    mLyricFrame.setVisibility(View.GONE);
                }
            } else if (id == R.id.main_image_album_art) {

                //check which application is a control player
                PlugInMusicUtil.startMusicPlayer(mContext);
            }
        }
    };

    /**
     * ACTION_UPDATE_INFO and PLAYSTATE carry no data and are ignored unless the service is bound.
     * REPLY_MUSIC_ITEM carries the track in the intent itself, so it works without a binding.
     * These actions use the com.dorriro.pluginmusic prefix, and the timer actions use
     * com.dorriro.plugmusic. The filters in onCreateView must match them exactly.
     */
    private BroadcastReceiver mMusicInfoReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            /** 곡의 이동등으로 발생하는 상태면 */
            if ("com.dorriro.pluginmusic.action.ACTION_UPDATE_INFO".equals(action)) {
                if (mService == null) {
                    return;
                }
                Music music = mService.getCurrentMusic();
                updateMusicInfoFromService(context.getApplicationContext(), music, mService.isPlaying());
            } else if ("com.dorriro.pluginmusic.action.PLAYSTATE".equals(action)) {
                if (mService == null) {
                    return;
                }
                togglePlayButton(mService.isPlaying());
            } else if ("com.dorriro.pluginmusic.action.REPLY_MUSIC_ITEM".equals(action)) {
                // The Music object is built from the intent extras. A missing isPlaying extra
                // counts as paused, so the play icon is shown.
                Music item = new Music(intent);
                updateMusicInfoFromService(context, item, intent.getBooleanExtra("isPlaying", false));
            }
        }
    };

    /**
     * Receives timer ticks and completion. These broadcasts use the com.dorriro.plugmusic prefix,
     * matching timerFilter in onCreateView.
     */
    private BroadcastReceiver mTimerReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dorriro.plugmusic.intent.action.TIMER_TICK")) {
                //tick
                String tick = intent.getStringExtra("VALUE");
                // Returns when no view has been created yet.
                if (mTimerText == null)
                    return;
                if (mTimerText.getVisibility() != View.VISIBLE)
                    mTimerText.setVisibility(View.VISIBLE);

                mTimerText.setText(context.getString(R.string.timer_remaining) + tick);
            } else if (action.equals("com.dorriro.plugmusic.intent.action.TIMER_COMPLETE")) {
                //complete
                toggleTimerState(true);
            }
        }

    };

    public MusicControlFragment() {
        // Required empty public constructor
    }

    /**
     * Walks the tree depth first, clearing each background's drawable callback and then removing a
     * group's children after they have been handled. Any exception, for example from a ViewGroup
     * that rejects removeAllViews, is swallowed so the rest of teardown still runs.
     */
    private void unbindDrawables(View view) {
        // detach background callbacks and remove child views
        if (view == null) {
            return;
        }
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                int childs = ((ViewGroup) view).getChildCount();
                for (int i = 0; i < childs; i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));

                }
                ((ViewGroup) view).removeAllViews();
            }

        } catch (Exception e) {

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The application context is used so that the receivers and the service binding do not
        // hold the Activity.
        mContext = getActivity().getApplicationContext();

        // Inflate the layout for this fragment
        if (mRootView == null) {
            // The layout is inflated only on the first call. Later calls reuse mRootView and
            // reattach the listeners.
            mRootView = inflater.inflate(R.layout.plug_in_music_contoller, container, false);
        }

        mTimerButton = mRootView.findViewById(R.id.main_button_view_timer);
        mTimerButton.setOnClickListener(mClickListener);

        mRootView.findViewById(R.id.main_button_prev).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.main_button_next).setOnClickListener(mClickListener);

        mLyricButton = mRootView.findViewById(R.id.main_button_view_lyric);
        mLyricButton.setOnClickListener(mClickListener);

        mLyricFrame = mRootView.findViewById(R.id.main_frame_lyric);
        mLyricText = mRootView.findViewById(R.id.main_text_lyric);

        mMusicInfoFrame = mRootView.findViewById(R.id.main_frame_music_info);
        mArtImage = mRootView.findViewById(R.id.main_image_album_art);
        mArtImage.setOnClickListener(mClickListener);
        mPlayButton = mRootView.findViewById(R.id.main_button_play);
        mPlayButton.setOnClickListener(mClickListener);
        mTitleText = mRootView.findViewById(R.id.main_text_title);
        mTitleText.setSelected(true);

        mTimerText = mRootView.findViewById(R.id.main_text_timer_count);
        mAlbumText = mRootView.findViewById(R.id.main_text_album);
        mArtistText = mRootView.findViewById(R.id.main_text_artist);

        //ensure running plug in service
        PlugInMusicUtil.ensureRunningPIMservice(mContext);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // SERVICE_TYPE defaults to false. With the default on API 19 or later, no binding is made,
        // mService stays null, and all track data comes through broadcasts.
        boolean serviceType = sharedPref.getBoolean("SERVICE_TYPE", false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || serviceType) {
            Intent musicEngineIntent = new Intent(mContext, PlugMusicService.class);
            mIsServiceBounded = mContext.bindService(musicEngineIntent, mMusicServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter timerFilter = new IntentFilter("com.dorriro.plugmusic.intent.action.TIMER_COMPLETE");
        timerFilter.addAction("com.dorriro.plugmusic.intent.action.TIMER_TICK");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Registration is on
        // mContext, which is the same context onDestroyView unregisters from.
        ContextCompat.registerReceiver(mContext, mTimerReciever, timerFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter musicInfoFilter = new IntentFilter("com.dorriro.pluginmusic.action.ACTION_UPDATE_INFO");
        musicInfoFilter.addAction("com.dorriro.pluginmusic.action.PLAYSTATE");
        musicInfoFilter.addAction("com.dorriro.pluginmusic.action.REPLY_MUSIC_ITEM");
        ContextCompat.registerReceiver(mContext, mMusicInfoReceiver, musicInfoFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The receivers are registered before this request is sent, so the REPLY_MUSIC_ITEM answer
        // is not missed. The reply fills the view even when no binding exists.
        mContext.sendBroadcast(new Intent("com.dorriro.pluginmusic.action.REQUEST_MUSIC_ITEM"));

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //recycle the art image
        if (mArtImage != null) {
            // The art bitmap is recycled before the reference is dropped, to free its pixel
            // memory. Its drawable callback is also cleared.
            BitmapDrawable bd = (BitmapDrawable) mArtImage.getDrawable();
            if (bd != null) {
                Bitmap bmp = bd.getBitmap();
                bmp.recycle();
                bd.setCallback(null);
            }

            mArtImage = null;
        }

        mTimerButton = null;
        // Clearing these fields makes the null checks in toggleTimerState, togglePlayButton and
        // updateMusicInfoFromService return early for any callback that arrives after teardown.
        mService = null;
        mPlayButton = null;
        mTitleText = null;
        mArtistText = null;
        mAlbumText = null;

        unbindDrawables(mRootView);
        mRootView = null;
        // Unbinding and both unregister calls share one try block. Any IllegalArgumentException
        // they raise is swallowed.
        try {
            if (mIsServiceBounded) {
                mContext.unbindService(mMusicServiceConnection);
            }
            mContext.unregisterReceiver(mTimerReciever);
            mContext.unregisterReceiver(mMusicInfoReceiver);
        } catch (IllegalArgumentException e) {

        }
        // mContext is cleared last because the calls just above still need it.
        mContext = null;
    }

    /**
     * Looks up the DATA column for the row whose _ID equals id and returns the first row's path.
     * It returns "" when the cursor is null or empty. The cursor is closed on both outcomes.
     */
    private String getMusicPath(long id) {
        String musicPath = "";
        String[] proj = {MediaStore.Audio.Media.DATA};

        //searching for specific music
        String selection = MediaStore.Audio.Media._ID + "=\"" + id + "\"";
        Cursor cur = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection, null, null);

        if (cur != null && cur.moveToFirst()) {

            int column_index = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
            musicPath = cur.getString(column_index);
        }
        if (cur != null) {
            cur.close();
        }
        return musicPath;
    }

    /**
     * The title is matched as it is, as a query parameter. A null title gives "". When titles
     * repeat, the first row wins.
     */
    private String getMusicPath(String title) {
        String musicPath = "";
        if (title == null)
            return musicPath;
        String[] proj = {MediaStore.Audio.Media.DATA};

        //searching for specific music
        String selection = MediaStore.Audio.Media.TITLE + "=?";
        Cursor cur =
                mContext.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        proj,
                        selection,
                        new String[]{title},
                        null);

        if (cur != null && cur.moveToFirst()) {

            int column_index = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
            musicPath = cur.getString(column_index);
        }
        if (cur != null) {
            cur.close();
        }
        return musicPath;
    }

    /**
     * Returns true for any of the three listed player packages and for any device on KitKat or
     * later. It returns false only below KitKat with some other stored package, including the
     * default "". When it returns true, callers look up the file by title instead of by id.
     */
    private boolean isFakeId() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String playingPackage = sharedPref.getString("PLAYER_PACKAGE_NAME", "");
        if ("com.google.android.music".equals(playingPackage)
                || "com.lge.music".equals(playingPackage)
                || "com.maxmpz.audioplayer".equals(playingPackage)) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        }

        return false;
    }

    /**
     * Reads the first LYRICS field through jaudiotagger. Each caught exception is logged and
     * leaves lyrics as "". The NullPointerException case covers a file with no tag, where getTag
     * gives null. Exceptions not listed here propagate to the caller.
     */
    private String getLyrics(String path) {
        String lyrics = "";

        try {
            File musicFile = new File(path);
            AudioFile f = AudioFileIO.read(musicFile);
            Tag tag = f.getTag();
            lyrics = tag.getFirst(FieldKey.LYRICS);
        } catch (CannotReadException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TagException e) {
            e.printStackTrace();
        } catch (ReadOnlyFileException e) {
            e.printStackTrace();
        } catch (InvalidAudioFrameException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            //no tag
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            //unsupported file
            e.printStackTrace();
        }

        // Every empty result, whether from a failure or a missing field, becomes the literal "Not
        // found".
        if (lyrics.length() == 0) {
            lyrics = "Not found";
        }

        return lyrics;
    }

    /**
     * The argument is the state being left. true stops the timer: it shows a toast, resets the
     * icon, hides the countdown, cancels through the service and clears TIMER_STATE. false starts
     * the timer with the TIMER_VALUE preference, which defaults to "10".
     */
    private void toggleTimerState(boolean isRunning) {
        if (mTimerButton == null) {
            return;
        }
        if (isRunning) {
            Toast.makeText(mContext, "Timer Stopped", Toast.LENGTH_SHORT).show();
            mTimerButton.setImageResource(R.drawable.icon_clock);
            mTimerText.setText("");
            mTimerText.setVisibility(View.GONE);
            cancelMusicTimer();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("TIMER_STATE", false);
            // commit writes synchronously, so a timer tap that follows immediately reads false.
            editor.commit();
        } else {
            mTimerText.setVisibility(View.VISIBLE);
            mTimerButton.setImageResource(R.drawable.icon_clock_selected);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            try {
                // If TIMER_VALUE does not parse, the error is only logged and no timer starts,
                // although the running icon and countdown view have already been shown.
                int value = Integer.parseInt(sharedPref.getString("TIMER_VALUE", "10"));
                startMusicTimer(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void startMusicTimer(int value) {
        // This is a no-op without a binding. On that path, only the broadcasts reach whichever
        // component owns the timer.
        if (mService == null) {
            return;
        }
        mService.startTimer(value);
    }

    private void cancelMusicTimer() {
        // Like startMusicTimer, this does nothing unless the service is bound.
        if (mService == null) {
            return;
        }
        mService.cancelTimer();
    }

    /**
     * Builds the timer dialog from dialog_timer, prefilled with TIMER_VALUE. The inflater comes
     * from the application context, but the AlertDialog.Builder uses getActivity() so the dialog
     * has an Activity to attach to.
     */
    public void showTimerDialog() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_timer, null);

        ImageButton btnType = dialogLayout.findViewById(R.id.dia_btn_type);
        final EditText eValue = dialogLayout.findViewById(R.id.dia_edit_value);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        eValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        eValue.setText(sharedPref.getString("TIMER_VALUE", "10"));
        String type = sharedPref.getString("TIMER_TYPE_ENUM", "TIME");
        // Any stored type other than "TIME" is shown with the music icon.
        if (type.equals("TIME")) {
            btnType.setImageResource(R.drawable.icon_clock);
        } else {
            btnType.setImageResource(R.drawable.music_small);
        }

        btnType.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each tap flips TIMER_TYPE_ENUM between TIME and MUSIC and stores it immediately.
                // The change stays whether the dialog ends with Ok or Cancel.
                String type = sharedPref.getString("TIMER_TYPE_ENUM", "TIME");
                String nextType;
                int resId = -1;
                if (type.equals("TIME")) {
                    nextType = "MUSIC";
                    resId = R.drawable.music_small;
                } else {
                    nextType = "TIME";
                    resId = R.drawable.icon_clock;
                }
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("TIMER_TYPE_ENUM", nextType);
                // The icon is changed only after a successful commit, so it always matches the
                // stored type.
                if (editor.commit()) {
                    ((ImageButton) view).setImageResource(resId);
                }
            }
        });

        // 다이얼로그 생성
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.timer_value_title)).setMessage(getString(R.string.timer_value_msg)).setView(dialogLayout).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Text that isn't a number, or a value above 6000, shows a warning and returns
                // without saving anything. For example, "7000" is rejected, while "30" is saved as
                // "30" and the timer starts.
                String value = eValue.getText().toString();
                try {
                        /*
                        upper limit for the timer value
                         */
                    int iValue = Integer.parseInt(value);
                    if (iValue > 6000) {
                        Toast.makeText(mContext, getString(R.string.timer_value_warning), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, getString(R.string.timer_value_warning), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The value is saved as a string, which is the form toggleTimerState and this
                // dialog read back.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("TIMER_VALUE", value);
                editor.commit();

                // Below KitKat the timer starts through the bound service. Otherwise the view is
                // switched to the running state and TIMER_INITIAION is broadcast with the value as
                // an int extra named VALUE.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    toggleTimerState(false);
                } else {
                    //send a message
                    mTimerText.setVisibility(View.VISIBLE);
                    mTimerButton.setImageResource(R.drawable.icon_clock_selected);
                    Intent intent = new Intent("com.dorriro.plugmusic.intent.action.TIMER_INITIAION");
                    intent.putExtra("VALUE", Integer.parseInt(value));
                    mContext.sendBroadcast(intent);
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel only closes the dialog. Any type change made with the button has already
                // been saved.
                dialog.cancel();
            }
        }).create();

        dialog.show();
    }

    /**
     * Returns at once for a null track or when there is no view. Everything else runs inside
     * Dexter's granted callback, so without READ_EXTERNAL_STORAGE the view is not updated; the
     * denied and rationale callbacks do nothing.
     */
    private void updateMusicInfoFromService(final Context context, final Music music, final boolean isPlaying) {

        if (music == null) {
            return;
        }

        final String album = music.getAlbum();
        if (mArtImage == null) {
            return;
        }

        // runtime permission check
        Dexter.withActivity(getActivity())
                .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Bitmap artBitmap = music.getAlbumArt(context, 1);

                        if (artBitmap != null) {

                            // The bitmap currently shown may be recycled before the new art
                            // replaces it, so the view does not keep two album bitmaps alive.
                            BitmapDrawable bd = (BitmapDrawable) mArtImage.getDrawable();
                            if (bd != null) {
                                Bitmap bmp = bd.getBitmap();
                                if (artBitmap.hashCode() != bd.hashCode())
                                    bmp.recycle();
                            }
                            mArtImage.setImageBitmap(artBitmap);
                        } else {
                            // The fallback art is a mutable RGB_565 copy of albumart_for_large.
                            // Recycling the copy later, here or in onDestroyView, therefore leaves
                            // the resource's own bitmap untouched.
                            Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.albumart_for_large)).getBitmap();

                            Bitmap tempBMP = bmp.copy(Bitmap.Config.RGB_565, true);
                            mArtImage.setImageBitmap(tempBMP);
                        }

                        mAlbumText.setText(" - " + album);

                        mTitleText.setText(music.getTitle());
                        mArtistText.setText(music.getArtist());

                        // bringToFront raises the info frame above its siblings in the layout's
                        // drawing order.
                        mMusicInfoFrame.bringToFront();

                        // Lyrics are refreshed only while the lyric frame is open. The path is
                        // chosen the same way as in the lyric button handler.
                        if (mLyricFrame.getVisibility() == View.VISIBLE) {
                            String path = "";
                            if (!isFakeId()) {
                                path = getMusicPath(music.getId());
                            } else {
                                path = getMusicPath(music.getTitle());
                            }
                            mLyricText.setText(getLyrics(path));
                        }

                        togglePlayButton(isPlaying);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    }
                }).check();
    }

    /**
     * inSampleSize 2 decodes at half the width and height, so a 1000x1000 image becomes 500x500
     * with a quarter of the pixels. BitmapFactory returns null if the file can't be decoded.
     */
    public static Bitmap getFlipAlbumArt(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Shows the pause icon while playing and the play icon while paused. It returns silently once
     * onDestroyView has cleared mPlayButton.
     */
    private void togglePlayButton(boolean isPlaying) {
        if (mPlayButton == null) {
            return;
        }

        if (isPlaying) {
            mPlayButton.setImageResource(R.drawable.icon_osd_pause);
        } else {
            mPlayButton.setImageResource(R.drawable.icon_osd_play);
        }
    }
}
