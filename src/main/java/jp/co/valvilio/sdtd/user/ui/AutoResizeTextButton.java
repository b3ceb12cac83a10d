/*
 * A single-line button that shrinks its text size while it is measured, so the text fits the width
 * the parent offers, never going below a fixed minimum.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

public class AutoResizeTextButton extends Button {

    private int mOriginalTextSize;
    private int mMinTextSize;

    private static final int MIN_SIZE = 21;
    private static final int OFFSET = 5;

    public AutoResizeTextButton(final Context context, final AttributeSet attrs, final int style) {
        super(context, attrs, style);
        initialize();
    }

    public AutoResizeTextButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AutoResizeTextButton(final Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        // Captured once at construction in pixels and truncated to int; each measure pass starts
        // again from this size.
        mOriginalTextSize = (int) getTextSize();
        mMinTextSize = MIN_SIZE;
        setSingleLine();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        TextPaint tp = getPaint();

        if (parentWidth == 0) {
            return;
        }

        //Check to see if we need to reduce the text size.
        //(Desired text size we need * length of string) + left padding + right padding
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mOriginalTextSize);
        // Resetting to the original size first lets the text grow back when more width becomes
        // available. Example: width 300 px and text plus padding measuring 355 px, plus the 5 px
        // offset, give a ratio of 0.83, so a 40 px size drops to 33 px, with 21 px as the floor.
        float textWidth = tp.measureText(getText().toString()) + getPaddingLeft() + getPaddingRight() + (OFFSET * 1.0f);

        float ratio = (parentWidth * 1.0f) / textWidth;
        if (ratio <= 1.0f) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(mMinTextSize, mOriginalTextSize * ratio));
        }
    }
}
