/*
 * An EditText built from XML attributes that passes itself to TextViewPlus.applyFont to get the
 * package font.
 */
package com.elnovik.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextPlus extends EditText {

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewPlus.applyFont(this);
    }
}
