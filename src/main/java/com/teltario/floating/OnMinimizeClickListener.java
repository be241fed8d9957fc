package com.teltario.floating;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * The listener class for receiving minimize click events.
 * Set it on a View through setOnClickListener.
 *
 */
public class OnMinimizeClickListener implements View.OnClickListener {

	private Context mContext;
	
	/**
	 * The constructor.
	 * @param context The context of the View.
	 */
	public OnMinimizeClickListener(Context context){
		mContext = context;
	}
	
	/**
	 * The function of onClick.
	 * Implements OnClickListener.
	 * If the root view's layout parameters are a
	 * WindowManager.LayoutParams, this method will call the FloatingService
	 * method removeViewImmediateFromWindowManager
	 *
	 * @param v the clicked view
	 */
	@Override
	public void onClick(View v) {
		Class<WindowManager.LayoutParams> asClass = WindowManager.LayoutParams.class;
		View root = v.getRootView();
		ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
		// Acts only on views whose root is a window. mContext must be a FloatingService, or the
		// cast throws ClassCastException.
		if (asClass.isInstance(layoutParams)) {				
			((FloatingService)mContext).removeViewImmediateFromWindowManager(root);
		}

	}

}
