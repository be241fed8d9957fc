// Stands in for the feedback SDK (com.uservoice.uservoicesdk), which no registry serves: no
// network, a launch is only counted and logged.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.util.Log;

/**
 * Entry point of the feedback SDK.
 */
public final class n {
    /**
     * Colours for the feedback screens, handed in by the app before a launch.
     */
    public static b_2 theme;
    /**
     * Launches so far, and the context of the last one.
     */
    public static int launchCount = 0;
    public static Context lastContext;

    /**
     * launches the feedback screens: here it records the launch and logs it with the theme's colours
     */
    public static void c(Context context) {
        launchCount++;
        lastContext = context;
        Log.d("UserVoice", "launch #" + launchCount + " colours " + theme.bd() + " " + theme.be()
                + " " + theme.getPrimaryColor());
    }
}
