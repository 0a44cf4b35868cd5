/*
 * Keeps the colour as an HSV triple plus a separate alpha, and turns it into an ARGB int only in
 * getColor. layoutAreas recomputes the three rectangles from the current size before every draw
 * and every touch, so both agree on where the square and bars are. A touch picks its area on
 * ACTION_DOWN and keeps it through the moves, so dragging past an edge goes on changing the same
 * component, clamped to the edge value.
 */
package com.dorriro.plugmusic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour picker: a saturation/value square, a hue bar on its right and, when visible, an alpha
 * bar below. Touching any of them changes the colour and tells the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Which part the current gesture started on; AREA_NONE means no part takes the moves.
     */
    private static final int AREA_NONE = 0;
    private static final int AREA_SV = 1;
    private static final int AREA_HUE = 2;
    private static final int AREA_ALPHA = 3;

    private final float mDensity;
    private final float mOffset;
    private final Paint mPaint = new Paint();
    private final RectF mSvRect = new RectF();
    private final RectF mHueRect = new RectF();
    private final RectF mAlphaRect = new RectF();

    /**
     * Hue in degrees from 0 to 360, then saturation and value, each from 0 to 1, in the order
     * Color.colorToHSV fills.
     */
    private float[] mHsv = {0f, 0f, 0f};
    private int mAlpha = 0xff;
    private boolean mShowAlpha = false;
    private int mTouchArea = AREA_NONE;
    private OnColorChangedListener mListener = null;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        // 6 dp of margin, in pixels for this screen.
        mOffset = 6 * mDensity;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public void setColor(int color) {
        setColor(color, false);
    }

    /**
     * With callback true the listener hears of the new colour.
     */
    public void setColor(int color, boolean callback) {
        mAlpha = Color.alpha(color);
        Color.colorToHSV(color, mHsv);
        invalidate();
        if (callback && mListener != null) {
            mListener.onColorChanged(getColor());
        }
    }

    public int getColor() {
        return Color.HSVToColor(mAlpha, mHsv);
    }

    /**
     * The space kept free around the drawn parts.
     */
    public float getDrawingOffset() {
        return mOffset;
    }

    public void setAlphaSliderVisible(boolean visible) {
        mShowAlpha = visible;
        // Hiding the bar makes the colour fully opaque again.
        if (!visible) {
            mAlpha = 0xff;
        }
        invalidate();
    }

    /**
     * With density 1 and a 300 by 200 view, the bars are 30 wide, the square spans 6 to 258 across
     * and 6 to 194 down, and the hue bar spans 264 to 294; showing alpha lifts the bottom to 158
     * and puts the alpha bar at 164 to 194.
     */
    private void layoutAreas() {
        float barWidth = 30 * mDensity;
        float bottom = getHeight() - mOffset - (mShowAlpha ? barWidth + mOffset : 0);
        float hueLeft = getWidth() - mOffset - barWidth;
        mSvRect.set(mOffset, mOffset, hueLeft - mOffset, bottom);
        mHueRect.set(hueLeft, mOffset, getWidth() - mOffset, bottom);
        mAlphaRect.set(mOffset, bottom + mOffset, getWidth() - mOffset, getHeight() - mOffset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layoutAreas();
        int hueColor = Color.HSVToColor(new float[]{mHsv[0], 1f, 1f});
        Shader saturation = new LinearGradient(mSvRect.left, 0, mSvRect.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
        Shader value = new LinearGradient(0, mSvRect.top, 0, mSvRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        // Multiplying a white-to-hue gradient across by a white-to-black one down gives saturation
        // rising rightwards and value falling downwards.
        mPaint.setShader(new ComposeShader(saturation, value, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(mSvRect, mPaint);

        int[] hues = new int[7];
        // Hues 360, 300 and so on down to 0 run from top to bottom, so red sits at both ends and
        // blue a third of the way down.
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        }
        mPaint.setShader(new LinearGradient(0, mHueRect.top, 0, mHueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(mHueRect, mPaint);

        if (mShowAlpha) {
            int opaque = Color.HSVToColor(mHsv);
            // Runs from the opaque colour at the left to the same colour with alpha 0 at the
            // right.
            mPaint.setShader(new LinearGradient(mAlphaRect.left, 0, mAlphaRect.right, 0, opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
            canvas.drawRect(mAlphaRect, mPaint);
        }
        mPaint.setShader(null);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setColor(Color.GRAY);
        // The marker sits where a touch on the square would give the current saturation and value.
        float x = mSvRect.left + mHsv[1] * mSvRect.width();
        float y = mSvRect.top + (1f - mHsv[2]) * mSvRect.height();
        canvas.drawCircle(x, y, 5 * mDensity, mPaint);
        float hueY = mHueRect.top + (1f - mHsv[0] / 360f) * mHueRect.height();
        canvas.drawLine(mHueRect.left, hueY, mHueRect.right, hueY, mPaint);
        if (mShowAlpha) {
            // Inverted like the touch mapping: alpha 255 at the left edge, 0 at the right.
            float alphaX = mAlphaRect.left + (1f - mAlpha / 255f) * mAlphaRect.width();
            canvas.drawLine(alphaX, mAlphaRect.top, alphaX, mAlphaRect.bottom, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        layoutAreas();
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mSvRect.contains(x, y)) {
                mTouchArea = AREA_SV;
            } else if (mHueRect.contains(x, y)) {
                mTouchArea = AREA_HUE;
            } else if (mShowAlpha && mAlphaRect.contains(x, y)) {
                mTouchArea = AREA_ALPHA;
            } else {
                mTouchArea = AREA_NONE;
            }
        } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
            // Up, cancel and any other action end the gesture without changing the colour.
            mTouchArea = AREA_NONE;
            return true;
        }
        switch (mTouchArea) {
            case AREA_SV:
                mHsv[1] = clamp((x - mSvRect.left) / mSvRect.width());
                mHsv[2] = 1f - clamp((y - mSvRect.top) / mSvRect.height());
                break;
            case AREA_HUE:
                // A touch a third of the way down gives 360 × (1 − 1/3) = 240, blue.
                mHsv[0] = 360f * (1f - clamp((y - mHueRect.top) / mHueRect.height()));
                break;
            case AREA_ALPHA:
                mAlpha = Math.round(255 * (1f - clamp((x - mAlphaRect.left) / mAlphaRect.width())));
                break;
            default:
                // A gesture that started outside every area is not consumed.
                return false;
        }
        invalidate();
        if (mListener != null) {
            mListener.onColorChanged(getColor());
        }
        return true;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
