/*
 * Builds a horizontal, centered row of an icon and a text label from custom XML attributes, and
 * makes the whole row checkable. The constructor reads the icon, text and color once, tints the
 * icon with that color, and adds both children in an order set by
 * ElnoVikApplication.isHebrewApp(). setChecked updates mChecked and calls refreshDrawableState,
 * which reaches onCreateDrawableState; that method adds state_checked so the background and the
 * icon, which copies its parent's state, can switch drawables. Touch handling dims both children
 * while pressed and calls performClick on release, and toggle also notifies the
 * OnCheckedChangedListener.
 */
package com.elnovik.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.font.TextViewPlus;

/**
 * Checkable linear layout holding an icon and a text label, configured
 * through custom attributes. The order of icon and label follows the
 * app's text direction.
 */
public class TextIconLinearLayout extends LinearLayout implements Checkable {

    private boolean mChecked = false;
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private TextViewPlus mLabel;
    private ImageView mIcon;
    private LightingColorFilter checkedFilter;
    private LightingColorFilter defaultFilter;
    private OnCheckedChangedListener listener;

    public TextIconLinearLayout(Context context) {
        this(context, null);
    }

    public TextIconLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextIconLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER);

        boolean isRTL = ElnoVikApplication.isHebrewApp();

        // obtain attributes from layout xml
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextIconLinearLayout,
                defStyle, 0);

        int drawableRes = 0;
        String label;
        int textColor;
        try {
            drawableRes = a.getResourceId(R.styleable.TextIconLinearLayout_ic, 0);
            label = a.getString(R.styleable.TextIconLinearLayout_text);
            // Falls back to the secondary color resource when text_color is not set; this one
            // color tints both the label and the icon.
            textColor = a.getColor(R.styleable.TextIconLinearLayout_text_color, getResources().getColor(R.color.secondary));
        } finally {
            a.recycle();
        }

        // Multiplying by 0xFF000000 zeroes the red, green and blue channels, and adding textColor
        // replaces them, so the icon is drawn as a solid silhouette in textColor while its own
        // alpha is kept.
        checkedFilter = new LightingColorFilter(0xFF000000, textColor);
        mIcon = new ImageView(context);
        // Without an ic attribute the ImageView is still created and added, only empty, so the
        // touch handler can always use mIcon.
        if (drawableRes != 0) {
            mIcon.setImageDrawable(context.getResources().getDrawable(drawableRes));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            // In RTL the icon sits to the right of the label, so the 15-pixel gap goes on its left
            // side; these margins are raw pixels, not dp.
            if (isRTL) {
                lp.leftMargin = 15;
            } else
                lp.rightMargin = 15;

            mIcon.setLayoutParams(lp);
            mIcon.setColorFilter(checkedFilter);
            // Lets the icon take on the layout's pressed and checked states, so a state-list icon
            // drawable follows the row.
            mIcon.setDuplicateParentStateEnabled(true);
        }

        mLabel = new TextViewPlus(context);
        mLabel.setCustomFont(getContext(), getResources().getString(R.string.regular_font));
        mLabel.setText(label);
        mLabel.setTextColor(textColor);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mLabel.setGravity(Gravity.CENTER);
        // Child order, not layout direction, decides which side the icon is on: the label comes
        // first in RTL, the icon first otherwise.
        if (isRTL) {
            addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addView(mIcon);
        } else {
            addView(mIcon);
            addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Skipping unchanged values avoids needless drawable refreshes; only toggle, not
        // setChecked, calls the listener.
        if (checked != mChecked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {

        setChecked(!mChecked);
        if (listener != null)
            listener.OnCheckedChanged();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // dim label and icon while pressed
                mLabel.setAlpha(0.5f);
                // ImageView.setAlpha takes 0 to 255, so 127 roughly matches the label's 0.5 float
                // alpha, and 255 restores full opacity.
                mIcon.setAlpha(127);
                setPressed(true);
                break;
            }
            case MotionEvent.ACTION_UP: {
                mLabel.setAlpha(1f);
                setPressed(false);
                mIcon.setAlpha(255);
                // Clicks are raised only here; ACTION_CANCEL restores the look without clicking.
                performClick();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mLabel.setAlpha(1f);
                setPressed(false);
                mIcon.setAlpha(255);
                break;
            }
        }
        // Returning true for every action, ACTION_MOVE included, keeps this layout receiving the
        // rest of the gesture.
        return true;
    }

    public void setOnCheckedListener(OnCheckedChangedListener listener) {
        this.listener = listener;
    }

    public interface OnCheckedChangedListener {
        void OnCheckedChanged();
    }
}
