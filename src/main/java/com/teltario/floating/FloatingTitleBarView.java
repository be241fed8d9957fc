/*
 * Builds a floating window's title bar and lets the user drag that window by it. When inflation
 * finishes, onFinishInflate adds back, cancel and expand image views and an app-name text view,
 * placed by RelativeLayout rules that refer to each other's IDs. Those views are styled from
 * FloatingService.getFloatingResources whenever that returns a Resources. Touches on the bar move
 * the root window through the WindowManager, clamped either to the last frame recorded by
 * getWindowVisibleDisplayFrame or to the screen size, and when a drag ends the position is passed
 * to FloatingService.writePosition. The listener setters look children up by ID, so they need
 * onFinishInflate to have run first.
 */
package com.teltario.floating;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.floating.ui.R;

/**
 * 
 * The base implementation for creating a floating title bar.  
 *
 */
public abstract class FloatingTitleBarView extends RelativeLayout {

	/**
	 * Fixed IDs given to the generated children; the listener setters find views by them, and the
	 * LEFT_OF rules chain name, expand and cancel through them.
	 */
	public static final int FLOATING_BACK_ID = 0x7f990001;
	public static final int FLOATING_NAME_ID = 0x7f990002;
	public static final int FLOATING_CANCEL_ID = 0x7f990003;
	public static final int FLOATING_EXPAND_ID = 0x7f990004;

	/**
	 * The context passed to the constructor; the back handler and the end of a drag cast it to
	 * FloatingService, and the fallback clamp reads its configuration.
	 */
	private Context mContext;
	/**
	 * Raw screen coordinates of the previous handled touch event; updateDraggedViewPosition moves
	 * the window by the difference from them.
	 */
	private float mLastTouchX;
	private float mLastTouchY;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; move events only drag while it
	 * is set.
	 */
	private boolean mStartDragFlag = false;
	/**
	 * Starts with bottom -1, which fails the range check in updateDraggedViewPosition, so the
	 * screen-size fallback clamps until getWindowVisibleDisplayFrame stores a frame.
	 */
	private Rect mWindowVisibleDisplayFrame = new Rect(-1, -1, -1, -1);
	/**
	 * Taken from the application context in every constructor and used to measure the display and
	 * to update the root window's layout.
	 */
	private WindowManager mWindowManager;

	/**
	 * Subclass should override this function to retrieve app name's res ID.
	 * @return Resource ID of app name to display on title bar.
	 */
	public abstract int getAppNameResID();


    public FloatingTitleBarView(Context context) {
        super(context);
        mContext = context;
        mWindowManager = (WindowManager)(context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
    }
    
    public FloatingTitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mWindowManager = (WindowManager)(context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
    }
    
    public FloatingTitleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mWindowManager = (WindowManager)(context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
    }
    
    /**
     * Sets the cancel button click listener.
     * @param onCloseClickListener Specifies the given OnClickListener
     */
    public void setFloatingCancelListener(OnClickListener onCloseClickListener) {
    	// Throws NullPointerException if no child has this ID, as happens before onFinishInflate
    	// adds it; a successful call replaces the OnCloseClickListener set there.
    	findViewById(FloatingTitleBarView.FLOATING_CANCEL_ID).setOnClickListener(onCloseClickListener);    	
    }
    
    /**
     * Sets the expand button click listener.
     * @param onExpandClickListener Specifies the given OnClickListener
     */
    public void setFloatingExpandListener(OnClickListener onExpandClickListener) {
    	// onFinishInflate attaches no listener to the expand view, so expand clicks do nothing
    	// until this is called.
    	findViewById(FloatingTitleBarView.FLOATING_EXPAND_ID).setOnClickListener(onExpandClickListener);
    }
    
    /**
     * Sets the back button click listener.
     * @param onBackClickListener Specifies the given OnClickListener.
     */
    public void setFloatingBackListener(OnClickListener onBackClickListener) {
    	// Replaces the default handler, which calls FloatingService.onBackPressed only while the
    	// back view is visible.
    	findViewById(FloatingTitleBarView.FLOATING_BACK_ID).setOnClickListener(onBackClickListener);
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
        
        // Children are built with the application context, while mContext is kept for the
        // FloatingService casts in the handlers.
        Context context = mContext.getApplicationContext();
        
		ImageView floating_back = new ImageView(context);
		ImageView floating_cancel = new ImageView(context);
		ImageView floating_expand = new ImageView(context);
		
		// May be null; both branches then fall back to sizes computed from the display density and
		// set no drawables at all.
		Resources res = FloatingService.getFloatingResources(getResources());
		
		// In this branch the sizes are fixed multiples of density whether or not res exists, and
		// res only supplies backgrounds. For example, at density 2.0 the back view is 108 px wide
		// and the name starts 44 px from the left.
		if(FloatingService.sIsOldR){
			float density = getResources().getDisplayMetrics().density;
			//Layout for back button view
			RelativeLayout.LayoutParams floating_back_layoutparams = new RelativeLayout.LayoutParams((int)(54*density), LayoutParams.MATCH_PARENT);
			floating_back_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			floating_back.setLayoutParams(floating_back_layoutparams);
			// Starts invisible, so its click handler ignores taps until its visibility is set to
			// VISIBLE.
			floating_back.setVisibility(View.INVISIBLE);
			floating_back.setId(FloatingTitleBarView.FLOATING_BACK_ID);
			floating_back.setOnClickListener(new OnClickListener()
	        {
				@Override
				public void onClick(View v) {
					//Only react while the back button is visible
					if(FloatingService.class.isInstance(mContext) && v.getVisibility() == View.VISIBLE){
						((FloatingService)mContext).onBackPressed();
					}				
				}
	        });
			addView(floating_back);
			

			//Layout for cancel button view
			RelativeLayout.LayoutParams floating_cancel_layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			floating_cancel_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			floating_cancel_layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
			floating_cancel.setLayoutParams(floating_cancel_layoutparams);
			floating_cancel.setId(FloatingTitleBarView.FLOATING_CANCEL_ID);
			// Clicking cancel hands OnCloseClickListener an Intent, built on the application
			// context, that names the hosting context's class.
			floating_cancel.setOnClickListener(new OnCloseClickListener(context, new Intent(context, mContext.getClass())));
			addView(floating_cancel);


			//Layout for expand button view
			RelativeLayout.LayoutParams floating_expand_layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			floating_expand_layoutparams.addRule(RelativeLayout.LEFT_OF, FloatingTitleBarView.FLOATING_CANCEL_ID);
			floating_expand_layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
			floating_expand.setLayoutParams(floating_expand_layoutparams);
			floating_expand.setId(FloatingTitleBarView.FLOATING_EXPAND_ID);
			addView(floating_expand);

			//Layout for app name view
			TextView window_name = new TextView(context);
			RelativeLayout.LayoutParams window_name_layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			window_name_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The name is bounded on the right by expand, which sits left of cancel, so a long
			// single-line name is cut with an ellipsis instead of running under the buttons.
			window_name_layoutparams.addRule(RelativeLayout.LEFT_OF, FloatingTitleBarView.FLOATING_EXPAND_ID);
			window_name_layoutparams.setMargins((int)(22*density), 0, 0, 0);
			window_name.setLayoutParams(window_name_layoutparams);
			// The subclass's string ID is resolved against the application context.
			window_name.setText(context.getString(getAppNameResID()));
			window_name.setTextColor(Color.WHITE);
			window_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			window_name.setSingleLine();
			window_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	        window_name.setId(FloatingTitleBarView.FLOATING_NAME_ID);
	        window_name.setPadding(0, 0, 0, (int)(2*density));
	        window_name.setEllipsize(TextUtils.TruncateAt.END);
			addView(window_name);

			if(res != null){
				setBackgroundDrawable(res.getDrawable(R.drawable.title_bar_xhdpi));
				floating_back.setBackgroundDrawable(res.getDrawable(R.drawable.floating_button_back_selector_xhdpi));
				floating_cancel.setBackgroundDrawable(res.getDrawable(R.drawable.cancel_ic_xhdpi));
				floating_expand.setBackgroundDrawable(res.getDrawable(R.drawable.expand_ic));
			}
		}else{
			RelativeLayout.LayoutParams floating_back_layoutparams;
			TextView window_name = new TextView(context);
			RelativeLayout.LayoutParams window_name_layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			
			// Without res, the text size is set in pixels as 22 times density, truncated, so at
			// density 1.5 it is 33 px; the colour is white.
			if(res == null){
				float density = getResources().getDisplayMetrics().density;
				floating_back_layoutparams = new RelativeLayout.LayoutParams((int)(54*density), LayoutParams.MATCH_PARENT);
				window_name_layoutparams.setMargins((int)(22*density), 0, 0, 0);
				window_name.setPadding(0, 0, 0, (int)(2*density));
				window_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(22*density));
				window_name.setTextColor(Color.WHITE);
			}else{
				// With res, the back width, name margin, padding, text size and colour all come
				// from res dimensions and colours.
				floating_back_layoutparams = new RelativeLayout.LayoutParams(
						res.getDimensionPixelSize(R.dimen.backbutton_width),
						LayoutParams.MATCH_PARENT);
				window_name_layoutparams.setMargins(
						res.getDimensionPixelSize(R.dimen.titlebar_appname_leftmargin),
						0, 0, 0);
				window_name.setPadding(0, 0, 0,
						res.getDimensionPixelSize(R.dimen.titlebar_appname_bottompadding));
				window_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.titlebar_textsize));
				window_name.setTextColor(res.getColor(R.color.titlebar_appname));
			
				// DENSITY_HIGH is 240 dpi, so a 320 dpi display picks the xhdpi drawables, while
				// 240 or lower picks the plain ones.
				if (res.getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) { // xhdpi
					setBackgroundDrawable(res.getDrawable(R.drawable.title_bar_xhdpi));
					floating_back.setBackgroundDrawable(res.getDrawable(R.drawable.floating_button_back_selector_xhdpi));
					floating_cancel.setBackgroundDrawable(res.getDrawable(R.drawable.floating_button_cancel_selector_xhdpi));
					floating_expand.setBackgroundDrawable(res.getDrawable(R.drawable.floating_button_expand_selector_xhdpi));
				} else { //hdpi, mdpi
					setBackgroundDrawable(res.getDrawable(R.drawable.title_bar));
					floating_back.setBackgroundDrawable(res.getDrawable(R.drawable.floating_button_back_selector));
					floating_cancel.setBackgroundDrawable(res.getDrawable(R.drawable.floating_button_cancel_selector));
					floating_expand.setBackgroundDrawable(res.getDrawable(R.drawable.floating_button_expand_selector));
				}
			}
			//Layout for back button view
			floating_back_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			floating_back.setLayoutParams(floating_back_layoutparams);
			floating_back.setVisibility(View.INVISIBLE);
			floating_back.setId(FloatingTitleBarView.FLOATING_BACK_ID);
			floating_back.setOnClickListener(new OnClickListener()
	        {
				@Override
				public void onClick(View v) {
					//Only react while the back button is visible
					if(FloatingService.class.isInstance(mContext) && v.getVisibility() == View.VISIBLE){
						((FloatingService)mContext).onBackPressed();
					}				
				}
	        });
			addView(floating_back);
			

			//Layout for cancel button view
			RelativeLayout.LayoutParams floating_cancel_layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			floating_cancel_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			floating_cancel_layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
			floating_cancel.setLayoutParams(floating_cancel_layoutparams);
			floating_cancel.setId(FloatingTitleBarView.FLOATING_CANCEL_ID);
			floating_cancel.setOnClickListener(new OnCloseClickListener(context, new Intent(context, mContext.getClass())));
			addView(floating_cancel);


			//Layout for expand button view
			RelativeLayout.LayoutParams floating_expand_layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			floating_expand_layoutparams.addRule(RelativeLayout.LEFT_OF, FloatingTitleBarView.FLOATING_CANCEL_ID);
			floating_expand_layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
			floating_expand.setLayoutParams(floating_expand_layoutparams);
			floating_expand.setId(FloatingTitleBarView.FLOATING_EXPAND_ID);
			addView(floating_expand);

			//Layout for app name view
			window_name_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// These rules are added only now because the params object was created before the res
			// branch set its margins.
			window_name_layoutparams.addRule(RelativeLayout.LEFT_OF, FloatingTitleBarView.FLOATING_EXPAND_ID);
			window_name.setLayoutParams(window_name_layoutparams);
			window_name.setText(context.getString(getAppNameResID()));
			window_name.setSingleLine();
			window_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	        window_name.setId(FloatingTitleBarView.FLOATING_NAME_ID);
	        window_name.setEllipsize(TextUtils.TruncateAt.END);
			addView(window_name);
		}
    }
    
    @Override
    public void getWindowVisibleDisplayFrame(Rect outRect) {
    	// After the frame is filled, the caller's Rect reference is stored rather than a copy, so
    	// later changes the caller makes to that Rect also change the drag bounds.
    	super.getWindowVisibleDisplayFrame(outRect);
    	
    	// Uses the same monitor as the synchronized updateDraggedViewPosition, so a new frame is
    	// not stored while a clamp is running.
    	synchronized (this) {
    		mWindowVisibleDisplayFrame = outRect;
		}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	super.onTouchEvent(event);
    	
    	// These are the params the root window was added with. If either width or height is
    	// MATCH_PARENT, as when maximized, the bar neither drags nor updates the last touch point.
    	ViewGroup.LayoutParams layoutParams = getRootView().getLayoutParams();
    	
    	//only drag if not maximized.
    	if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT &&
    			layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	mStartDragFlag = true;
                break;
            case MotionEvent.ACTION_MOVE: 
            	if (mStartDragFlag) {
                	updateDraggedViewPosition(event.getRawX(), event.getRawY());
                }
                break;
            // On release the window moves to the final point, and its x and y are passed to
            // FloatingService.writePosition. This needs the root params to be
            // WindowManager.LayoutParams and mContext to be a FloatingService; otherwise the casts
            // throw.
            case MotionEvent.ACTION_UP:
            	if (mStartDragFlag) {
                	updateDraggedViewPosition(event.getRawX(), event.getRawY());
            		WindowManager.LayoutParams wlayoutParams = (WindowManager.LayoutParams) layoutParams;
                	((FloatingService)mContext).writePosition(wlayoutParams.x, wlayoutParams.y);
            	}
            	//fall-thru
            case MotionEvent.ACTION_CANCEL:
            	// Reached on cancel and by fall-through from up. It writes the position if a drag
            	// was active, then clears the flag so the next drag needs a new ACTION_DOWN.
            	if (mStartDragFlag) {
            		WindowManager.LayoutParams wlayoutParams = (WindowManager.LayoutParams) layoutParams;
                	((FloatingService)mContext).writePosition(wlayoutParams.x, wlayoutParams.y);
            	}
            	mStartDragFlag = false;
            	break;
            default:
                break;
            }
            
            // Recorded after the switch, so on ACTION_DOWN this sets the origin for the first
            // move's delta, and each later move measures from the event before it.
            mLastTouchX = event.getRawX();
            mLastTouchY = event.getRawY();
    	}
 
        // Always consumes the event, even when maximized, so the bar keeps receiving the rest of
        // the gesture.
        return true;
    }

    private synchronized void updateDraggedViewPosition(float rawX, float rawY) {
    	// Deltas are truncated to whole pixels, so each move drops its fraction; a 10.7 px move
    	// becomes 10.
    	int deltaX = (int)(rawX - mLastTouchX);
        int deltaY = (int)(rawY - mLastTouchY);   
        
        View root = getRootView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) root.getLayoutParams();
        
        layoutParams.x += deltaX;
        layoutParams.y += deltaY;
        // x is kept between minus half the bar width and the frame width minus half the bar width.
        // For example, with a 1080 px frame and a 600 px bar, x stays within -300 to 780, so a
        // request of 900 becomes 780.
        int half_width = getWidth()/2;
        
        //keep the window within the visible frame, or the screen if the frame is unusable
        if(mWindowVisibleDisplayFrame.bottom <= mWindowManager.getDefaultDisplay().getHeight() && mWindowVisibleDisplayFrame.bottom >= 0){
            layoutParams.x = Math.max(-half_width, Math.min(mWindowVisibleDisplayFrame.width() - half_width , layoutParams.x));
            // y stays between 0 and the frame height minus the bar height, so with a 1920 px frame
            // and a 120 px bar, y is at most 1800.
            layoutParams.y = Math.max(0, Math.min(mWindowVisibleDisplayFrame.height() - getHeight(), layoutParams.y));
        }else{
        	// Used when the stored frame's bottom is below 0 or beyond the display height,
        	// including before any frame is stored; the bounds then come from the configuration's
        	// dp size.
        	DisplayMetrics metrics = new DisplayMetrics();
        	mWindowManager.getDefaultDisplay().getMetrics(metrics);
            Configuration config = mContext.getResources().getConfiguration();
            // Converts dp to pixels. For example, 640 dp at density 2.0 gives
            // 1280 px.
            float pxHeight = config.screenHeightDp * metrics.density;
            // For example, a width of 360 dp at density 3.0 gives 1080 px, and the same half-width
            // clamp applies to it.
            float pxWidth = config.screenWidthDp * metrics.density;
            layoutParams.x = (int) Math.max(-half_width, Math.min(pxWidth - half_width, layoutParams.x));
            layoutParams.y = (int) Math.max(0, Math.min(pxHeight - getHeight(), layoutParams.y));
        }
        
        // The params object was changed in place, so onTouchEvent's later cast on release reads
        // these new x and y values.
        mWindowManager.updateViewLayout(root, layoutParams);
    }
    
}
