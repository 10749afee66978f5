/*
 * Static helpers for views and colors: orientation and API checks, list-mode choice from
 * orientation plus a stored preference, color darkening and tinting, a shake animation, and margin
 * and padding sizing that honors the Hebrew app's side.
 */
package com.elnovik.utilities;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.extras.ElnoVikApplication;

public class UIUtils {

    public static boolean isLandscape(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getListMode(Context context) {
        // Landscape always forces the collapsed mode; in portrait the stored "list_mode" value is
        // read, with the expanded mode passed as the default.
        return isLandscape(context) ? Constants.MODE_COLLAPSED : SharedPreference.readInteger("list_mode", Constants.MODE_EXPANDED);
    }

    public static boolean isLollipopAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static int getDarkerColor(int source) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(source, hsl);
        // Lightness is scaled to 80 percent while hue and saturation are kept, so a lightness of
        // 0.5 becomes 0.4.
        hsl[2] *= 0.8;
        return ColorUtils.HSLToColor(hsl);
    }

    public static void tintNinePatch(View view, int color) {
        // Only a nine-patch background is tinted; any other background type is left unchanged.
        if (view.getBackground() instanceof NinePatchDrawable) {
            NinePatchDrawable d = (NinePatchDrawable) view.getBackground();
            d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void tintImageView(ImageView view, int color) {
        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void tintDrawables(TextView textView, int color) {
        for (int i = 0; i < textView.getCompoundDrawables().length; i++) {
            Drawable image = textView.getCompoundDrawables()[i];
            if (image != null) {
                // Mutating first gives the drawable its own state, so the color filter does not
                // spread to other users of the same drawable resource.
                image.mutate();
                image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public static ObjectAnimator nope(View view) {
        int delta = 30;
        // Keyframes alternate 30 pixels left and right at fractions 0.16 apart and are zero at
        // both ends, giving a shake over 500 ms; the animator is returned unstarted.
        PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0),
                Keyframe.ofFloat(.1f, -delta),
                Keyframe.ofFloat(.26f, +delta),
                Keyframe.ofFloat(.42f, -delta),
                Keyframe.ofFloat(.58f, +delta),
                Keyframe.ofFloat(.74f, -delta),
                Keyframe.ofFloat(.9f, +delta),
                Keyframe.ofFloat(1f, 0)
        );
        return ObjectAnimator.ofPropertyValuesHolder(view, pvhTranslateX).
                setDuration(500);
    }

    public static void setStartMargin(Context context, View view, int marginDp) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            int marginPx = CommonUtilities.getSizeInDp(context, marginDp);
            // In the Hebrew app the start side is the right, so the right margin is set; otherwise
            // the left margin is set. Layout params without margins are left untouched.
            if (ElnoVikApplication.isHebrewApp()) {
                ((ViewGroup.MarginLayoutParams) lp).rightMargin = marginPx;
            } else {
                ((ViewGroup.MarginLayoutParams) lp).leftMargin = marginPx;
            }
        }
    }

    public static void setPadding(View view, int p) {
        int padding = CommonUtilities.getSizeInDp(view.getContext(), p);
        view.setPadding(padding, padding, padding, padding);
    }
}
