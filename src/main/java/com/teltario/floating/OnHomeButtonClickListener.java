package com.teltario.floating;

import android.content.Context;
import android.view.View;

/**
 * The listener class for receiving home button events.
 * Set it on a View through setOnClickListener.
 *
 */
public class OnHomeButtonClickListener implements View.OnClickListener {

	private Context mContext;
	
	/**
	 * The constructor.
	 * @param context The context of the View.
	 */
	public OnHomeButtonClickListener(Context context){
		mContext = context;
	}
	 /**
	  * If the mContext is an instance of the FloatingService class,
	  * this function calls its onBackPressed().
	  */
	@Override
	public void onClick(View v) {
		// Any other context type makes the click do nothing.
		if(FloatingService.class.isInstance(mContext)){
			((FloatingService)mContext).onBackPressed();
		}		
	}

}
