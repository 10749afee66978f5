/*
 * Gives text views the package font right after construction; EditTextPlus and RadioButtonPlus
 * also call applyFont. setCustomFont loads a named typeface through TypefaceProvider and returns
 * false, leaving the typeface unchanged, when none comes back.
 */
package com.elnovik.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewPlus extends TextView {

    public TextViewPlus(Context context) {
        super(context);
        applyFont(this);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this);
    }

    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = TypefaceProvider.getTypeFace(ctx, asset);
        if (tf == null) {
            return false;
        }
        setTypeface(tf);
        return true;
    }

    static void applyFont(TextView view) {
        if (view.isInEditMode()) {
            return;
        }
        Typeface current = view.getTypeface();
        // A null typeface counts as regular; only a bold one selects the bold package font.
        if (current != null && current.isBold()) {
            TextViewExtensionMethods.applyBoldPackageFont(view);
        } else {
            TextViewExtensionMethods.applyPackageFont(view);
        }
    }
}
