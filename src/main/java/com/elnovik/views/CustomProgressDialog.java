/*
 * Shows a non-cancelable dialog with no title whose only content is a centered image playing the
 * frame animation from progress_bar_animation. onCreate builds the layout in code: a full-size
 * transparent RelativeLayout holds the wrap-content image. The window is then sized to wrap
 * content, centered, given a transparent background and no dim behind it.
 */
package com.elnovik.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elnovik.R;

public class CustomProgressDialog extends Dialog {

    private String mType = null;
    private Activity activity;
    public CustomProgressDialog(Context context, String type, Activity activity) {
        super(context);
        mType = type;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundResource(R.drawable.progress_bar_animation);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(imageParams);
            RelativeLayout layout = new RelativeLayout(getContext());
            layout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            layout.addView(imageView);
            layout.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
            setContentView(layout);
            getWindow().setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.CENTER);
            // Mandatory for transparent background
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // no dimming behind the dialog
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The background set from the resource is cast to AnimationDrawable; the cast holds
            // only while that drawable is an animation list, and start is what makes the frames
            // run.
            AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
            frameAnimation.start();
        }
        catch (IllegalStateException e) {
            // An IllegalStateException during setup is only printed, so the dialog still gets its
            // non-cancelable setting below.
            e.printStackTrace();
        }


        // Back presses and outside touches won't close it; whoever shows the dialog must dismiss
        // it.
        setCancelable(false);
    }
}
