/*
 * A FrameLayout that reports touches to its FocusCallback before passing them on. A touch down
 * records the uptime and asks for the window to be brought to the front. A touch outside the
 * window sets the focus flag and asks for it to fall behind. The flag is only ever set to true
 * here, and only setSomeoneGetFocus clears it.
 */
package com.teltario.floating;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The root view of a floating window, holding FrameLayout children.
 */
public class MyRelativeLayout extends FrameLayout implements FloatingLayout {

	private FocusCallback mFocusCallback;
	private boolean mSomeoneGetFocus =false;
	private long mLastOnTouchDownTime =0;

	/**
	 * The callback must not be null, since every down or outside touch calls it.
	 */
	public MyRelativeLayout(Context context,FocusCallback focusCallback){
		super(context);
		mFocusCallback =focusCallback;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				mLastOnTouchDownTime =SystemClock.uptimeMillis();
				mFocusCallback.bringFront(this);
				break;
			case MotionEvent.ACTION_OUTSIDE:
				//Another window was touched: it gets the focus.
				mSomeoneGetFocus =true;
				mFocusCallback.fallBehind(this);
				break;
		}
		// Always handed on, so the children still get every event, including those that changed
		// focus.
		return super.dispatchTouchEvent(event);
	}

	public boolean getSomeoneGetFocus(){
		return mSomeoneGetFocus;
	}

	public void setSomeoneGetFocus(boolean someone_get_focus){
		mSomeoneGetFocus =someone_get_focus;
	}

	public long getLastOnTouchDownTime(){
		return mLastOnTouchDownTime;
	}
}
