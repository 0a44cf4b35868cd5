/*
 * Draws a grey rectangle over the whole view, then the chosen colour inset by BORDER on every
 * side, which leaves a 2-pixel grey frame; setColor redraws at once.
 */
package com.dorriro.plugmusic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rectangle filled with one colour inside a thin grey border.
 */
public class ColorPanelView extends View {
    private static final float BORDER = 2f;

    private final Paint mPaint = new Paint();
    private int mColor = Color.BLACK;

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        mPaint.setColor(mColor);
        // With a 100 by 40 view, the colour fills 2 to 98 across and 2 to 38 down.
        canvas.drawRect(BORDER, BORDER, getWidth() - BORDER, getHeight() - BORDER, mPaint);
    }
}
