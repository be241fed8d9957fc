/*
 * Shows a full-screen overlay window for picking one of six audio effect modes and passes the
 * choice to a separately bound remote audio service over AIDL. The service binds to the remote
 * service and inflates the overlay, hidden, in onCreate. Each start request then refreshes state
 * from the remote service and reveals the overlay, unless a headset or external device is
 * connected; in that case an alert is shown instead and the service stops. Remote callbacks and
 * touch handlers post messages to one main-thread handler, which removes the overlay, shows the
 * alert or refreshes the mode. Call-state and screen-off broadcasts hide the overlay or stop the
 * service.
 */
package com.teltario.maxxaudio.audiowizard;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.maxxaudio.aidl.ICallback;
import com.teltario.maxxaudio.aidl.IMaxxAudioService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class AudioWizardViewService extends Service {
	private final String TAG = "AudioWizardView";
	
	// LayoutParams for all floating view
    private WindowManager.LayoutParams mWParams;
    // Windows Managers
    private WindowManager mWindowManager;
    // Floating Views
    private ViewGroup mFloatingView;
    private TextView mFloatingViewTitle;
    private Button mClose;    
    private MyImageButton mPowersaving;
    private MyImageButton mMusic;
    private MyImageButton mMovie;
    private MyImageButton mGaming;
    private MyImageButton mSpeech;
    private MyImageButton mRecording;
    private Context mContext;
    
    private View mControlPanel;
    
    private Typeface RobotoLight;
    private Typeface RobotoMedium;
    
    private Method mSetHiddenService;
	/**
	 * Parameter types used to look up a public setHiddenService(boolean) method by reflection; if
	 * the lookup fails, the call is skipped.
	 */
	private static final Class<?>[] mSetHiddenServiceSignature = new Class[] { boolean.class };
	private Object[] mSetHiddenServiceArgs = new Object[1];
	
	private AlertDialog mAlertDialog;
	
	/**
	 * Index i of buttonList and of ModeStringList is the same mode number that is sent to the
	 * remote service (0 power saving, 1 music, 2 movie, 3 gaming, 4 speech, 5 recording), so both
	 * arrays must keep this order.
	 */
	private int [] buttonList = {R.id.powersaving, R.id.music, R.id.movie, R.id.gaming, R.id.speech, R.id.recording};
	private int [] ModeStringList = {R.string.audio_powersaving, R.string.audio_music, R.string.audio_movie, R.string.audio_gaming, R.string.audio_speech, R.string.audio_recording};
	private static final int MESSAGE_REMOVE_VIEW = 0;
	private static final int MESSAGE_SHOW_ALERT = 1;
	private static final int MESSAGE_UPDATE_EFFECT = 2;
	/**
	 * Delay in milliseconds before a queued refresh runs, both when waiting for the binding and
	 * after an update callback.
	 */
	private static final int UPDATE_DELAY = 500;
	
	private boolean mCanSupportWireHeadset = false;
	private boolean mIsHeadsetOn = false;
	/**
	 * Set by a start request and cleared in onDestroy, so refresh messages still queued after
	 * shutdown do nothing.
	 */
	private boolean mIsViewShouldShow = false;
	private boolean mIsPhoneIncoming = false;
	private boolean mIsExternalDeviceConnected = false;
	
	// Current effect mode
	private int mCurrentMode  = 1;
	
	/**
	 * Created on the main thread, so every message runs there. AIDL callbacks arrive on binder
	 * threads, and they post here instead of touching views directly.
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Removing the overlay also ends the service, so tapping outside the panel or on close
			// shuts everything down.
			case MESSAGE_REMOVE_VIEW:
				removeAudioWizardView();
				stopSelf();				
				break;
			case MESSAGE_UPDATE_EFFECT:
				if(mIsViewShouldShow){
					tryUpdateMaxxAudioState();
				}				
				break;
			case MESSAGE_SHOW_ALERT:
				showAlertDialog();				
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	private IMaxxAudioService mIMaxxAudioService = null;
	
	@Override
	public IBinder onBind(Intent intent) {        
        return null;
    }
	
	/**
	 * Reflection failures are ignored, so a missing or failing hidden-service call never stops
	 * onCreate.
	 */
	private void  invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // Binding comes first because later refreshes retry until the connection sets
        // mIMaxxAudioService.
        final Intent intent = new Intent();
    	intent.setClassName("com.teltario.maxxaudio", "com.teltario.maxxaudio.MaxxAudioService");
    	boolean isconn= mContext.bindService(intent,this.mConnection , Context.BIND_AUTO_CREATE);
    	Util.LOGP(TAG, "Bind MaxxAudioService :" + isconn);
        
        // The typefaces must exist before initViewComponent, which applies them to the title and
        // buttons.
        RobotoLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        RobotoMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        
        initReceiver();
		
		initViewComponent();
		
		// initViewComponent already adds the overlay to the window manager, so it stays hidden
		// until a refresh in onStartCommand makes it visible.
		mFloatingView.setVisibility(View.INVISIBLE);

		try {
            mSetHiddenService = getClass().getMethod("setHiddenService", 
                    					mSetHiddenServiceSignature);
        } catch (NoSuchMethodException nsme) {
            mSetHiddenService = null;
        }
		if (mSetHiddenService != null) {
		    mSetHiddenServiceArgs[0] = Boolean.TRUE;
            invokeMethod(mSetHiddenService, mSetHiddenServiceArgs);
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Util.LOGP(TAG, "onStartCommand()");
    	// A null intent, as the system passes when it restarts a sticky service, does not request
    	// the overlay.
    	if(intent != null){
    		mIsViewShouldShow = true;
    		tryUpdateMaxxAudioState();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private BroadcastReceiver mPhoneEventReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Util.LOGP(TAG, intent.getAction());
			if (intent != null && intent.getAction() != null){
				
				// A ringing state hides the whole window; any other state, idle or off-hook, shows
				// it again if the overlay is still marked invisible.
				if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
					String lastStateName = null;
					if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
						lastStateName = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					}
					if(lastStateName != null && lastStateName.equals(TelephonyManager.EXTRA_STATE_RINGING)){
						// the phone is ringing
						Util.LOGP(TAG, "Phone is ringing, hide view.");
						mIsPhoneIncoming = true;
						mFloatingView.getRootView().setVisibility(View.INVISIBLE);
					}else{
						// the phone is idle
						mIsPhoneIncoming = false;
						Util.LOGP(TAG, "Phone is idle, show view");
						if(mFloatingView.getVisibility() == View.INVISIBLE){
							mFloatingView.getRootView().setVisibility(View.VISIBLE);
						}
					}
				}
				// Turning the screen off stops the service, and onDestroy then removes the
				// overlay.
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
					Log.d("AudioWizardView","screen off");
					stopSelf();
				}
			}
			
		}
	};
	
	/**
	 * Registered once in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	public void initReceiver(){
		Util.LOGP(TAG, "Initiate broadcast receiver");
		IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction("android.intent.action.SCREEN_OFF");
		registerReceiver(mPhoneEventReceiver, filter);
	}
	
	private ICallback.Stub mCallbacks = new ICallback.Stub() {

		@Override
		public boolean closeAudioWizardView(String name) throws RemoteException{
			Util.LOGP(TAG, AudioWizardViewService.class.getName() + " name "+ name);
			
			if(mIsPhoneIncoming){
				return false;
			}
			
			if(mIMaxxAudioService.isHeadsetOn()){
				mIsHeadsetOn = mIMaxxAudioService.isHeadsetOn();
				
				// Remove is queued before show-alert, and the handler runs them in that order, so
				// the alert appears after the overlay is gone.
				Message msg = mHandler.obtainMessage(MESSAGE_REMOVE_VIEW);
				mHandler.sendMessage(msg);
				
				msg = mHandler.obtainMessage(MESSAGE_SHOW_ALERT);
				mHandler.sendMessage(msg);
			}else if(mIMaxxAudioService.isExternalDeviceConntectd()){
				mIsExternalDeviceConnected = mIMaxxAudioService.isExternalDeviceConntectd();
				
				Message msg = mHandler.obtainMessage(MESSAGE_REMOVE_VIEW);
				mHandler.sendMessage(msg);
				
				msg = mHandler.obtainMessage(MESSAGE_SHOW_ALERT);
				mHandler.sendMessage(msg);
			}
			
			// Closes when the name differs from this class's name or equals "both"; a null name or
			// this class's own name closes it only through the device checks above.
			if (name != null && (!AudioWizardViewService.class.getName().equals(name) || name.equals("both"))) {
			    Util.LOGP(TAG, "Should close AudioWizardView");
			    Message msg = mHandler.obtainMessage(MESSAGE_REMOVE_VIEW);
				mHandler.sendMessage(msg);
			}

			return false;
			
		}
		
		@Override
		public void updateAudioWizardView() throws RemoteException {
		    Message msg = mHandler.obtainMessage(MESSAGE_UPDATE_EFFECT);
		    // The refresh is delayed by UPDATE_DELAY and runs only while the overlay is still
		    // wanted.
		    mHandler.sendMessageDelayed(msg, UPDATE_DELAY);
		}
    };
    
    private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Util.LOGP(TAG, "mIMaxxAudioService is conneted");
			mIMaxxAudioService = IMaxxAudioService.Stub.asInterface(service);
			try {
				// The class name registered here is the same identifier that closeAudioWizardView
				// compares its name argument with.
				mIMaxxAudioService.registerCallback(mCallbacks, AudioWizardViewService.class.getName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}	
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Util.LOGP(TAG, "mIMaxxAudioService is disconneted");
			// Clearing the reference makes tryUpdateMaxxAudioState fall back to its retry path.
			mIMaxxAudioService = null;
		}		
	};
	
    
    /**
     * Inflates a new view tree every time, so after removeAudioWizardView has nulled the
     * references, calling this again rebuilds and re-adds the overlay.
     */
    public void initViewComponent() {
		
    	Util.LOGP(TAG, "Initiate view component");
    	// initiate view component
    	mFloatingView = (ViewGroup) View.inflate(mContext, R.layout.audio_wizard_view, null);
    	mFloatingViewTitle = (TextView)mFloatingView.findViewById(R.id.title_mode_text);
    	if(mFloatingViewTitle != null){
    		mFloatingViewTitle.setTypeface(RobotoLight);
    	}    	
    	// The title scale is computed once here, so any mode name shown later fits the same width.
    	mFloatingViewTitle.setTextScaleX(getMinimalTitleTextScale());
    		
    	mControlPanel = (ViewGroup)mFloatingView.findViewById(R.id.content_view);
    	mFloatingView.setOnTouchListener(FloatingViewTouchListener);
    	
        mMusic = (MyImageButton)mFloatingView.findViewById(R.id.music);
        mMovie = (MyImageButton)mFloatingView.findViewById(R.id.movie);
        mGaming = (MyImageButton)mFloatingView.findViewById(R.id.gaming);
        mPowersaving = (MyImageButton)mFloatingView.findViewById(R.id.powersaving);
        mSpeech = (MyImageButton)mFloatingView.findViewById(R.id.speech);
        mRecording = (MyImageButton)mFloatingView.findViewById(R.id.recording);
        
        mMusic.mTypeface = RobotoMedium;
        mMovie.mTypeface = RobotoMedium;
        mGaming.mTypeface = RobotoMedium;
        mPowersaving.mTypeface = RobotoMedium;
        mSpeech.mTypeface = RobotoMedium;
        mRecording.mTypeface = RobotoMedium;
        
        mMusic.setText(R.string.audio_music);
        mMovie.setText(R.string.audio_movie);
        mGaming.setText(R.string.audio_gaming);
        mPowersaving.setText(R.string.audio_powersaving);
        mSpeech.setText(R.string.audio_speech);
        mRecording.setText(R.string.audio_recording);
        
        mMusic.setOnTouchListener(ModeButtonTouchListener);
        mMovie.setOnTouchListener(ModeButtonTouchListener);
        mGaming.setOnTouchListener(ModeButtonTouchListener);
        mPowersaving.setOnTouchListener(ModeButtonTouchListener);
        mSpeech.setOnTouchListener(ModeButtonTouchListener);
        mRecording.setOnTouchListener(ModeButtonTouchListener);
        
        mClose = (Button)mFloatingView.findViewById(R.id.close_button);
        mClose.setOnTouchListener(ModeButtonTouchListener);
        
        addAudioWizardView();
	}
    
    /**
     * Any touch that starts outside the control panel's bounds closes the overlay. The event
     * coordinates are relative to the floating view and are compared with the panel's position
     * inside its parent.
     */
    private View.OnTouchListener FloatingViewTouchListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();									
			if (action == MotionEvent.ACTION_DOWN) {
			    int controlStartX = (int)mControlPanel.getX();
			    int controlStartY = (int)mControlPanel.getY();
				int controlEndX = controlStartX + mControlPanel.getWidth();
				int controlEndY = controlStartY + mControlPanel.getHeight();
                if (event.getX() < controlStartX || event.getX() > controlEndX ||
                    event.getY() < controlStartY || event.getY() > controlEndY )
                {
                    // out of the boundary of control panel
                    Util.LOGP(TAG, "Touching point is out of the boundary of AudioWizard View.");
                    mHandler.sendEmptyMessage(MESSAGE_REMOVE_VIEW);
                }
            }
			
			// Returning false leaves the event unconsumed.
			return false;
		}
	};
	
	/**
	 * Press highlights the label. Release maps the button to its mode number and sends it, or
	 * closes the overlay for the close button.
	 */
	private View.OnTouchListener ModeButtonTouchListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();									
			if (action == MotionEvent.ACTION_DOWN) {
				if(v != mClose)
					((MyImageButton)v).setTextColor(Color.parseColor("#00a4ad"));
			}
			if (action == MotionEvent.ACTION_UP) {
				if(v == mPowersaving){
					setModeToMaxxAudio(0);
				}else if(v == mMusic){
					setModeToMaxxAudio(1);
				}else if(v == mMovie){
					setModeToMaxxAudio(2);
				}else if(v == mGaming){
					setModeToMaxxAudio(3);
				}else if(v == mSpeech){
					setModeToMaxxAudio(4);
				}else if(v == mRecording){
					setModeToMaxxAudio(5);
				}else if(v == mClose){
					mHandler.sendEmptyMessage(MESSAGE_REMOVE_VIEW);
				}
				if(v != mClose)
					((MyImageButton)v).setTextColor(Color.parseColor("#00a4ad"));
			}			
			// Returning false lets the button's own pressed and selected handling still run.
			return false;
		}
	};
	
	// Calculating the smallest title text scale so that every mode name fits the title width.
	private float getMinimalTitleTextScale(){
		Util.LOGP(TAG, "Calulating the minimal title text scaling size");
		// Example: a 220-unit title width gives max_width 200. Labels measuring 160 and 250 give
		// scales 1.25 and 0.8, so 0.8 is returned. If every label fits, the result is capped at 1.
		float max_width = getResources().getDimension(R.dimen.content_title_width) - 20 ;
		float minScale = 1;

		// The scale is reset first so measureText measures each label unscaled.
		mFloatingViewTitle.setTextScaleX(1);
		
		for(int i = 0; i < ModeStringList.length; i++){
			float scale = max_width/mFloatingViewTitle.getPaint().measureText(getResources().getString(ModeStringList[i]));
			if(minScale > scale)
				minScale = scale;
		}
		
		if(minScale > 1){
			minScale = 1;
		}
	
		return minScale;
	}
	
	private void addAudioWizardView() {
        // add floating view
        if (mWindowManager != null && mFloatingView != null && mFloatingView.getParent() == null) {
        	
            mWParams = new WindowManager.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.RGBA_8888);
            
            KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            // With the keyguard locked, the window uses the system-error type so that it can
            // appear above the lock screen.
            if (km.isKeyguardLocked()) {            	
                mWParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }

            mWParams.x = 0;
            mWParams.y = 0;
            mWParams.setTitle("AudioWizard");
            
            // The window fills the screen at MATCH_PARENT, which is why touches outside the panel
            // must be detected by FloatingViewTouchListener.
            mWindowManager.addView(mFloatingView, mWParams);
            Util.LOGP(TAG, "Add AudioWizard view");
        }
    }
	
	private void removeAudioWizardView() {
        if (mWindowManager != null && mFloatingView != null && mFloatingView.getParent() != null) {
        	
        	// Button bitmaps are recycled before detaching, and removeViewImmediate detaches
        	// synchronously, before this method returns.
        	free_Button_memory();
            mWindowManager.removeViewImmediate(mFloatingView);
            
            RelativeLayout contentLayout = (RelativeLayout)mFloatingView.findViewById(R.id.content_view);
    		  contentLayout.removeAllViews();
    		
    		  mPowersaving = null;
    		  mMusic = null;
    		  mMovie = null;
    		  mGaming = null;
    		  mSpeech = null;
    		  mRecording = null;
    		  mClose = null;
    		
    		  mControlPanel = null;
    		  mFloatingViewTitle = null;
    		  // Nulling the root makes later add, remove and button-state calls skip their work
    		  // until initViewComponent runs again.
    		  mFloatingView = null;	            		
            
            System.gc();
            Util.LOGP(TAG, "Remove AudioWizard view");
        }
    }
	
	private void tryUpdateMaxxAudioState(){
		// Not bound yet: starts the remote service if no process with its name is running, then
		// re-queues itself every UPDATE_DELAY ms until the connection arrives or the overlay is no
		// longer wanted.
		if(mIMaxxAudioService == null){
			boolean serviceisalive = false;
			ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		    for(int i=0;i<processes.size();i++)
		    {
		        if("com.teltario.maxxaudio".equals(processes.get(i).processName)){
		        	serviceisalive = true;
		        }
		    }
		    		    
		    if(!serviceisalive){
		    	final Intent serviceIntent = new Intent();
				serviceIntent.setClassName("com.teltario.maxxaudio", "com.teltario.maxxaudio.MaxxAudioService");
				startService(serviceIntent);
		    }
		    
		    Message msg = mHandler.obtainMessage(MESSAGE_UPDATE_EFFECT);
		    mHandler.sendMessageDelayed(msg, UPDATE_DELAY);
		}else{
			Util.LOGP(TAG, "Try to update MaxxAudio state.");
			try {
				// If a remote call throws, the fields keep whatever values were already assigned,
				// and the checks below use them.
				mCanSupportWireHeadset = mIMaxxAudioService.isSupportWiredHeadset();
				mIsHeadsetOn = mIMaxxAudioService.isHeadsetOn();
				mCurrentMode = mIMaxxAudioService.getEffectMediaType();
				mIsExternalDeviceConnected = mIMaxxAudioService.isExternalDeviceConntectd();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// A connected headset or external device replaces the overlay with the alert and ends
			// this service.
			if(mIsHeadsetOn || mIsExternalDeviceConnected){
				showAlertDialog();
				stopSelf();
			}else{
				dismissAlertDialog();
				addAudioWizardView();
				if(mFloatingView != null && mFloatingView.getVisibility() == View.INVISIBLE){
					mFloatingView.setVisibility(View.VISIBLE);
				}
				setAudioButtonState(mCurrentMode);
			}
		}
	}
	
	/**
	 * Returns false when the remote service is unbound or the call fails. The buttons are updated
	 * to the requested mode even when the remote call reports failure.
	 */
	private boolean setModeToMaxxAudio(int mode){
		boolean isSuccessful  = false;
		try {
			if(mIMaxxAudioService != null){
				isSuccessful = mIMaxxAudioService.setEffectMediaType(mode);
				Util.LOGP(TAG, "Update to mode "+mode+" : ", isSuccessful);
				setAudioButtonState(mode);
			}else{
				Util.LOGP(TAG, "IMaxxAudioService is not ready.");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return isSuccessful;
	}
	
	/**
	 * A mode outside 0 to 5 deselects and greys every button and leaves the title unchanged.
	 */
	private void setAudioButtonState(int mode) {
        Util.LOGP(TAG, "Update button view.");
        
        if(mPowersaving != null)
            mPowersaving.setSelected(mode == 0);
        if(mMusic != null)
            mMusic.setSelected(mode == 1);
        if(mMovie != null)
            mMovie.setSelected(mode == 2);
        if(mGaming != null)
            mGaming.setSelected(mode == 3);
        if(mSpeech != null)
            mSpeech.setSelected(mode == 4);
        if(mRecording != null)
            mRecording.setSelected(mode == 5);
        
        // All labels are reset to grey first, so only the matching button keeps the accent colour.
        resetModeButtonColor();
        
        for(int i = 0; i < buttonList.length; i++){    
        	if(mode == i && mFloatingView != null){
        		((MyImageButton)mFloatingView.findViewById(buttonList[i])).setTextColor(Color.parseColor("#00a4ad"));
            	mFloatingViewTitle.setText(ModeStringList[i]);
        	}
        }
    }
	
	private void resetModeButtonColor(){
		for(int i = 0; i < buttonList.length; i++){
			if(mFloatingView != null){
			((MyImageButton)mFloatingView.findViewById(buttonList[i])).setTextColor(Color.parseColor("#323232"));
			}
        }
	}	
	
	/**
	 * The dialog is built once, and its message is fixed from the state at that time. Later calls
	 * do nothing while mAlertDialog exists, even if the device state has changed.
	 */
	private void showAlertDialog(){
		if(mAlertDialog == null){
			mAlertDialog = new AlertDialog.Builder(this)
            .setTitle(android.R.string.dialog_alert_title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.ok, null).create();
        
	        // A service has no activity window, so the dialog needs a system alert window type to
	        // be shown.
	        mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	        
	        if(mIsExternalDeviceConnected){
	        	mAlertDialog.setMessage(getResources().getString(R.string.alarm_externaldevice_connected));
		        mAlertDialog.show();
	        }else if(mCanSupportWireHeadset){
		        mAlertDialog.setMessage(getResources().getString(R.string.alarm_content));
		        mAlertDialog.show();
	        }else{
				mAlertDialog.setMessage(getResources().getString(R.string.alarm_content_withoutHS));
		        mAlertDialog.show();
	        }
		}
	}
    	
    /**
     * Only hides the dialog and keeps the instance, so showAlertDialog will not build or show it
     * again.
     */
    private void dismissAlertDialog(){
    	if(mAlertDialog != null){
    		if(mAlertDialog.isShowing())
    			mAlertDialog.dismiss();
    	}
    }
	
    @Override
    public void onConfigurationChanged (Configuration newConfig){
    	// Rebuild in this order: remove the old tree, inflate and add one with resources for the
    	// new configuration, then refresh so the current mode is selected again.
    	removeAudioWizardView();
    	initViewComponent();
    	tryUpdateMaxxAudioState();
    	super.onConfigurationChanged(newConfig);
    }
    
    private void free_Button_memory(){
		free_view_object(mPowersaving);
		free_view_object(mMusic);
		free_view_object(mMovie);
		free_view_object(mRecording);
		free_view_object(mGaming);
		free_view_object(mSpeech);
	}
	
	/**
	 * Only an ImageButton holding a BitmapDrawable is affected; for other views or drawables
	 * nothing happens.
	 */
	private void free_view_object(View v){
		if(v instanceof ImageButton){
			Drawable drawable = ((ImageButton)v).getDrawable();
			if(drawable instanceof BitmapDrawable){
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The overlay is removed and the flag cleared before unbinding, so queued refresh messages
		// find nothing to show.
		removeAudioWizardView();
		mIsViewShouldShow = false;
		if(mIMaxxAudioService != null){
			try {
				mIMaxxAudioService.unregisterCallback(mCallbacks);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		unregisterReceiver(mPhoneEventReceiver);
		mContext.unbindService(mConnection);
		// The connection object is dropped after unbinding, so it cannot be used to unbind a
		// second time.
		mConnection = null;
		
		System.gc();

		Util.LOGP(TAG, "AudioWizardView is going to close");
	}
}
