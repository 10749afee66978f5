/*
 * Static helpers that walk, search and edit view hierarchies: child visits, lookup by class,
 * screen-rect and touch-area helpers, text-aligned button padding and a collapse animation. Two
 * static scratch buffers are reused across calls.
 */
package com.elnovik.utilities;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;

import java.util.LinkedList;

public final class ViewUtils {

	/**
	 * Visits every descendant depth-first, calling the action on a group before its children; the
	 * root itself is never passed to the action.
	 */
	public static void foreachChild(ViewGroup root, Action<View> action) {
		if (root != null) {
			final int viewCount = root.getChildCount();
			for (int i = 0; i < viewCount; i++) {

				final View child = root.getChildAt(i);
				action.act(child);

				if (child instanceof ViewGroup) {
					foreachChild((ViewGroup) child, action);
				}
			}
		}
	}

	public static void foreachDirectChild(ViewGroup root, Action<View> action) {
		if (root != null) {
			final int viewCount = root.getChildCount();
			for (int i = 0; i < viewCount; i++) {

				final View child = root.getChildAt(i);
				action.act(child);
			}
		}
	}

	public static void removeFromParent(View child) {
		final ViewParent parent = child.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(child);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T firstParentOfType(View child, Class<T> erasure) {
		// The view itself is checked first, so a matching child is returned as is. The walk climbs
		// while parents are Views and yields null at a non-View parent or no parent.
		if (child == null) {
			child = null;
		} else if (!erasure.isInstance(child)) {
			child = firstParentOfType(child.getParent() instanceof View ? (View) child.getParent() : null, erasure);
		}

		return (T) child;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T firstChildOfType(View root, Class<T> erasure) {
		// This is a breadth-first search that includes the root, so the shallowest match wins;
		// null entries are skipped.
		final LinkedList<View> bfs = new LinkedList<>();
		bfs.addLast(root);
		while (!bfs.isEmpty()) {
			final View child = bfs.removeFirst();
			if (child == null) {
				continue;
			} else if (erasure.isInstance(child)) {
				return (T) child;
			} else if (child instanceof ViewGroup) {
				final ViewGroup group = (ViewGroup) child;
				final int viewCount = group.getChildCount();
				for (int i = 0; i < viewCount; i++) {
					final View subview = group.getChildAt(i);
					bfs.addLast(subview);
				}
			}
		}
		return null;
	}

	public static int getSubviewIndex(ViewGroup parent, View subview) {
		final int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = parent.getChildAt(i);
			// Matches by identity and returns -1 when the view is not a direct child.
			if (child == subview) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scratch rect overwritten by each alignLeftDrawableToText call.
	 */
	private static Rect bounds = new Rect();

	private static final int[] tempBuffer = new int[2];

	public static Rect getViewRectOnScreen(View v) {
		final Rect r = new Rect();
		v.getLocalVisibleRect(r);
		v.getLocationInWindow(tempBuffer);
		// Keeps the visible part's size but moves it to the view's position in its window.
		r.offsetTo(tempBuffer[0], tempBuffer[1]);
		return r;
	}

	public static void disableTree(View view) {
		if (view != null) {
			view.setEnabled(false);
			if (view instanceof ViewGroup) {
				foreachChild((ViewGroup) view, new Action<View>() {
					@Override
					public void act(View target) {
						target.setEnabled(false);
					}
				});
			}
		}
	}

	public static void alignLeftDrawableToText(Button... btns) {
		for (final Button btn : btns) {
			btn.getPaint().getTextBounds(
					btn.getText().toString(),
					0,
					btn.getText().length(),
					bounds);

			// The padding is half the free width minus getSizeInDp(16), floored at zero. For
			// example, width 300, text 100 and a 32-pixel result give 68. Before layout the width
			// is 0, so the padding becomes 0.
			final int left = Math.max(0, (btn.getWidth() - bounds.width()) / 2 - CommonUtilities.getSizeInDp(btn.getContext(), 16));
			btn.setPadding(left, btn.getPaddingTop(), btn.getPaddingRight(), btn.getPaddingBottom());
		}
	}

	public static void expandTouchArea(final View smallView, final int extraPadding) {
		if (smallView.getParent() instanceof View) {
			final View parent = (View) smallView.getParent();
			// Posting reads the hit rect only after the parent's queued work runs. The new
			// delegate replaces any earlier one, since a view holds one.
			parent.post(new Runnable() {
				public void run() {
					final Rect rect = new Rect();
					smallView.getHitRect(rect);
					rect.top -= extraPadding;
					rect.left -= extraPadding;
					rect.right += extraPadding;
					rect.bottom += extraPadding;
					parent.setTouchDelegate(new TouchDelegate(rect, smallView));
				}
			});
		}
	}

	public static void collapse(final View v, Animation.AnimationListener animationListener, long offset) {
		final int initialHeight = v.getMeasuredHeight();
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					// Height shrinks linearly from the measured height, and at the final frame the
					// view becomes GONE instead of keeping height zero.
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		if (animationListener != null) {
			a.setAnimationListener(animationListener);
		}
		// The offset delays the start. The duration is the height in dp as milliseconds, so 300
		// pixels at density 2 lasts 150 ms.
		a.setStartOffset(offset);

		// 1dp/ms
		a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}
}
