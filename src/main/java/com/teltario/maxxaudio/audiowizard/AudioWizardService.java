/*
 * Runs a floating window with six audio effect mode buttons and keeps it in step with a separate
 * MaxxAudio service over AIDL. On creation it binds to that service and keeps polling until the
 * binder arrives. Once connected, it registers a callback, reads headset support, headset state
 * and the current mode, and selects the matching button. Touching a button sends that mode to the
 * service and moves the highlight only if the service accepts it. Remote callbacks and the polling
 * both pass through one Handler, so view updates, the alert dialog and stopping the service happen
 * on the main thread.
 */
package com.teltario.maxxaudio.audiowizard;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.teltario.floating.FloatingService;
import com.teltario.maxxaudio.aidl.ICallback;
import com.teltario.maxxaudio.aidl.IMaxxAudioService;

import java.util.List;

public class AudioWizardService extends FloatingService {
    private final String   TAG                                   = "FloatingAudioWizardView";
    private View          mFloatingView;
    private MyImageButton mPowersaving, mMusic, mMovie, mGaming, mSpeech, mRecording;
    private Button        mClose;
    /**
     * Resource IDs in mode order: index i is the button for mode i as passed to
     * setModeToMaxxAudio. This lets setAudioButtonState and resetModeButtonColor find a button by
     * its mode number.
     */
    private int[]         buttonList                             = new int[] { R.id.powersaving, R.id.music, R.id.movie,
            R.id.gaming, R.id.speech, R.id.recording             };
    private static final int MESSAGE_REMOVE_VIEW                 = 0;
    private static final int MESSAGE_SHOW_ALERT                  = 1;
    private static final int MESSAGE_UPDATE_EFFECT               = 2;
    private static final int UPDATE_DELAY                        = 500;
    private static final int UPDATE_DELAY_LONG                   = 4000;
    private Context            mContext;
    private AlertDialog        mAlertDialog;
    private boolean            mCanSupportWireHeadset            = false;
    private boolean            mIsHeadsetOn                      = false;
    /**
     * Last effect mode read from the service. It starts at 1, the music button, until a read
     * succeeds.
     */
    private int                mCurrentMode                      = 1;

    /**
     * Created while the service is being constructed on the main thread, so every message below is
     * handled there. Binder callbacks post here instead of touching views or dialogs directly.
     */
    private Handler            mHandler                          = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REMOVE_VIEW:
                    removeAudioWizardView();
                    break;
                case MESSAGE_SHOW_ALERT:
                    showAlertDialog();
                    break;
                case MESSAGE_UPDATE_EFFECT:
                    tryUpdateMaxxAudioState();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        };
    };

    @Override
    public void onConfigurationChangedAfter(Configuration newConfig) {
        // After a locale change, initViewComponent sets the six labels again from string
        // resources, so they appear in the new language.
        if (mIsLocaleChanged) {
            initViewComponent();
        }
    }

    @Override
    public void onConfigurationChangedBefore(Configuration newConfig) {
    }

    @Override
    public int getNotificationID() {
        return 78786;
    }

    @Override
    public int getBorderResourceID() {
        return R.drawable.floating_widget_shadow;
    }

    private IMaxxAudioService mIMaxxAudioService         = null;

    
    /**
     * Callback handed to the remote service. Its methods run on binder threads, so they only queue
     * Handler messages.
     */
    private ICallback.Stub  mCallbacks  = new ICallback.Stub() {

        @Override
        public boolean closeAudioWizardView(String name) throws RemoteException {
            Util.LOGP(TAG, AudioWizardViewService.class.getName() + " name " + name);
            if (mIMaxxAudioService.isHeadsetOn()) {
                Message msg = mHandler.obtainMessage(MESSAGE_REMOVE_VIEW);
                mHandler.sendMessage(msg);

                msg = mHandler.obtainMessage(MESSAGE_SHOW_ALERT);
                mHandler.sendMessage(msg);
            }
            if (name != null && (!AudioWizardService.class.getName().equals(name) || name.equals("both"))) {
                Util.LOGP(TAG, "Should close FloatingAudioWizardView");
                Message msg = mHandler.obtainMessage(MESSAGE_REMOVE_VIEW);
                mHandler.sendMessage(msg);
            }
            return false;
        }

        @Override
        public void updateAudioWizardView() throws RemoteException {
            Message msg = mHandler.obtainMessage(MESSAGE_UPDATE_EFFECT);
            Bundle bundle = new Bundle();
            bundle.putInt("update_times", 0);
            mHandler.sendMessageDelayed(msg, UPDATE_DELAY);
        }

    };


    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the MaxxAudio service is established
        public void onServiceConnected(ComponentName name, IBinder service) {
            Util.LOGP(TAG, "mIMaxxAudioService is conneted");
            mIMaxxAudioService = IMaxxAudioService.Stub.asInterface(service);

            try {
                mIMaxxAudioService.registerCallback(mCallbacks, AudioWizardService.class.getName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Util.LOGP(TAG, "mIMaxxAudioService is disconneted");
            // With the binder cleared, tryUpdateMaxxAudioState goes back to retrying and
            // setModeToMaxxAudio skips the remote call.
            mIMaxxAudioService = null;
        }
    };

    @Override
    public void onCreate() {
        // Binding and unbinding both go through this application context, so the same context is
        // used for each.
        mContext = getApplicationContext();
        int h = getResources().getDimensionPixelSize(R.dimen.f_window_height);
        int w = getResources().getDimensionPixelSize(R.dimen.f_window_width);
        setInitialWindowWidth(w);
        setInitialWindowHeight(h);

        Intent intent = new Intent();
        intent.setClassName("com.teltario.maxxaudio", "com.teltario.maxxaudio.MaxxAudioService");
        // bindService only starts the connection; the binder arrives later through mConnection.
        Util.LOGP(TAG, "Bind MaxxAudioService :" + mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE));
        
        // The connection callback cannot run before onCreate returns on this same thread. So
        // mIMaxxAudioService is still null here, this call takes the retry path, and it never
        // reaches the buttons.
        tryUpdateMaxxAudioState();
        super.onCreate();
        
        getCurrentWindowManagerLayoutParams().setTitle("MiniAudioWizard");
        // Looks the buttons up in mFloatingView, which prepareLayout fills.
        initViewComponent();
        setInputAdjustResize(false);
        setResizeButtonVisibility(View.GONE);

    }

    @Override
    public View prepareLayout() {
        Util.LOGP(AudioWizardService.class.getName(), "Load layout ");
        // Inflated with no parent, so the call returns the layout's own root view, which is kept
        // for later button lookups.
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.floating_audio_wizard, null);
        return mFloatingView;
    }

    /**
     * When run again on the same mFloatingView, it finds the same buttons and reattaches the same
     * listener, so in effect only the label text changes.
     */
    public void initViewComponent() {
        Util.LOGP(TAG, "Initiate view component");
        mPowersaving = (MyImageButton) mFloatingView.findViewById(R.id.powersaving);
        mMusic = (MyImageButton) mFloatingView.findViewById(R.id.music);
        mMovie = (MyImageButton) mFloatingView.findViewById(R.id.movie);
        mGaming = (MyImageButton) mFloatingView.findViewById(R.id.gaming);
        mSpeech = (MyImageButton) mFloatingView.findViewById(R.id.speech);
        mRecording = (MyImageButton) mFloatingView.findViewById(R.id.recording);
        mPowersaving.setOnTouchListener(ModeButtonTouchListener);
        mMusic.setOnTouchListener(ModeButtonTouchListener);
        mMovie.setOnTouchListener(ModeButtonTouchListener);
        mGaming.setOnTouchListener(ModeButtonTouchListener);
        mSpeech.setOnTouchListener(ModeButtonTouchListener);
        mRecording.setOnTouchListener(ModeButtonTouchListener);

        mPowersaving.setText(R.string.audio_powersaving);
        mMusic.setText(R.string.audio_music);
        mMovie.setText(R.string.audio_movie);
        mGaming.setText(R.string.audio_gaming);
        mSpeech.setText(R.string.audio_speech);
        mRecording.setText(R.string.audio_recording);
    }
    
    private void removeAudioWizardView() {
        this.stopSelf();
    }

    /**
     * Returns false, so the event is not consumed and the view's own touch handling still runs.
     */
    private View.OnTouchListener ModeButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            
            if (action == MotionEvent.ACTION_DOWN && v != mClose) {
                ((MyImageButton) v).setTextColor(Color.parseColor("#323232"));
            }
            // On release the touched button applies its mode and takes the highlight color once it
            // is the selected mode. On press its text returns to the normal color.
            if (action == MotionEvent.ACTION_UP) {
                // Mode numbers 0 to 5 follow the order of buttonList.
                if (v == mPowersaving) {
                    setModeToMaxxAudio(0);
                } else if (v == mMusic) {
                    setModeToMaxxAudio(1);
                } else if (v == mMovie) {
                    setModeToMaxxAudio(2);
                } else if (v == mGaming) {
                    setModeToMaxxAudio(3);
                } else if (v == mSpeech) {
                    setModeToMaxxAudio(4);
                } else if (v == mRecording) {
                    setModeToMaxxAudio(5);
                } else if (v == mClose) {
                    mHandler.sendEmptyMessage(MESSAGE_REMOVE_VIEW);
                }
                
                // If the mode change fails or the service is unbound, the old selection stays. In
                // that case only a button that was already the selected mode gets the highlight
                // back.
                if (v != mClose && v.isSelected()) {
                    ((MyImageButton) v).setTextColor(Color.parseColor("#00a4ad"));
                }
            }
            return false;
        }
    };

    private void tryUpdateMaxxAudioState() {
        // While unbound, this retries every 500 ms with no limit. It also starts MaxxAudioService
        // when no process named com.teltario.maxxaudio is running.
        if (mIMaxxAudioService == null) {
            // Not bound yet: make sure the MaxxAudio service runs and retry later
            boolean isAlive = false;
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Scans every running process for the package name; a single match is enough to skip
            // starting the service.
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            for (int i = 0; i < processes.size(); i++) {
                if ("com.teltario.maxxaudio".equals(processes.get(i).processName)) {
                    isAlive = true;
                }
            }
            if (!isAlive) {
                Intent serviceIntent = new Intent();
                serviceIntent.setClassName("com.teltario.maxxaudio", "com.teltario.maxxaudio.MaxxAudioService");
                // This only starts the remote service. Binding was already requested in onCreate
                // with BIND_AUTO_CREATE, and its result arrives through mConnection.
                this.startService(serviceIntent);
            }
            Message msg = mHandler.obtainMessage(MESSAGE_UPDATE_EFFECT);
            mHandler.sendMessageDelayed(msg, UPDATE_DELAY);
            return;
        } else {
            Util.LOGP(TAG, "Try to update MaxxAudio state.");
            // If one remote call throws, the fields after it keep their earlier values, and the
            // checks below still act on them.
            try {
                mCanSupportWireHeadset = mIMaxxAudioService.isSupportWiredHeadset();
                mIsHeadsetOn = mIMaxxAudioService.isHeadsetOn();
                mCurrentMode = mIMaxxAudioService.getEffectMediaType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Example: headset on with wired headsets unsupported shows the alert and stops this
            // service. Any other combination dismisses an open alert and selects the button for
            // the mode just read.
            if (mIsHeadsetOn && !mCanSupportWireHeadset) {
                showAlertDialog();
                this.stopSelf();
            } else {
                dismissAlertDialog();
                setAudioButtonState(mCurrentMode);
            }
        }
    }

    /**
     * Returns true only when the service is bound and accepts the mode. Buttons change only then,
     * so a rejected mode leaves the previous selection in place.
     */
    private boolean setModeToMaxxAudio(int mode) {
        boolean isSuccessful = false;
        try {
            if (mIMaxxAudioService != null) {
                isSuccessful = mIMaxxAudioService.setEffectMediaType(mode);
                Util.LOGP(TAG, "Update to mode " + mode + " : ", isSuccessful);
                if (isSuccessful) {
                    setAudioButtonState(mode);
                }
            } else {
                Util.LOGP(TAG, "IMaxxAudioService is not ready.");
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isSuccessful;
    }

    /**
     * Example: mode 3 selects only mGaming, resets all six labels to #323232, then colors
     * buttonList[3], the gaming button, #00a4ad. A mode outside 0 to 5 leaves nothing selected and
     * every label in the normal color.
     */
    private void setAudioButtonState(int mode) {
        Util.LOGP(TAG, "Update button view.");

        mPowersaving.setSelected(mode == 0);
        mMusic.setSelected(mode == 1);
        mMovie.setSelected(mode == 2);
        mGaming.setSelected(mode == 3);
        mSpeech.setSelected(mode == 4);
        mRecording.setSelected(mode == 5);

        resetModeButtonColor();
        for (int i = 0; i < buttonList.length; i++) {
            if (mode == i) {
                ((MyImageButton) mFloatingView.findViewById(buttonList[i])).setTextColor(Color.parseColor("#00a4ad"));
            }
        }
    }

    private void resetModeButtonColor() {
        for (int i = 0; i < buttonList.length; i++) {
            ((MyImageButton) mFloatingView.findViewById(buttonList[i])).setTextColor(Color.parseColor("#323232"));
        }
    }


    /**
     * The message is chosen by mCanSupportWireHeadset at the moment the dialog is built. While
     * mAlertDialog is set, later calls return without showing it again, even after
     * dismissAlertDialog.
     */
    private void showAlertDialog() {
        if (mAlertDialog == null) {
            if (mCanSupportWireHeadset) {
                mAlertDialog = new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                        .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.alarm_content)
                        .setPositiveButton(android.R.string.ok, null).create();
            } else {
                mAlertDialog = new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                        .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.alarm_content_withoutHS)
                        .setPositiveButton(android.R.string.ok, null).create();
            }

            // A service has no activity window token, so the dialog uses a system alert window
            // type. That type needs the system alert window permission.
            mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mAlertDialog.show();
        }
    }

    /**
     * Hides the dialog but keeps the instance, so showAlertDialog will not rebuild or reshow it.
     */
    private void dismissAlertDialog() {
        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
        }
    }

    @Override
    public int getApplicationIconResourceID() {
        return R.drawable.maxxaudio;
    }

    @Override
    public int getApplicationNameResourceID() {
        return R.string.app_name;
    }

    @Override
    public void onAPLaunched() {
        
    }

    @Override
    public void onDestroy() {
        Util.LOGP(AudioWizardService.class.getName(), "Status : onDestroy");
        // Unregistering before unbinding stops the remote service from calling into this instance
        // once it is gone.
        if (mIMaxxAudioService != null) {
            try {
                mIMaxxAudioService.unregisterCallback(mCallbacks);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mContext.unbindService(mConnection);
        mConnection = null;
        // Ends the retries of tryUpdateMaxxAudioState.
        mHandler.removeMessages(MESSAGE_UPDATE_EFFECT);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }


}
