/*
 * Lets the user replace each widget icon with an image picked from the device, and previews the
 * result in two widget layouts. Each row of the list, one per name in
 * PlugInMusicSettings.sIconNameArray, shows the stored image or a built-in default. Its modify
 * button records the row's name and position, then either opens an image picker or offers a choice
 * between picking again and restoring the default. A picked image that passes the size check has
 * its URI string saved in the default SharedPreferences under the row's name, and the list and
 * both previews read it back from there. Row position is also the index into mDefaultImages and
 * both preview arrays, so the order of the names must match them.
 */
package com.dorriro.plugmusic.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorriro.plugmusic.R;
import com.dorriro.plugmusic.util.PlugInMusicSettings;
import com.dorriro.plugmusic.util.PlugInMusicUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ThemeSettingActivity extends AppCompatActivity implements OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    static final int REQ_SELECT_IMAGE = 22;

    private IconAdapter mAdapter = null;
    /**
     * Name and list position of the row whose modify button was pressed last. The picker result
     * and the menu dialog both act on them, and onSaveInstanceState keeps them across a rebuild.
     */
    private String mSelectedUIName = null;
    private int mSelectedIndex = -1;
    private RelativeLayout mPrev4x1 = null;
    private RelativeLayout mPrev4x2 = null;

    /**
     * Upper bound on width times height in pixels, checked by isValidImage. A 150x150 image
     * (22500) passes, and a 151x150 image (22650) is refused.
     */
    private final int MAX_IMAGE_SIZE = 22500; // 150^2

    /**
     * Built-in images indexed by row position. Entries 0 to 6 fill preview slots, entry 7 has no
     * preview slot, and entry 8 is the background of both preview frames.
     */
    private final int[] mDefaultImages = {
            R.drawable.icon_square_prev,
            R.drawable.icon_osd_play,
            R.drawable.icon_osd_prev,
            R.drawable.icon_osd_next,
            R.drawable.music,
            R.drawable.icon_osd_bwd,
            R.drawable.icon_osd_ff,
            R.drawable.icon_osd_pause,
            R.drawable.noti_icon_transparent
    };

    /**
     * Slots of the 4x1 preview for positions 0 to 4, filled in that order in onCreate.
     */
    private ImageView[] mArray4x1ImageViews = new ImageView[5];
    /**
     * Slots of the 4x2 preview for positions 1 to 6, each stored one index lower because this
     * layout has no slot for position 0.
     */
    private ImageView[] mArray4x2ImageViews = new ImageView[6];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.theme_setting_preview);
        // A screen made anew while the picker is open keeps the name the image is for.
        if (savedInstanceState != null) {
            mSelectedUIName = savedInstanceState.getString("SELECTED_UI_NAME");
            mSelectedIndex = savedInstanceState.getInt("SELECTED_INDEX", -1);
        }

        // The adapter holds only the names; each row looks up its image path in preferences by
        // name when it is drawn.
        mAdapter = new IconAdapter(this, R.layout.item_theme_setting, R.id.item_theme_name,
                PlugInMusicSettings.sIconNameArray);
        ListView list = findViewById(R.id.theme_prev_list);
        list.setAdapter(mAdapter);

        mPrev4x1 = findViewById(R.id.theme_prev_frame_main);
        mPrev4x2 = findViewById(R.id.theme_prev_2_frame_main);

        mPrev4x1.setOnClickListener(this);

        Button buttonPrev4x1 = findViewById(R.id.theme_prev_btn_4x1);
        buttonPrev4x1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button toggles its preview between shown and gone. A newly picked image is
                // pushed only into the previews that are visible at that moment.
                mPrev4x1.setVisibility(mPrev4x1.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
            }
        });

        Button buttonPrev4x2 = findViewById(R.id.theme_prev_btn_4x2);
        buttonPrev4x2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPrev4x2.setVisibility(mPrev4x2.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
            }
        });

        mArray4x1ImageViews[0] = findViewById(R.id.theme_prev_btn_setting);
        mArray4x1ImageViews[1] = findViewById(R.id.theme_prev_btn_play);
        mArray4x1ImageViews[2] = findViewById(R.id.theme_prev_btn_prev);
        mArray4x1ImageViews[3] = findViewById(R.id.theme_prev_btn_next);
        mArray4x1ImageViews[4] = findViewById(R.id.theme_prev_image_art);

        mArray4x2ImageViews[0] = findViewById(R.id.theme_prev_2_btn_play);
        mArray4x2ImageViews[1] = findViewById(R.id.theme_prev_2_btn_prev);
        mArray4x2ImageViews[2] = findViewById(R.id.theme_prev_2_btn_next);
        mArray4x2ImageViews[3] = findViewById(R.id.theme_prev_2_image_art);
        mArray4x2ImageViews[4] = findViewById(R.id.theme_prev_2_btn_rewind);
        mArray4x2ImageViews[5] = findViewById(R.id.theme_prev_2_btn_forward);

        // Must run after both slot arrays are filled, since it writes stored images into them.
        updatePreviews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SELECTED_UI_NAME", mSelectedUIName);
        outState.putInt("SELECTED_INDEX", mSelectedIndex);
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

        // Releases the background drawables of the whole screen's view tree before the activity
        // goes away.
        unbindDrawables(findViewById(R.id.theme_prev_main_frame));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an accepted pick from this screen's picker is handled; a cancelled pick leaves the
        // selection and stored paths as they were.
        if (resultCode == RESULT_OK && requestCode == REQ_SELECT_IMAGE) {
            if (null != data) {
                Uri selectedImageUri = data.getData();
                Toast.makeText(getApplicationContext(),
                        mSelectedUIName + " : " + selectedImageUri.getPath(), Toast.LENGTH_SHORT)
                        .show();
                // A valid image is saved under the selected name, the list is redrawn, and the
                // visible previews get the new image at the selected position.
                if (isValidImage(selectedImageUri)) {
                    if (setIconPath(selectedImageUri.toString())) {
                        mAdapter.notifyDataSetChanged();
                    }
                    if (mPrev4x1.getVisibility() == View.VISIBLE) {
                        update4x1Preview(mSelectedIndex, selectedImageUri);
                    }
                    // Position 0 is excluded because the 4x2 layout has no slot for it;
                    // update4x2Preview would otherwise index -1.
                    if (mPrev4x2.getVisibility() == View.VISIBLE && mSelectedIndex > 0) {
                        update4x2Preview(mSelectedIndex, selectedImageUri);
                    }
                } else {
                    // A refused image clears the selection, but the path already stored for that
                    // name is kept.
                    mSelectedIndex = -1;
                    mSelectedUIName = "";
                    Toast.makeText(getApplicationContext(), getString(R.string.warning_image_size),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Returns false when the image cannot be read or decoded (no width), or when its width times
     * height exceeds MAX_IMAGE_SIZE.
     */
    private boolean isValidImage(Uri selectedImageUri) {
        boolean result = true;
        // get image size and check whether it is too big
        BitmapFactory.Options imageOptions = null;

        try {
            imageOptions = new BitmapFactory.Options();
            // Only the image header's dimensions are decoded, so no pixel memory is allocated for
            // an oversized image.
            imageOptions.inJustDecodeBounds = true;
            InputStream inImage = getContentResolver().openInputStream(selectedImageUri);
            BitmapFactory.decodeStream(inImage, null, imageOptions);
            inImage.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("Image Size", imageOptions.outHeight + "/" + imageOptions.outWidth);
        if (imageOptions.outWidth <= 0 || (imageOptions.outHeight * imageOptions.outWidth) > MAX_IMAGE_SIZE) {
            result = false;
        }

        return result;
    }

    /**
     * Builds on ArrayAdapter's own row view, which already shows the name, and adds the stored or
     * default image and the modify button.
     */
    private class IconAdapter extends ArrayAdapter<String> {
        private LayoutInflater mLayoutInflater = null;
        private SharedPreferences mPref = null;

        public IconAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);

            mLayoutInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mPref = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter reuses convertView or inflates the layout passed to the constructor.
            // The inflate below is a fallback used only if that returns null.
            View v = super.getView(position, convertView, parent);
            if (null == v) {
                v = mLayoutInflater.inflate(R.layout.item_theme_setting, null);
            }
            final String name = super.getItem(position);
            final TextView textView = v.findViewById(R.id.item_theme_name);
            textView.setText(name);

            ImageView imageView = v.findViewById(R.id.item_theme_image);
            // An empty string means no custom image. The default is then chosen by row position,
            // so every position must have an entry in mDefaultImages.
            final String path = mPref.getString(name, "");
            if (0 != path.length()) {
                imageView.setImageURI(Uri.parse(path));
            } else {
                imageView.setImageResource(mDefaultImages[position]);
            }

            View btnModify = v.findViewById(R.id.item_theme_btn_modify);
            btnModify.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path checked here was read when the row was bound. A row without a
                    // custom image goes straight to the picker; one with an image gets the menu.
                    mSelectedUIName = name;
                    mSelectedIndex = position;
                    if (0 == path.length()) {
                        selectImageFromGallay();
                    } else {
                        buildMenuDialog().show();
                    }
                }
            });
            return v;
        }
    }

    /**
     * Applies every stored image to the preview slots, and an empty path leaves the layout's own
     * image in place. For example, position 3 goes to mArray4x1ImageViews[3] and
     * mArray4x2ImageViews[2]. Position 5 goes only to mArray4x2ImageViews[4], and position 7 is
     * read but shown nowhere. Reading index 8 requires at least nine names.
     */
    private void updatePreviews() {
        ArrayList<String> paths = new ArrayList<String>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        for (String key : PlugInMusicSettings.sIconNameArray) {
            paths.add(pref.getString(key, ""));
        }

        for (int i = 0; i < 7; i++) {
            String path = paths.get(i);
            if (0 < path.length()) {
                Uri imgUri = Uri.parse(path);

                if (i < 5) {
                    mArray4x1ImageViews[i].setImageURI(imgUri);
                }

                if (0 != i) {
                    mArray4x2ImageViews[i - 1].setImageURI(imgUri);
                }
            }
        }

        // Position 8 becomes the background of both frames, loaded through
        // PlugInMusicUtil.getDrawableFromUri.
        String path = paths.get(8);
        if (0 < path.length()) {
            Uri imgUri = Uri.parse(path);
            Drawable drawable = PlugInMusicUtil.getDrawableFromUri(getApplicationContext(), imgUri);
            mPrev4x1.setBackgroundDrawable(drawable);
            mPrev4x2.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Uses the same mapping as updatePreviews for a single position. Positions 5 to 7 have no 4x1
     * slot and are ignored.
     */
    private void update4x1Preview(int index, Uri imgUri) {
        if (index < 5) {
            mArray4x1ImageViews[index].setImageURI(imgUri);
        } else if (index == 8) {
            mPrev4x1.setBackgroundDrawable(PlugInMusicUtil.getDrawableFromUri(
                    getApplicationContext(), imgUri));
        }
    }

    /**
     * Positions 1 to 6 go one slot lower, position 8 becomes the frame background, and position 7
     * is ignored. Callers must not pass 0.
     */
    private void update4x2Preview(int index, Uri imgUri) {
        if (index < 7) {
            mArray4x2ImageViews[index - 1].setImageURI(imgUri);
        } else if (index == 8) {
            mPrev4x2.setBackgroundDrawable(PlugInMusicUtil.getDrawableFromUri(
                    getApplicationContext(), imgUri));
        }
    }

    /**
     * Writes under mSelectedUIName. An empty path restores the default, because every reader
     * treats an empty string as no custom image. Returns the result of commit, so the callers
     * refresh only after the write succeeds.
     */
    private boolean setIconPath(String path) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(mSelectedUIName, path);
        return editor.commit();
    }

    /**
     * ACTION_GET_CONTENT with an image type lets any content provider supply the image. The chosen
     * URI arrives in onActivityResult under REQ_SELECT_IMAGE.
     */
    private void selectImageFromGallay() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_SELECT_IMAGE);
    }

    /**
     * Menu for a row that already has a custom image. Item 0 opens the picker again. Item 1 clears
     * the stored path and puts the defaults back into the list and the preview slots, using the
     * same position mapping as updatePreviews.
     */
    private AlertDialog buildMenuDialog() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                android.R.layout.select_dialog_item);
        adapter.add(getString(R.string.menu_select_image));
        adapter.add(getString(R.string.menu_default_image));

        return new AlertDialog.Builder(this).setTitle("").setAdapter(adapter,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (0 == which) {
                            selectImageFromGallay();
                        } else {
                            if (setIconPath("")) {
                                mAdapter.notifyDataSetChanged();
                                if (mSelectedIndex < 7) {
                                    if (mSelectedIndex < 5) {
                                        mArray4x1ImageViews[mSelectedIndex]
                                                .setImageResource(mDefaultImages[mSelectedIndex]);
                                    }

                                    if (0 != mSelectedIndex) {
                                        mArray4x2ImageViews[mSelectedIndex - 1]
                                                .setImageResource(mDefaultImages[mSelectedIndex]);
                                    }
                                } else if (mSelectedIndex == 8) {
                                    mPrev4x1.setBackgroundResource(mDefaultImages[8]);
                                    mPrev4x2.setBackgroundResource(mDefaultImages[8]);
                                }
                            }
                        }
                    }
                }).create();
    }

    /**
     * Walks the view tree depth first and detaches each background drawable's callback so the
     * drawable no longer refers to its view. Each group is emptied after its children are handled,
     * and any exception ends the walk without being reported.
     */
    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) {
        }
    }

}
