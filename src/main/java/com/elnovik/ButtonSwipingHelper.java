/*
 * Lets a finger press one button in a group and slide across to another, selecting the button
 * under the finger when it lifts. A two-value State enum drives dispatchTouchEvent: Waiting
 * changes to Tracking only when ACTION_DOWN lands inside a button's on-screen rect. While
 * Tracking, moves update hover flags and an up selects the button under the finger, or restores
 * the originally selected one. A cancel only restores the original selection. The method returns
 * true only when the selection changed and a click was performed.
 */
package com.elnovik;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.elnovik.font.TextViewPlus;
import com.elnovik.utilities.ViewUtils;

import java.util.List;

public class ButtonSwipingHelper {
    private List<TextViewPlus> buttons;
    private State curState;
    private TextViewPlus originallySelected;

    public ButtonSwipingHelper(List<TextViewPlus> buttons) {
        this.buttons = buttons;
        this.curState = State.Waiting;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN && curState == State.Waiting) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            for (TextViewPlus button : this.buttons) {
                Rect rect = ViewUtils.getViewRectOnScreen(button);
                if (rect.contains(x, y)) {
                    curState = State.Tracking;
                    button.setHovered(true);
                    break;
                }
            }
            // Remembers which button was selected and clears every selection so that only hover
            // marks the button under the finger during the drag.
            if (curState == State.Tracking) {
                for (TextViewPlus button : this.buttons) {
                    if (button.isSelected()) {
                        originallySelected = button;
                    }
                    button.setSelected(false);
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && curState == State.Tracking) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            for (TextViewPlus button : this.buttons) {
                Rect rect = ViewUtils.getViewRectOnScreen(button);
                button.setHovered(rect.contains(x, y));
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP && curState == State.Tracking) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // Defaults to the original choice when the finger lifts outside every button; if rects
            // overlap, the last matching button in the list wins.
            TextViewPlus touchUpInside = originallySelected;
            for (TextViewPlus button : this.buttons) {
                button.setHovered(false);
                Rect rect = ViewUtils.getViewRectOnScreen(button);
                if (rect.contains(x, y)) {
                    touchUpInside = button;
                }
            }
            touchUpInside.setSelected(true);
            // Lifting on the already-selected button re-selects it without a click, and the false
            // result leaves the event to normal dispatch.
            if (touchUpInside != originallySelected) {
                touchUpInside.performClick();
                result = true;
            }
            curState = State.Waiting;
            originallySelected = null;
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL && curState == State.Tracking) {
            for (TextViewPlus button : this.buttons) {
                button.setHovered(false);
            }
            originallySelected.setSelected(true);
            curState = State.Waiting;
            originallySelected = null;
        }
        return result;
    }

    private enum State {
        Waiting, Tracking
    }
}
