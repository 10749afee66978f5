/*
 * Helpers that put the app's two asset fonts on TextViews and adjust right-to-left display on
 * older platform levels. Two static flags, set once from the SDK level, pick the path. Below
 * Honeycomb, text is reordered by hand with java.text.Bidi and each layout line is forced to
 * right-to-left through reflection. From Honeycomb up to Ice Cream Sandwich, LEFT and RIGHT
 * gravity are swapped and text starting with a Latin letter gets an invisible prefix. Typefaces
 * and reflected fields are cached in static fields shared by all callers, and views that are not
 * ready yet are polled with a Handler.
 */
package com.elnovik.font;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.Action;
import com.elnovik.utilities.ViewUtils;

import java.lang.reflect.Field;
import java.text.Bidi;

public final class TextViewExtensionMethods {

    public static String plainTypefaceName = "Roboto-Regular.ttf";
    public static String boldTypefaceName = "Roboto-Bold.ttf";
    /**
     * True only from Honeycomb up to, but not including, Ice Cream Sandwich; it is public and
     * mutable, so callers can override it before the helpers run.
     */
    public static boolean userReveresedGravity = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    /**
     * True only below Honeycomb; selects manual Bidi reordering and the line-direction override.
     */
    public static boolean userAppliedBidi = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    private static Typeface typeface = null;
    private static Typeface boldTypeface = null;

    /**
     * Loads from assets on the first call and reuses the result afterwards, so changing
     * plainTypefaceName after that has no effect.
     */
    public static Typeface getTypeface(Context ctx) {
        if (typeface == null)
            typeface = Typeface.createFromAsset(ctx.getAssets(), plainTypefaceName);
        return typeface;
    }

    public static Typeface getBoldTypeface(Context ctx) {
        if (boldTypeface == null)
            boldTypeface = Typeface.createFromAsset(ctx.getAssets(), boldTypefaceName);
        return boldTypeface;
    }

    public static void applyPackageFont(TextView target) {
        Typeface tf = getTypeface(target.getContext());
        target.setTypeface(tf);
    }

    public static void applyBoldPackageFont(TextView target) {
        Typeface tf = getBoldTypeface(target.getContext());
        // The BOLD style argument lets TextView synthesize boldness for any style bits the loaded
        // face lacks.
        target.setTypeface(tf, Typeface.BOLD);
    }

    public static void iWantToChangeAlignmentForHebrewTextOnTextView(TextView target, int gravity) {
        iWantToChangeAlignmentForHebrewTextOnTextView(target, gravity, 0);
    }

    /**
     * The extra gravity is ORed in after the swap, so only the first value is mirrored; e.g. RIGHT
     * with CENTER_VERTICAL becomes LEFT|CENTER_VERTICAL when the flag is set.
     */
    public static void iWantToChangeAlignmentForHebrewTextOnTextView(TextView target, int gravity, int andThisGravity) {
        if (userReveresedGravity)
            gravity = reverse(gravity);
        target.setGravity(gravity | andThisGravity);
    }

    /**
     * Only exact LEFT or RIGHT values are swapped; combined values such as LEFT|TOP pass through
     * unchanged.
     */
    private static int reverse(int gravity) {
        switch (gravity) {
            case Gravity.LEFT:
                gravity = Gravity.RIGHT;
                break;
            case Gravity.RIGHT:
                gravity = Gravity.LEFT;
                break;
        }
        return gravity;
    }

    public static String logicalToVisualIfYouNeed(String s) {
        if (userAppliedBidi) {
            // Paragraph direction falls back to right-to-left when the text has no strong
            // directional character.
            Bidi bidi = new Bidi(s, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
            int length = bidi.getRunCount();
            // A single run needs no reordering, so the original string is returned as is.
            if (length != 1) {
                char[] text = s.toCharArray();
                for (int i = 0; i < length; i++) {
                    int start = bidi.getRunStart(i);
                    int end = bidi.getRunLimit(i) - 1;
                    // Even levels are left-to-right runs, and each is reversed in place with an
                    // inclusive end; e.g. a run starting at 4 with limit 7 swaps chars 4 and 6 and
                    // keeps 5.
                    if ((bidi.getRunLevel(i) % 2) == 0)
                        reverse(text, start, end);
                }
                s = new String(text);
            }
        }
        return s;
    }

    /**
     * On the Bidi path it reorders the view's text, then forces right-to-left line directions once
     * a layout exists; on the gravity path it prefixes text that starts with a Latin letter.
     */
    public static void logicalToVisualIfYouNeed2(final TextView textView) {
        if (userAppliedBidi) {
            textView.setText(logicalToVisualIfYouNeed(textView.getText().toString()));
            final Layout layout = textView.getLayout();
            // getLayout stays null until the view has been measured, so the override is deferred.
            // Handler binds to the calling thread's Looper, so this must run on such a thread.
            if (layout == null) {
                final Handler handler = new Handler();
                // Checks every 100 ms and gives up silently after eleven checks, the last about
                // 1.1 seconds after the call.
                handler.postDelayed(new Runnable() {
                    int attempts = 0;

                    @Override
                    public void run() {
                        Layout layout = textView.getLayout();
                        if (layout == null) {
                            if (attempts < 10) {
                                attempts++;
                                handler.postDelayed(this, 100);
                            }
                        } else {
                            TextViewExtensionMethods.hackStupidAndroid(textView);
                        }
                    }
                }, 100);
            } else {
                TextViewExtensionMethods.hackStupidAndroid(textView);
            }
        } else if (userReveresedGravity) {
            CharSequence text = textView.getText();
            // Empty text is skipped, which also keeps charAt(0) in range.
            if (text.length() > 0 && isEnglish(text.charAt(0))) {
                // Prefix an invisible Hebrew letter so the text is laid out right-to-left
                SpannableString span = new SpannableString("\u05d0 " + text);
                // Both spans cover the letter and the following space, making them transparent and
                // 1 pixel in size so they take almost no visible room.
                span.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, 2, 0);
                span.setSpan(new AbsoluteSizeSpan(1), 0, 2, 0);
                textView.setText(span, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * Reapplies only the line-direction override, and only if a layout already exists; it neither
     * reorders text nor waits.
     */
    public static void assureBidiIsFixed(TextView textView) {
        if (userAppliedBidi && textView.getLayout() != null) {
            TextViewExtensionMethods.hackStupidAndroid(textView);
        }
    }

    private static void hackStupidAndroid(TextView textView) {
        Layout layout = textView.getLayout();
        if (hackStupidFroyoAndroid(layout))
            return;
    }

    /**
     * Reflection results cached across all calls; DIRS_ALL_RIGHT_TO_LEFT staying null after the
     * first attempt marks the constant as unavailable.
     */
    private static Layout.Directions DIRS_ALL_RIGHT_TO_LEFT;
    private static Field mLineDirectionsFroyoField;
    private static boolean triedFroyoFix = false;

    // Forces every line of the layout to right-to-left direction through reflection on Layout internals
    private static boolean hackStupidFroyoAndroid(Layout layout) {
        // Reflection runs on the first call, and on later calls only if the constant was found; if
        // the constant lookup fails, every later call returns false without trying again.
        if (!triedFroyoFix || DIRS_ALL_RIGHT_TO_LEFT != null) {
            triedFroyoFix = true;
            Class<?> layoutClass = layout.getClass();
            try {
                if (DIRS_ALL_RIGHT_TO_LEFT == null) {
                    Field DIRS_ALL_RIGHT_TO_LEFT_FIELD = Layout.class.getDeclaredField("DIRS_ALL_RIGHT_TO_LEFT");
                    DIRS_ALL_RIGHT_TO_LEFT_FIELD.setAccessible(true);
                    DIRS_ALL_RIGHT_TO_LEFT = (Layout.Directions) DIRS_ALL_RIGHT_TO_LEFT_FIELD.get(null);
                }
                if (mLineDirectionsFroyoField == null) {
                    // The field is looked up on the concrete class of the layout seen at that
                    // point and reused; a later layout of another class makes get throw, which is
                    // caught and yields false.
                    mLineDirectionsFroyoField = layoutClass.getDeclaredField("mLineDirections");
                    mLineDirectionsFroyoField.setAccessible(true);
                }
                Layout.Directions[] dirs = (Layout.Directions[]) mLineDirectionsFroyoField.get(layout);
                int length = layout.getLineCount();
                // Each of the layout's lines gets the same shared right-to-left directions object.
                for (int i = 0; i < length; i++) {
                    dirs[i] = DIRS_ALL_RIGHT_TO_LEFT;
                }
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    private static void reverse(char[] text, int start, int end) {
        // Swaps from both ends toward the middle; start >= end leaves the array untouched.
        for (int i = start, j = end; i < j; i++, j--) {
            char temp = text[i];
            text[i] = text[j];
            text[j] = temp;
        }
    }

    public static boolean isHebrew(char curChar) {
        // Inclusive range 1488 to 1514 of UTF-16 code units.
        return curChar >= 1488 && curChar <= 1514;
    }

    public static boolean isEnglish(char curChar) {
        // ASCII letters only; accented letters and digits count as neither.
        return (curChar >= 'a' && curChar <= 'z') || (curChar >= 'A' && curChar <= 'Z');
    }

    /**
     * On the gravity-swap path the first character that is either in isHebrew's range or an ASCII
     * letter decides the alignment, and text with neither, including empty text, gets
     * gravityForOther. Off that path gravityForHebrew is applied directly without swapping.
     */
    public static void iWantToChangeAlignmentForHebrewTextOnTextViewIfContainsHebrew(TextView textView, int gravityForHebrew, int gravityForOther) {
        if (userReveresedGravity) {
            CharSequence text = textView.getText();
            int length = text.length();
            for (int i = 0; i < length; i++) {
                char curChar = text.charAt(i);
                if (isHebrew(curChar)) {
                    TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(textView, gravityForHebrew);
                    return;
                }
                if (isEnglish(curChar)) {
                    textView.setGravity(gravityForOther);
                    return;
                }
            }
            textView.setGravity(gravityForOther);
        } else {
            textView.setGravity(gravityForHebrew);
        }
    }

    /**
     * Only in a Hebrew app, starts a check 50 ms later that right-aligns the dialog's list rows
     * and message and applies the direction fix to the message.
     */
    public static void doYourMagicOnDialog(final AlertDialog dialog) {
        if (ElnoVikApplication.isHebrewApp()) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                boolean retry;
                int count = 0;

                @Override
                public void run() {
                    retry = true;

                    if (retry) {
                        ViewUtils.foreachChild(dialog.getListView(), new Action<View>() {
                            @Override
                            public void act(View target) {
                                if (target instanceof TextView) {
                                    TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView((TextView) target, Gravity.RIGHT, Gravity.CENTER_VERTICAL);
                                    retry = false;
                                }
                            }
                        });
                    }

                    View messageView = dialog.findViewById(android.R.id.message);
                    if (messageView != null && messageView instanceof TextView) {
                        TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView((TextView) messageView, Gravity.RIGHT, Gravity.CENTER_VERTICAL);
                        TextViewExtensionMethods.logicalToVisualIfYouNeed2((TextView) messageView);
                        retry = false;
                    }

                    // Retries every 50 ms, at most ten more times, while neither a list TextView
                    // nor the message has been handled.
                    if (retry && count < 10) {
                        count++;
                        handler.postDelayed(this, 50);
                    }
                }
            }, 50);
        }
    }

}
