/*
 * The contract of a floating window's root view: a FocusCallback it notifies when focus moves, a
 * focus flag that others read and reset, and the uptime of its last touch down.
 */
package com.teltario.floating;

import android.view.ViewGroup;

/**
 * The root view of a floating window.
 */
public interface FloatingLayout {

	/**
	 * Called by the root view when it is touched inside or outside.
	 */
	public interface FocusCallback {
		public void bringFront(ViewGroup parent);
		public void fallBehind(ViewGroup parent);
	}

	public boolean getSomeoneGetFocus();

	public void setSomeoneGetFocus(boolean someone_get_focus);

	public long getLastOnTouchDownTime();
}
