/*
 * Static searches over a view tree, done depth-first in child order; withText and row look only at
 * visible views, while first ignores visibility.
 */
package com.elnovik;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds what the user sees: views by their text or type, the row holding a text, the dialog shown under a tag. */
final class Ui {

    /** The shown views whose text starts with the given text. */
    static List<TextView> withText(View v, String text) {
        List<TextView> found = new ArrayList<>();
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return found;
        // The match is a prefix test, so an empty text matches every visible TextView.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) found.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found.addAll(withText(((ViewGroup) v).getChildAt(i), text));
        return found;
    }

    /**
     * Checks the view itself before its children and returns null when no view of the type is
     * found.
     */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static View row(View root, String text) {
        // Throws IndexOutOfBoundsException when no visible view starts with the text.
        View v = withText(root, text).get(0);
        // Climbs until the parent is a RecyclerView or an AbsListView, giving the list item; with
        // neither above it, stops at the topmost View.
        while (v.getParent() instanceof View && !(v.getParent() instanceof android.support.v7.widget.RecyclerView)
                && !(v.getParent() instanceof android.widget.AbsListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    static Dialog dialog(FragmentActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Gives null when no fragment has the tag, when it has no dialog yet, or when its dialog
        // is not showing.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }
}
