package com.teltario.floating;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * The listener class for receiving maximize click events.
 * Set it on a View through setOnClickListener.
 *
 * Note that if no OnMaximizeClickCallback is given, this functionality is only to change the main view's layout parameter.
 *
 */
public class OnMaximizeClickListener implements View.OnClickListener {

	/**
	 * The OnMaximizeClickCallback interface.
	 */
	public interface OnMaximizeClickCallback {
		public void OnMaximizeClickCallback();
	}

	private Context mContext;
	/**
	 * Size and position restored when leaving the maximized state. If the window is already
	 * MATCH_PARENT on the first click, it returns to WRAP_CONTENT at (0, 0).
	 */
	private int mPrevHeight = WindowManager.LayoutParams.WRAP_CONTENT;
	private int mPrevWidth =  WindowManager.LayoutParams.WRAP_CONTENT;
	private int mPrevX = 0;
	private int mPrevY = 0;
	private OnMaximizeClickCallback mOnMaximizeClickCallback;

	/**
	 * The constructor.
	 * @param context The context of the View.
	 * @param onMaximizeClickCallback The OnMaximizeClickCallback for use.
	 */
	public OnMaximizeClickListener(Context context, OnMaximizeClickCallback onMaximizeClickCallback){
		mContext = context;
		mOnMaximizeClickCallback = onMaximizeClickCallback;
	}

	/**
	 * If the OnMaximizeClickCallback is not null, it will call OnMaximizeClickCallback().
	 * This functions is responsible for changing the main view's layout parameter.
	 */
	@Override
	public void onClick(View v) {
		// The callback runs before the layout change, and it runs even when the root is not a
		// window view.
		if(mOnMaximizeClickCallback != null){
			mOnMaximizeClickCallback.OnMaximizeClickCallback();
		}
		
		Class<WindowManager.LayoutParams> asClass = WindowManager.LayoutParams.class;
		View root = v.getRootView();
		ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        
        if (asClass.isInstance(layoutParams)) {
        
        	android.view.WindowManager.LayoutParams wlayoutParams = ((android.view.WindowManager.LayoutParams)layoutParams); 
        	
        	// Counts as maximized only when both dimensions are MATCH_PARENT. Otherwise the
        	// current size and position are saved, and the window fills the screen from (0, 0).
        	if (wlayoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT &&
        			wlayoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
        		wlayoutParams.height = mPrevHeight;
        		wlayoutParams.width = mPrevWidth;
        		wlayoutParams.x = mPrevX;
        		wlayoutParams.y = mPrevY;
        	} else {
        		mPrevHeight = wlayoutParams.height;
        		mPrevWidth = wlayoutParams.width;
        		wlayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        		wlayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        		mPrevX = wlayoutParams.x;
        		mPrevY = wlayoutParams.y;
        		wlayoutParams.x = 0;
        		wlayoutParams.y = 0;
        	}
        	
        			
        	WindowManager wm = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE));
            wm.updateViewLayout(root, wlayoutParams);

        }		
	}

}
