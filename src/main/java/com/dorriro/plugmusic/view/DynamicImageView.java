/*
 * An image view that, when it has a drawable, uses the width measure size as its height, ignores
 * the height spec and widens itself to keep the drawable's aspect ratio; without a drawable it
 * measures normally.
 */
package com.dorriro.plugmusic.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DynamicImageView extends ImageView {

	public DynamicImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			int size = MeasureSpec.getSize(widthMeasureSpec);

			// the spec size becomes the height; the width follows the drawable's aspect ratio
			int width = (int) Math.ceil((float) size * drawable.getIntrinsicWidth()
					/ drawable.getIntrinsicHeight());
			// For a size of 300 and a 200 by 100 drawable, the width is ceil(300 * 200 / 100) =
			// 600.
			setMeasuredDimension(width, size);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
