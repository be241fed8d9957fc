package com.teltario.maxxaudio.audiowizard;

import android.os.Handler;
import android.os.Message;

final class VirtualSurroundHandler extends Handler {
    final VirtualSurroundActivity activity;

    VirtualSurroundHandler(VirtualSurroundActivity virtualSurroundActivity) {
        super();
        this.activity = virtualSurroundActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Message 0 refreshes the views while surround is available and closes the activity
        // otherwise. Message 1 closes it. Other message codes reach only the superclass.
        switch (msg.what) {
            case 0:
                if (activity.surroundAvailable) {
                    activity.updateViews();
                } else {
                    activity.finish();
                    break;
                }
                break;
            case 1:
                activity.finish();
                break;
        }
        super.handleMessage(msg);
    }
}
