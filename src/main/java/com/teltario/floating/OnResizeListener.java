package com.teltario.floating;

import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.teltario.floating.ui.R;

/**
 * The listener class for receiving resize touch events.
 * Set it on a View through setOnTouchListener.
 */
public class OnResizeListener implements View.OnTouchListener {

	/** The current window height. */
	public int mHeight = -100;
	
	/** The current window width. */
	public int mWidth= -100;	
	
	/**
	 * Toggled on each MOVE so that only every second MOVE resizes the window, halving
	 * updateViewLayout calls. Other actions are always handled.
	 */
	private boolean mOddFlag = false;
	private int mMinHeight;
	private int mMinWidth;
	private WindowManager mWindowManager;

	
	/**
	 * The constructor.
	 * @param context The context of the View.
	 * @param minHeight The min height.
	 * @param minWidth The min width.
	 */
	public OnResizeListener(Context context, int minHeight, int minWidth) {
		mMinHeight = minHeight;
		mMinWidth = minWidth;
		if (context instanceof FloatingService) {
			mHeight = ((FloatingService)context).getInitialWindowHeight();
			mWidth = ((FloatingService)context).getInitialWindowWidth();
		}
		// A value of -100 or lower means unset and triggers the defaults. At density 2.0 the
		// fallback size is 740 x 952 px.
		if(mHeight <= -100 || mWidth <= -100){
			Resources res = FloatingService.getFloatingResources(context.getResources());
			if(res != null){
				mWidth =  res.getDimensionPixelOffset(R.dimen.floating_window_width);
				mHeight =  res.getDimensionPixelOffset(R.dimen.floating_window_height);
			}else{
				mWidth =  (int)(370*context.getResources().getDisplayMetrics().density);
				mHeight =  (int)(476*context.getResources().getDisplayMetrics().density);
			}
		}
		 mWindowManager = (WindowManager)(context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
	}
	
	
	/**
	 * The constructor.
	 * @param context The context of the View.
	 * @param currentHeight The current height.
	 * @param currentWidth The current width.
	 * @param minHeight The min height.
	 * @param minWidth The min width.
	 */
	public OnResizeListener(Context context, int currentHeight, int currentWidth, int minHeight, int minWidth) {
		mHeight = currentHeight;
		mMinHeight = minHeight;
		mWidth = currentWidth;
		mMinWidth = minWidth;
		mWindowManager = (WindowManager)(context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
	}
	
	/**
	 * The function of onTouch.
	 * Implements OnTouchListener.
	 * Resizes the window to follow the touch point, handling only every other move event.
	 */
	@Override
	public boolean onTouch(View v, android.view.MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (!mOddFlag) {
				mOddFlag = true;
				return true;
			} else {
				mOddFlag = false;
			}
		}
		
		Class<WindowManager.LayoutParams> asClass = WindowManager.LayoutParams.class;
		View root = v.getRootView();
		ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        
        if (asClass.isInstance(layoutParams)) {
            
        	android.view.WindowManager.LayoutParams wlayoutParams = ((android.view.WindowManager.LayoutParams)layoutParams); 
            Display display = mWindowManager.getDefaultDisplay();
            
        	// Height runs from the window top to the finger, capped at the display bottom. The
        	// minimum is applied last, so it wins if it exceeds the cap. With y = 100, rawY = 700
        	// and display height 1920, the height is 600.
        	wlayoutParams.height = (int)Math.max(mMinHeight, Math.min( display.getHeight() - wlayoutParams.y, event.getRawY() - wlayoutParams.y));
        	// Width is capped both by the space right of x and by the full display width, and then
        	// raised to at least mMinWidth.
        	wlayoutParams.width = (int)Math.max(mMinWidth, Math.min( display.getWidth() , Math.min( display.getWidth() - wlayoutParams.x, event.getRawX() - wlayoutParams.x)));
        	mHeight = wlayoutParams.height;
        	mWidth = wlayoutParams.width;
            mWindowManager.updateViewLayout(root, wlayoutParams);

        }
		return true;
	}

}
