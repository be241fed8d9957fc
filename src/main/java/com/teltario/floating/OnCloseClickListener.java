/*
 * Closes a floating window from its close button. Each click writes the clicked view's root
 * toString() into the one intent given at construction, overwriting the previous click's extra,
 * and then starts the service with that intent.
 */
package com.teltario.floating;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * The listener class for receiving close button events.
 * Set it on a View through setOnClickListener.
 *
 */
public class OnCloseClickListener implements View.OnClickListener {

	private Context mContext;
	private Intent mIntent;

	/**
	 * The constructor.
	 * @param context The context of the View.
	 * @param intent The intent that starts the FloatingService to close.
	 */
	public OnCloseClickListener(Context context, Intent intent){
		mContext = context;
		mIntent = intent;
	}

	/**
	 * Starts the service with the clicked window's root view toString(),
	 * which FloatingService.onStartCommand matches to close that window.
	 */
	@Override
	public void onClick(View v) {
		mIntent.putExtra(FloatingService.BY_CLOSE_BUTTON, v.getRootView().toString());
		mContext.startService(mIntent);
	}

}
