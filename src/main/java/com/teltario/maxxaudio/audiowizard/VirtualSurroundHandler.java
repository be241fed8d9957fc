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
    public final void handleMessage(Message message) {
        // Message 0 refreshes the views while surround is available and closes the activity
        // otherwise. Other message codes reach only the superclass.
        switch (message.what) {
            case 0:
                if (activity.surroundAvailable) {
                    activity.updateViews();
                } else {
                    activity.finish();
                    break;
                }
                break;
        }
        super.handleMessage(message);
    }
}
