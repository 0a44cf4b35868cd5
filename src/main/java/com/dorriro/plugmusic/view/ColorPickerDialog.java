/*
 * A color-choosing dialog that combines a ColorPickerView, a six-digit hex text field and a
 * default-color button, with an old panel showing the starting color and a new panel tracking
 * edits. Picker changes arrive through onColorChanged and update the new panel and the hex field,
 * while the hex field's done action and the default button push a color back into the picker. On
 * OK, the picker's color is painted onto the hex field and the caller's panel and saved as hex
 * text in the default shared preferences under the type plus "_COLOR". The constructor builds all
 * views through init and setUp before any other method can touch them.
 */
package com.dorriro.plugmusic.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorriro.plugmusic.R;

import java.util.regex.Pattern;

public class ColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {

    private ColorPickerView mColorPicker;

    private ColorPanelView mOldColor;
    private ColorPanelView mNewColor;

    private EditText mColorEdit = null;
    private ColorPickerView.OnColorChangedListener mListener;
    private ColorPanelView mPanel = null;
    private String mType = null;

    public ColorPickerDialog(final Context context, int initialColor, String type,ColorPanelView panel) {
        super(context);
        mType=type;
        mPanel = panel;
        this.setButton("OK", new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The picker is the single source of the chosen color; a value typed but not
                // confirmed with done is not included.
                int color = getColor();

            	try {
            		mColorEdit.setBackgroundColor(color);
                    mPanel.setColor(color);

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Stores the full ARGB hex, so opaque 0xFF33B5E5 is saved as "ff33b5e5".
                    editor.putString(mType + "_COLOR", Integer.toHexString(color));
                    editor.commit();
				} catch (IllegalArgumentException e) {
					Toast.makeText(context, context.getString(R.string.warning_color), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
            }
        });

        init(initialColor,mType);

    }


    private void init(int color, String type) {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setUp(color);
    }

    public void setType(String type, ColorPanelView panel){
    	mType = type;
    	mPanel=panel;
    }

    private void setUp(int color) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent; setView attaches it to the dialog later.
        View layout = inflater.inflate(R.layout.color_picker_dialog, null);

        Button defaultColorButton = layout.findViewById(R.id.color_picker_button_default);
        defaultColorButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				int color = getDefaultColor(mType);
				mNewColor.setColor(color);
				mColorPicker.setColor(color);
				// substring(2) drops the first two hex characters, which are the alpha byte for
				// opaque colors: "ff33b5e5" becomes "33b5e5".
				mColorEdit.setText(Integer.toHexString(color).substring(2));
			}
		});

        mColorEdit = layout.findViewById(R.id.color_picker_edittext);
        mColorEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mColorEdit.setText(Integer.toHexString(color).substring(2));

        mColorEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if( actionId == EditorInfo.IME_ACTION_DONE ) {
					try {
						// Six digits parse as an opaque color, while a shorter entry such as "abc"
						// throws and is ignored, leaving the picker unchanged.
						int color = Color.parseColor("#"+v.getText().toString());
						mNewColor.setColor(color);
						mColorPicker.setColor(color);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				// Returning false keeps the keyboard's default done handling.
				return false;
			}
		});

        InputFilter[] filters = new InputFilter[3];
        // Six characters hold RRGGBB with no alpha.
        filters[0] = new InputFilter.LengthFilter(6);
        filters[1] = new InputFilter.AllCaps();
        // Accept hexadecimal digits only
        filters[2] = new InputFilter(){

			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Checks only the inserted text. A paste like "12g4" is rejected whole, and a
				// deletion (empty source) also returns "", which still removes the text.
				if(!Pattern.compile("^[a-fA-F0-9]+$").matcher(source).matches())
					return "";
				// Null accepts the insertion unchanged.
				return null;
			}
        };
        mColorEdit.setFilters(filters);
        
        setView(layout);
        setTitle("Pick a Color");

        mColorPicker = layout.findViewById(R.id.color_picker_view);
        mOldColor = layout.findViewById(R.id.old_color_panel);
        mNewColor = layout.findViewById(R.id.new_color_panel);

        ((LinearLayout) mOldColor.getParent()).setPadding(
                Math.round(mColorPicker.getDrawingOffset()), 0,
                Math.round(mColorPicker.getDrawingOffset()), 0);

        mColorPicker.setOnColorChangedListener(this);

        // The old panel keeps the starting color for comparison and is only changed again by
        // setInitialColor.
        mOldColor.setColor(color);
        mColorPicker.setColor(color, true);

    }

    /**
     * Fallback colors per type: white for "TEXT_TITLE", light gray for "TEXT_ALBUM", and
     * 0xFF33B5E5 for anything else, including null.
     */
    private int getDefaultColor(String type) {
		if ("TEXT_TITLE".equals(type)) {
			return Color.WHITE;
		} else if ("TEXT_ALBUM".equals(type)) {
			return 0xFFB0B0B0;
		} else
			return 0xFF33B5E5;
	}
    
    public void onColorChanged(int color) {

        mNewColor.setColor(color);
        String colorString = Integer.toHexString(color);
        // Guards substring(2) against hex strings too short to have two characters removed.
        if (colorString.length() > 1)
           mColorEdit.setText(colorString.substring(2));

        if (mListener != null)
            mListener.onColorChanged(color);

    }

    /**
     * Resets the old panel, the new panel, the picker and the text field together so that all four
     * show one color.
     */
    public void setInitialColor(int color) {

        mOldColor.setColor(color);
        mNewColor.setColor(color);
        mColorPicker.setColor(color);
        mColorEdit.setText(Integer.toHexString(color).substring(2));
    }

    public void setAlphaSliderVisible(boolean visible) {
        mColorPicker.setAlphaSliderVisible(visible);
    }

    public int getColor() { return mColorPicker.getColor(); }

}
