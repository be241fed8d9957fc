/*
 * AlertDialog whose OK button label carries a countdown. show starts a Timer that runs
 * CountdownDismissTask every second after a one-second delay, and the cancel and dismiss listeners
 * stop it. type lets BaseActivity see whether a dialog already showing is the kind it wants.
 */
package com.teltario.maxxaudio.audiowizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.Timer;

public final class CountdownDialog extends AlertDialog {
    /**
     * Shared with CancelListener, which cancels it and sets it to null.
     */
    CountdownDismissTask countdownTask = null;
    Handler handler = null;
    private boolean hasCountdown = false;
    Activity mActivity = null;
    Timer timer = null;
    private int type = 2;
    private OnCancelListener cancelListener = new CancelListener(this);
    private OnDismissListener dismissListener = new DismissListener(this);

    /**
     * Chains to the other constructor, which forces hasCountdown true and labels the button "OK
     * (5)". The flag is then set to the requested value and the button relabelled; for example,
     * hasCountdown false ends with a plain "OK". handler stays null on this path.
     */
    protected CountdownDialog(Activity activity, boolean hasCountdown, int type, OnClickListener listener) {
        this(activity, null, type, listener);
        this.mActivity = activity;
        this.hasCountdown = hasCountdown;
        setButton(DialogInterface.BUTTON_POSITIVE, getOkButtonText(), listener);
    }

    protected CountdownDialog(Context context, Handler handler, int type, OnClickListener listener) {
        super(context);
        this.type = type;
        this.handler = handler;
        this.hasCountdown = true;
        setOnCancelListener(this.cancelListener);
        setOnDismissListener(this.dismissListener);
        setButton(DialogInterface.BUTTON_POSITIVE, getOkButtonText(), listener);
    }

    private String getOkButtonText() {
        String text = getContext().getResources().getString(android.R.string.ok);
        // " (5)" is the starting count shown on the button.
        return this.hasCountdown ? text + " (5)" : text;
    }

    public final int getType() {
        return this.type;
    }

    public final void show() {
        super.show();
        if (this.hasCountdown) {
            this.timer = new Timer();
            this.countdownTask = new CountdownDismissTask(this);
            // First run after 1000 ms, then every 1000 ms until cancelled.
            this.timer.schedule(this.countdownTask, 1000, 1000);
        }
    }
}
