/*
 * A RadioButton built from XML attributes that passes itself to TextViewPlus.applyFont, so it gets
 * the same font choice.
 */
package com.elnovik.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class RadioButtonPlus extends RadioButton {

    public RadioButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewPlus.applyFont(this);
    }
}
