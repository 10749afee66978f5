/*
 * Callback contract for reacting when a drawer starts being dragged.
 */
package com.elnovik.listeners;

public interface DrawerStateChangeListener {
	void onDragStart();

}
