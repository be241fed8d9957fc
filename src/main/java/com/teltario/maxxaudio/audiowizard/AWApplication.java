/*
 * Holds one application-wide tuning CountdownDialog slot, null until assigned.
 */
package com.teltario.maxxaudio.audiowizard;

import android.app.Application;

public class AWApplication extends Application {
	public CountdownDialog tuningDialog = null;
}
