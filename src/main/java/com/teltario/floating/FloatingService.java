/*
 * Shows one or more app-supplied layouts as floating windows added straight to the WindowManager,
 * wrapping each in a frame with a title bar, a shadow background and a resize button. onCreate
 * loads styling from an external resource APK, or falls back to density-scaled constants, then
 * builds the first frame and registers two receivers. onStartCommand attaches or refocuses that
 * window, or closes it when the notification or close button restarts the service. Windows share
 * focus through broadcasts: the one that takes focus announces itself, and the others fade out and
 * lower their ordered-receiver priority. The last window position is kept in a small X=/Y= text
 * file.
 */
package com.teltario.floating;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.floating.ui.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Subclasses must supply the content view, the notification ID and the two configuration hooks.
 * They may override the optional hooks that return null or 0 here to keep the defaults. Most
 * methods treat mLayouts.get(0) as the current window.
 */
public abstract class FloatingService extends Service {
	public final static String VERSION_CODE ="2.0.10";
	/**
	 * Incoming intents are matched against these strings with equals, and outgoing broadcasts are
	 * built from them, so each value must match exactly what the other side sends or listens for.
	 */
	public final static String ACTION_RE_ADDVIEW_DOCKING ="com.teltario.intent.action.RE_ADDVIEW";
	public final static String ACTION_AP_LAUNCHED ="asus.floating.intent.action.NativeAppLaunch";
	public final static String ACTION_ON_DRAG2LAUNCH ="asus.floating.intent.action.drag2launch";
	public final static String ACTION_KEYEVENT_HOME ="com.teltario.floating.keyevent.home";
	public final static String ACTION_MEDIAFRAME_START ="asus.intent.action.MEDIAFRAME_START";

	/**
	 * Extra keys. EXTRA_LAST_ONTOUCHDOWNTIME carries a long that receivers compare with their own
	 * last touch time to decide which window keeps focus.
	 */
	public final static String EXTRA_CLASS_NAME ="EXTRA_CLASS_NAME";
	public final static String EXTRA_COOR_Y ="EXTRA_Y";
	public final static String EXTRA_COOR_X ="EXTRA_X";
	public final static String EXTRA_LAST_ONTOUCHDOWNTIME ="EXTRA_LAST_ONTOUCHDOWNTIME";
	public final static String EXTRA_APP_CLASS ="EXTRA_CLASS";

	/**
	 * onStartCommand picks its branch from these extras. BY_NOTIFICATION is read as a boolean,
	 * while BY_CLOSE_BUTTON counts as a close request whenever its String value is non-null.
	 */
	public final static String BY_NOTIFICATION ="BY_NOTIFICATION";
	public final static String BY_CLOSE_BUTTON ="BY_CLOSE_BUTTON";

	public final static String PACKAGENAME_DOCKING ="com.teltario.floating.docking";
	/**
	 * Names used by getFloatingResources to build an AssetManager by reflection and add
	 * RES_APK_PATH to it.
	 */
	public final static String PACKAGENAME_ASSETMANAGER ="android.content.res.AssetManager";
	public final static String METHOD_ADDASSETPATH ="addAssetPath";
	public final static String RESERVED_RES_APK_PATH ="/system/app/MiniAppDocking.apk";
	public final static String RES_APK_PATH ="/system/etc/floating-res.apk";

	/**
	 * Each instance registers for this ordered broadcast at a priority it adjusts itself, so the
	 * window with the highest current priority answers first and aborts the broadcast.
	 */
	public final static String ACTION_SOMEONE_SHOULD_GET_FOCUS ="com.teltario.intent.action.SOMEONE_SHOULD_GET_FOCUS";//Ordered Broadcast
	public final static String ACTION_I_GET_FOCUS ="com.teltario.intent.action.I_GET_FOCUS";//Broadcast

	/**
	 * Parameter types for looking up the foreground-related Service methods by reflection in
	 * onCreate.
	 */
	private final static Class[] mSetForegroundSignature = {boolean.class};
	private final static Class[] mStartForegroundSignature = {int.class,Notification.class};
	private final static Class[] mStopForegroundSignature = {boolean.class};
	private final static Class[] mSetHiddenServiceSignature = {boolean.class};
	private NotificationManager mNM;
	private Notification mNotification;
	protected WindowManager mWindowManager;
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	private Method mSetHiddenService;
	private BroadcastReceiver mReceiver;
	private BroadcastReceiver mOrderedReceiver;
	private IntentFilter mOrderedIntentFilter;
	private Resources mFloatingResources;
	private Drawable mBackgroundDrawable, mResizeButtonDrawable;
	private Drawable mTitleBarFocusedBackgroundDrawable, mTitleBarUnFocusedBackgroundDrawable;
	private ImageView mResizeButton;

	/**
	 * Reused argument arrays, filled just before each invokeMethod call. onDestroy sets them to
	 * null, so no foreground call may run after it.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private Object[] mSetHiddenServiceArgs = new Object[1];

	/**
	 * Delay in milliseconds between fadeOutAndClose and the removal of the matched window, done by
	 * MSG_ANIMATION_FADE_OUT_AND_CLOSE.
	 */
	private final static int ANIMATION_DURATION =600;
	private final static int MSG_ANIMATION_FADE_OUT_AND_CLOSE =2;
	private final static int MSG_REQUEST_FOCUS =3;
	private final static int MSG_UPDATE_BROADCAST_FILTER_PRIORITY =4;
	private final static int MSG_REVERT_FLAG_WITH_IME =5;
	/**
	 * Handler tied to this service. Every posted message is dispatched to handleMessage below.
	 */
	private MyHandler mHandler = new MyHandler(this);

	/**
	 * -100 marks a size that is not set yet, and onCreate fills it only while it is still at or
	 * below -100. A value set earlier through setInitialWindowWidth/Height is kept, since
	 * MATCH_PARENT (-1) and WRAP_CONTENT (-2) are both above the mark.
	 */
	private int mInitialWindowWidth =-100;
	private int mInitialWindowHeight =-100;
	/**
	 * Soft input mode copied into every new window's params. setInputAdjustResize switches it
	 * between ADJUST_RESIZE and ADJUST_NOTHING.
	 */
	private int mSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
			| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
	/**
	 * Default window flags copied into new params. setInitialWindowFlags changes them under a
	 * mask.
	 */
	private int mWindowFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH 
			| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

	/**
	 * Set whenever a window is made focusable and cleared whenever it is made not focusable, so it
	 * always moves opposite to FLAG_NOT_FOCUSABLE.
	 */
	private final static int FLAG_GET_FOCUS =0x10000000;
	/**
	 * Orientation and locale name seen last. onConfigurationChanged compares against them to tell
	 * which kind of change happened.
	 */
	private int mScreenOrientation;
	private	String mLocaleLanguage;
	/**
	 * These are true only while onConfigurationChanged runs, between detecting a change and
	 * returning from onConfigurationChangedAfter, so subclass hooks can tell which change
	 * happened.
	 */
	protected boolean mIsOrientationChanged =false;
	protected boolean mIsLocaleChanged =false;
	/**
	 * Set when the first window was removed because of a home/media-frame broadcast or a non-idle
	 * phone state. ACTION_RE_ADDVIEW_DOCKING re-adds windows only while one of these is true.
	 */
	private boolean mWasHomeClickFlag =false;
	private boolean mReAddWhenPhoneIdle =false;
	/**
	 * Read from a system server field in onCreate and left false if it can't be read. When true,
	 * focus changes update flags in place instead of removing and re-adding the window.
	 */
	private boolean mNoNeedRemoveThenAdd =false;
	/**
	 * Read by onDestroy: mSendGiveFocus makes it pass focus on, and mStopByDDS makes it use
	 * mTitlebarHeightBeforeDDS when saving positions.
	 */
	private boolean mSendGiveFocus =false;
	private boolean mStopByDDS =false;

	/**
	 * Frames shown by this service. Removing the last one through the close message stops the
	 * service, and onDestroy sets the list to null.
	 */
	protected ArrayList<View> mLayouts;
	/**
	 * getTitlebarHeight updates mLastTitlebarHeight on every call. That lets
	 * onConfigurationChanged capture the old configuration's height before the resources are
	 * reloaded.
	 */
	private int mLastTitlebarHeight =-1;
	private int mTitlebarHeightBeforeDDS =0;

	/**
	 * Static, so it applies to every instance in the process. getFloatingResources switches it to
	 * the old.ui R class and sets sIsOldR when the resource APK lacks titlebar_appname, and
	 * nothing shown switches it back.
	 */
	private static Class<?> sTheR = com.teltario.floating.ui.R.class;
	protected static boolean sIsOldR =false;

	/**
	 * Position file from preparePositionFile. Every service built on this class uses the same
	 * path, so they all share the saved position.
	 */
	private File mPositionFile;

	/**
	 * When false, a locale change refreshes only the notification and leaves the existing frames
	 * as they are.
	 */
	public boolean mRecreateWhenLocaleChanged =true;

	/**
	 * Content hook that receives the frame it will go into. Returning null makes
	 * resetMyRelativeLayout and the locale rebuild call prepareLayout() instead.
	 */
	public View prepareLayout(ViewGroup myRelativeLayout){
		return null;
	}

	/**
	 * Holds the service only weakly, so delayed messages don't keep a destroyed service reachable.
	 * Messages that arrive after it has been collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<FloatingService> mService;

		MyHandler(FloatingService service) {
			mService =new WeakReference<FloatingService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			FloatingService service =mService.get();
			if(service != null){
				service.handleMessage(msg);
			}
		}
	}

	/**
	 * For the close and focus messages, arg1 is an index into mLayouts captured when the message
	 * was posted.
	 */
	private void handleMessage(Message msg){
		int index =msg.arg1;
		switch(msg.what){
			case MSG_UPDATE_BROADCAST_FILTER_PRIORITY:
				// A new priority set on mOrderedIntentFilter takes effect only on re-registration.
				// The IllegalArgumentException is ignored for the case where the receiver is not
				// registered.
				if(mOrderedReceiver != null && mOrderedIntentFilter != null){
					try{
						unregisterReceiver(mOrderedReceiver);
					}catch(IllegalArgumentException e){
					}
					registerReceiver(mOrderedReceiver,mOrderedIntentFilter);
				}
				break;
			case MSG_ANIMATION_FADE_OUT_AND_CLOSE:
				// The bounds check drops the request if mLayouts shrank below the captured index
				// before the delay ran out.
				if(index >=0 && 
						mLayouts != null &&
						mLayouts.size() >index){
					View layout =mLayouts.get(index);
					if(layout != null){
						if(layout.getParent() != null){
							windowManagerRemoveViewImmediate(layout);
						}
						// Removing the last frame stops the service, which runs onDestroy's
						// cleanup on an already empty list.
						mLayouts.remove(index);
						if(mLayouts.isEmpty()){
							stopSelf();
						}
					}
				}
				break;
			case MSG_REQUEST_FOCUS:
				if(index >=0 && 
						mLayouts != null&&
						mLayouts.size() >index){
					View layout =mLayouts.get(index);
					if(layout != null){
						layout.requestFocus();
					}
				}
				break;
			// Undoes adjustWindowPositionWithIME one second later by restoring
			// FLAG_LAYOUT_NO_LIMITS on the first window. The window manager is updated only if
			// that window is attached.
			case MSG_REVERT_FLAG_WITH_IME:
				if(mLayouts != null && !mLayouts.isEmpty()){
					View layout =mLayouts.get(0);
					WindowManager.LayoutParams params = (WindowManager.LayoutParams)layout.getLayoutParams();
					params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
					if(layout.getParent() != null){
						mWindowManager.updateViewLayout(layout,params);
					}
				}
				break;
		}
	}

	/**
	 * Calls the reflected Service method on this instance. Invocation and access failures are
	 * ignored, so callers get no sign that the call failed.
	 */
	private void invokeMethod(Method method,Object[] args){
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException|
			IllegalAccessException e) {
		}
	}

	private void startForegroundCompat(int id,Notification notification){
		if(notification != null){
			// With the new resources the notification's priority field is set to PRIORITY_MIN by
			// reflection. Where either field is missing, the exception is ignored and the
			// notification is used unchanged.
			if(!sIsOldR){
				try {
					notification.getClass().
					getField("priority").
					setInt(notification,
					Notification.class.
					getField("PRIORITY_MIN").
					getInt(null));
				} catch (Exception e) {
				}
			}
			// startForeground is preferred. Otherwise setForeground(true) is called and the
			// notification is posted by hand, which stopForegroundCompat undoes in reverse order.
			// A null notification skips both.
			if(mStartForeground != null){
				mStartForegroundArgs[0] =id;
				mStartForegroundArgs[1] =notification;
				invokeMethod(mStartForeground,mStartForegroundArgs);
			}else{
				mSetForegroundArgs[0] =Boolean.TRUE;
				invokeMethod(mSetForeground,mSetForegroundArgs);
				mNM.notify(id, notification);
			}
		}
	}

	private void stopForegroundCompat(int id){
		// stopForeground(true) also removes the notification. The fallback cancels it first, then
		// clears the foreground state.
		if(mStopForeground != null){
			mStopForegroundArgs[0] =Boolean.TRUE;
			invokeMethod(mStopForeground,mStopForegroundArgs);
		}else{
			mNM.cancel(id);
			mSetForegroundArgs[0] =Boolean.FALSE;
			invokeMethod(mSetForeground,mSetForegroundArgs);
		}
	}

	/**
	 * Hook for a complete notification. Returning null makes getNotification build one from
	 * buildBaseNotificationBuilder.
	 */
	public Notification buildNotification(){
		return null;
	}
	
	public final Notification.Builder buildBaseNotificationBuilder(){
		// Tapping the notification restarts this service. With old resources the extra asks
		// onStartCommand to bring the window to the front; otherwise the non-null BY_CLOSE_BUTTON
		// string makes it a close request.
		Intent notificationIntent =new Intent(this,getClass());
		if(sIsOldR){
			notificationIntent.putExtra(BY_NOTIFICATION,true);
		}else{
			notificationIntent.putExtra(BY_CLOSE_BUTTON,"");
		}
		PendingIntent contentIntent =PendingIntent.getService(this,0,
			notificationIntent,0);

		Notification.Builder builder =new Notification.Builder(this.getApplicationContext());

		if(sIsOldR){
			// Old resources only get content text here. The new resources get a title, a "tap to
			// close" text whose English default is kept if the string is missing, and an optional
			// big-text style.
			builder.setContentText(mFloatingResources.getString(R.dimen.floating_window_height));
		}else{
			builder.setContentTitle(mFloatingResources.getString(R.string.notification_tips));
			String string_tap_to_close ="Tap to close this application";
			try {
				string_tap_to_close =mFloatingResources.getString(R.string.tap_to_close);
			} catch (Resources.NotFoundException e) {
			}
			builder.setContentText(string_tap_to_close);

			// BigTextStyle and Style are found among Notification's nested classes by name and
			// used only through reflection. If either is missing or a call fails, the notification
			// keeps its plain content text.
			Class<?> style_cls =null;
			Class<?> bigtextstyle_cls =null;
			for(Class<?> cls :Notification.class.getClasses()){
				if("android.app.Notification$BigTextStyle".equalsIgnoreCase(cls.getName())){
					bigtextstyle_cls =cls;
				}else if("android.app.Notification$Style".equalsIgnoreCase(cls.getName())){
					style_cls =cls;
				}
			}

			if(style_cls != null &&bigtextstyle_cls != null){
				try {
					Object bigtextstyle =bigtextstyle_cls.newInstance();
					Method bigText =bigtextstyle_cls.getMethod("bigText",CharSequence.class);
					bigText.invoke(bigtextstyle,string_tap_to_close);
					Method setStyle =builder.getClass().getMethod("setStyle",style_cls);
					setStyle.invoke(builder,bigtextstyle);
				} catch (Exception e) {
				}
			}
		}
		
		builder.setContentIntent(contentIntent);
		// getNotification replaces this icon ID whenever getApplicationIconResourceID returns a
		// positive ID.
		builder.setSmallIcon(0);
		return builder;
	}

	/**
	 * Hooks for the app's name and icon resources. Only values above 0 are used, so the default 0
	 * means none.
	 */
	public int getApplicationNameResourceID(){
		return 0;
	}
	public int getApplicationIconResourceID(){
		return 0;
	}

	private Notification getNotification(){
		// A notification from the subclass is used as is. Otherwise the base builder is used, and
		// the title becomes the app name plus the "in floating mode" string, e.g. "Clock in
		// floating mode".
		Notification notification =buildNotification();
		if(notification ==null){
			Notification.Builder builder =buildBaseNotificationBuilder();

			int res_id =getApplicationNameResourceID();
			if(res_id >0){
				if(sIsOldR){
					builder.setContentTitle(mFloatingResources.getString(R.dimen.floating_window_height));
				}else{
					String res_string_in_floating_mode = "in floating mode";
					try {
						res_string_in_floating_mode =mFloatingResources.getString(R.string.in_floating_mode);
					} catch (Resources.NotFoundException e) {
					}
					builder.setContentTitle(getString(res_id)
						+" "+res_string_in_floating_mode);
				}
			}

			res_id =getApplicationIconResourceID();
			if(res_id >0){
				builder.setSmallIcon(res_id);
			}
			
			notification =builder.getNotification();
		}
		return notification;
	}

	private void preparePositionFile(){
		// Creates a hidden directory and an empty position file on external storage if they are
		// missing. The results of mkdir and createNewFile are not checked, and an IOException
		// leaves the file absent.
		String sdcard_path =Environment.getExternalStorageDirectory().getPath();
		mPositionFile =new File(sdcard_path+"/.asus");
		if(!mPositionFile.isDirectory()){
			mPositionFile.mkdir();
		}
		mPositionFile =null;
		mPositionFile =new File(sdcard_path+"/.asus/prev_floating_position");
		if(!mPositionFile.exists()){
			try {
				mPositionFile.createNewFile();
				// ownerOnly=false makes the file writable and readable by everyone, not just its
				// owner.
				mPositionFile.setWritable(true,false);
				mPositionFile.setReadable(true,false);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The Flags variants only edit the params. The other two also call updateViewLayout, so they
	 * need a window that is already attached.
	 */
	public void updateWindowParamFlagsFocusable(View layout, WindowManager.LayoutParams param) {
		param.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		param.flags |= FLAG_GET_FOCUS;
	}

	public void updateWindowParamFocusable(View layout, WindowManager.LayoutParams param) {
		updateWindowParamFlagsFocusable(layout, param);
		mWindowManager.updateViewLayout(layout, param);
	}

	public void updateWindowParamFlagsNotFocusable(View layout, WindowManager.LayoutParams param) {
		param.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		param.flags &= ~FLAG_GET_FOCUS;
	}

	protected void updateWindowParamNotFocusable(View layout, WindowManager.LayoutParams param) {
		updateWindowParamFlagsNotFocusable(layout, param);
		mWindowManager.updateViewLayout(layout, param);
	}

	/**
	 * Looks only at the first frame, and returns false when there is none or it has no params.
	 */
	public final boolean isWindowFocusable(){
		if(mLayouts != null && !mLayouts.isEmpty()){
			WindowManager.LayoutParams params =(WindowManager.LayoutParams)mLayouts.get(0).getLayoutParams();
			if(params != null){
				return (params.flags&WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			}
		}
		return false;
	}

	public void onAPLaunched(){

	}

	private void reverseIntentFilterPriority(){
		// Maps priority p to min(1000, 1000 - p): 1000 becomes 0, 0 becomes 1000, and -1000 is
		// capped at 1000. Applying it twice after leaving top priority brings the filter back to
		// 1000. Callers must post MSG_UPDATE_BROADCAST_FILTER_PRIORITY for the change to register.
		mOrderedIntentFilter.setPriority(
			Math.min(IntentFilter.SYSTEM_HIGH_PRIORITY,
				IntentFilter.SYSTEM_HIGH_PRIORITY - mOrderedIntentFilter.getPriority()));
	}

	public final static Resources getFloatingResources(Resources sourceRes){
		Resources res =null;
		try{
			// Builds Resources over the external APK with the hidden AssetManager constructor and
			// addAssetPath, reusing the caller's display metrics and configuration.
			Class<?> asset_manager_cls =Class.forName(PACKAGENAME_ASSETMANAGER);
			Object asset_manager =asset_manager_cls.getDeclaredConstructor((Class<?>[])null).newInstance((Object[])null);
			Method add_asset_path =asset_manager.getClass().getDeclaredMethod(METHOD_ADDASSETPATH,String.class);
			add_asset_path.invoke(asset_manager,RES_APK_PATH);
			Constructor<Resources> resources_constructor =Resources.class.getDeclaredConstructor(asset_manager.getClass(),sourceRes.getDisplayMetrics().getClass(),sourceRes.getConfiguration().getClass());
			res =resources_constructor.newInstance(asset_manager,sourceRes.getDisplayMetrics(),sourceRes.getConfiguration());
			// Probes for titlebar_appname. If the lookup fails, res is already built and still
			// returned, but the old.ui R IDs are used from then on.
			res.getColor(R.color.titlebar_appname);
		} catch(Resources.NotFoundException e){
			sTheR =com.teltario.floating.old.ui.R.class;
			sIsOldR =true;
		} catch(Exception e){
			// Any other failure returns null, and every caller then falls back to its
			// density-scaled constants.
			res =null;
		}
		return res;
	}

	private Class<?>[] mTheRClasses;

	/**
	 * Returns the value of the named static field in the first nested R class whose name ends with
	 * filter_string (e.g. "dimen" matches R$dimen), or -1 on any failure. Callers pass the result
	 * straight to Resources getters.
	 */
	private int getFloatingResourcesID(String filter_string,String field_name){
		try {
			// The nested-class list is cached after the first lookup and cleared only in
			// onDestroy.
			if(mTheRClasses == null){
				mTheRClasses =sTheR.getClasses();
			}
			for(Class<?> cls :mTheRClasses){
				if(cls.getName().endsWith(filter_string)){
					Field field =cls.getField(field_name);
					return field.getInt(null);
				}  
			}
		} catch (Exception e) {
		}
		return -1;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Resources are loaded first because the notification, sizes and IDs below all read them.
		// The sizes must be set before prepareMyRelativeLayout copies them into the new window
		// params.
		mFloatingResources =getFloatingResources(getResources());

		Configuration configuration =getResources().getConfiguration();
		mScreenOrientation =configuration.orientation;
		mLocaleLanguage =configuration.locale.getDisplayName();

		Context context =getApplicationContext();
		mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification =getNotification();

		if(mFloatingResources !=null){
			if(mInitialWindowWidth <=-100){
				mInitialWindowWidth =mFloatingResources.getDimensionPixelOffset(getFloatingResourcesID("dimen","floating_window_width"));
			}
			if(mInitialWindowHeight <=-100){
				mInitialWindowHeight =mFloatingResources.getDimensionPixelOffset(getFloatingResourcesID("dimen","floating_window_height"));
			}
		}else{
			if(mInitialWindowWidth <=-100){
				// Fallback size is 370 x 476 dp scaled to pixels. At density 2.0 that gives 740 x
				// 952 px.
				mInitialWindowWidth =(int)(370 *context.getResources().getDisplayMetrics().density);
			}
			if(mInitialWindowHeight <=-100){
				mInitialWindowHeight =(int)(476 *context.getResources().getDisplayMetrics().density);
			}
		}

		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Must run before prepareMyRelativeLayout, whose window params read the saved position
		// from this file.
		preparePositionFile();

		mLayouts =new ArrayList<View>();
		mLayouts.add(prepareMyRelativeLayout());

		IntentFilter intent_filter =new IntentFilter();
		intent_filter.addAction(ACTION_I_GET_FOCUS);
		// The home-key action is registered only with old resources. With the new ones the last
		// branch of MyBroadcastReceiver is reached only for the media-frame start.
		if(sIsOldR
			){
			intent_filter.addAction(ACTION_KEYEVENT_HOME);
		}
		intent_filter.addAction(ACTION_MEDIAFRAME_START);
		intent_filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		mReceiver =new MyBroadcastReceiver();
		registerReceiver(mReceiver,intent_filter);
		mOrderedIntentFilter =new IntentFilter();
		mOrderedIntentFilter.addAction(ACTION_SOMEONE_SHOULD_GET_FOCUS);
		mOrderedIntentFilter.addAction(ACTION_RE_ADDVIEW_DOCKING);
		// Starts at top priority. Each focus announcement from another class lowers it by one, and
		// taking focus restores it.
		mOrderedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		mOrderedReceiver =new MyOrderedBroadcastReceiver();
		registerReceiver(mOrderedReceiver,mOrderedIntentFilter);
		try {
			// A public setHiddenService(boolean) on this class, if present, replaces all
			// foreground handling, both here and in onStartCommand, onConfigurationChanged and
			// onDestroy.
			mSetHiddenService = getClass().getMethod("setHiddenService",mSetHiddenServiceSignature);
		} catch (NoSuchMethodException e) {
			mSetHiddenService =null;
		}
		if(mSetHiddenService != null){
			mSetHiddenServiceArgs[0] = Boolean.valueOf(true);
			invokeMethod(mSetHiddenService,mSetHiddenServiceArgs);
		}else{
			// Without setHiddenService, at least one of startForeground or setForeground must
			// exist, otherwise onCreate throws IllegalStateException.
			try {
				mStartForeground = getClass().getMethod("startForeground",mStartForegroundSignature);
				mStopForeground = getClass().getMethod("stopForeground",mStopForegroundSignature);
			} catch (NoSuchMethodException e) {
				mStopForeground =null;
				mStartForeground =null;
			}
			try {
				mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
			} catch (NoSuchMethodException e) {
				if(mStartForeground ==null){
					throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
				}
			}
		}
		// Any failure while reading the system field leaves mNoNeedRemoveThenAdd false, so focus
		// changes use remove-then-add.
		try {
			mNoNeedRemoveThenAdd
				=ClassLoader.getSystemClassLoader().
				loadClass("com.android.server.wm.WindowManagerService").
				getDeclaredField("ENABLE_FLOATING_APP_FOCUS_CHANGE").
				getBoolean(null);
		} catch(Exception e){
		}
	}

	/**
	 * Hooks called right after each add or remove made through the private wrappers below. They
	 * are not called for updateViewLayout.
	 */
	public void onWindowManagerAddView(View layout,ViewGroup.LayoutParams params){
	}

	public void onWindowManagerRemoveView(View layout){
	}

	private void windowManagerAddView(View layout,ViewGroup.LayoutParams params){
		mWindowManager.addView(layout, params);
		onWindowManagerAddView(layout, params);
	}

	private void windowManagerRemoveViewImmediate(View layout){
		mWindowManager.removeViewImmediate(layout);
		onWindowManagerRemoveView(layout);
	}

	/**
	 * These protected wrappers do nothing once onDestroy has set mWindowManager to null.
	 */
	protected void addViewToWindowManager(View layout,WindowManager.LayoutParams params){
		if(mWindowManager != null){
			windowManagerAddView(layout,params);
		}
	}

	protected void removeViewImmediateFromWindowManager(View layout){
		if(mWindowManager != null){
			windowManagerRemoveViewImmediate(layout);
		}
	}

	protected void updateViewLayoutToWindowManager(View layout,WindowManager.LayoutParams params){
		if(mWindowManager != null){
			mWindowManager.updateViewLayout(layout,params);
		}
	}

	private void sendFocusedBroadcast(String view_toString, long last_ontouchdown_time){
		// Before announcing focus, own priority goes back to the top and the receiver is
		// re-registered, so this window answers the next give-focus broadcast first.
		if(mOrderedIntentFilter.getPriority() !=IntentFilter.SYSTEM_HIGH_PRIORITY){
			mOrderedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_BROADCAST_FILTER_PRIORITY,0);
		}
		// Other instances compare the class name to ignore their own announcement, and compare the
		// touch time to decide whether to take focus back.
		Intent intent_i_get_focus =new Intent();
		intent_i_get_focus.setAction(ACTION_I_GET_FOCUS);
		intent_i_get_focus.putExtra(EXTRA_CLASS_NAME,getClass().getName());
		intent_i_get_focus.putExtra(EXTRA_LAST_ONTOUCHDOWNTIME,last_ontouchdown_time);
		sendBroadcast(intent_i_get_focus);
	}

	protected void sendGiveFocusBroadcast(){
		Intent intent_got_blur =new Intent();
		intent_got_blur.setAction(ACTION_SOMEONE_SHOULD_GET_FOCUS);
		// Ordered, with no permission: the highest-priority receiver with an attached window takes
		// focus and aborts it.
		sendOrderedBroadcast(intent_got_blur,null);
	}

	public final void setInitialWindowWidth(int width,View layout){
		// Only values of 0 or more, MATCH_PARENT or WRAP_CONTENT are accepted; anything else is
		// ignored. The stored default and the layout's params are both changed, and the window
		// manager is updated only if the layout is attached.
		if(width >=0 ||
			width ==ViewGroup.LayoutParams.MATCH_PARENT ||
			width ==ViewGroup.LayoutParams.WRAP_CONTENT
		){
			mInitialWindowWidth =width;
			if(layout != null){
				WindowManager.LayoutParams param = (WindowManager.LayoutParams)layout.getLayoutParams();
				if(param != null){
					param.width =width;
					if(layout.getParent() != null){
						if(mWindowManager != null){
							mWindowManager.updateViewLayout(layout,param);
						}
					}
				}
			}
		}
	}

	public final int getInitialWindowWidth(){
		return mInitialWindowWidth;
	}

	public final void setInitialWindowWidth(int width){
		// Targets the first frame, so a non-empty mLayouts is required once onCreate has run.
		setInitialWindowWidth(
			width,
			(mLayouts ==null?null:mLayouts.get(0))
		);
	}

	public final void setInitialWindowHeight(int height,View layout){
		if(height >=0 ||
			height ==ViewGroup.LayoutParams.MATCH_PARENT ||
			height ==ViewGroup.LayoutParams.WRAP_CONTENT
		){
			mInitialWindowHeight =height;
			if(layout != null){
				WindowManager.LayoutParams param = (WindowManager.LayoutParams)layout.getLayoutParams();
				if(param != null){
					param.height =height;
					if(layout.getParent() != null){
						if(mWindowManager != null){
							mWindowManager.updateViewLayout(layout,param);
						}
					}
				}
			}
		}
	}

	public final int getInitialWindowHeight(){
		return mInitialWindowHeight;
	}

	public final void setInitialWindowHeight(int height){
		setInitialWindowHeight(
			height,
			(mLayouts ==null?null:mLayouts.get(0))
		);
	}

	public final int getStartPositionX(){
		int startPositionX =0;
		// Fallback start position is 54 dp in portrait and 174 dp otherwise, scaled by density.
		if(mFloatingResources ==null){
			Resources resources =getResources();
			if(resources.getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
				startPositionX =(int)(54 *resources.getDisplayMetrics().density);
			}else{
				startPositionX =(int)(174 *resources.getDisplayMetrics().density);
			}
		}else{
			startPositionX =mFloatingResources.getDimensionPixelSize(getFloatingResourcesID("dimen","floating_window_start_position_x"));
		}
		return startPositionX;
	}

	public final int getStartPositionY(){
		int startPositionY =0;
		// Fallback start position is 44 dp in portrait and 40 dp otherwise, scaled by density.
		if(mFloatingResources ==null){
			Resources resources =getResources();
			if(resources.getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
				startPositionY =(int)(44 *resources.getDisplayMetrics().density);
			}else{
				startPositionY =(int)(40 *resources.getDisplayMetrics().density);
			}
		}else{
			startPositionY =mFloatingResources.getDimensionPixelSize(getFloatingResourcesID("dimen","floating_window_start_position_y"));
		}
		return startPositionY;
	}

	public final void setInputAdjustResize(boolean mode){
		if(mode){
			mSoftInputMode =WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		}else{
			mSoftInputMode =WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
		}

		// Pushes the new mode to every frame whose params differ, updating the window manager only
		// for attached frames.
		if(mLayouts !=null && !mLayouts.isEmpty()){
			Iterator<View> itr =mLayouts.iterator();
			while(itr.hasNext()){
				View layout =itr.next();
				if(layout.getLayoutParams() !=null){
					WindowManager.LayoutParams layout_param =(WindowManager.LayoutParams)layout.getLayoutParams();
					if(layout_param.softInputMode !=mSoftInputMode){
						layout_param.softInputMode =mSoftInputMode;
						if(layout.getParent() != null){
							mWindowManager.updateViewLayout(layout,layout_param);
						}
					}
				}
			}
		}
	}

	public final void setInitialWindowFlags(int flags,int mask){
		// Only the bits in mask change. Example: flags 1010, new 0101, mask 0011 gives (1010 &
		// 1100) | (0101 & 0011) = 1001. Each frame's flags are then replaced wholesale by this
		// value, including bits set by the focus helpers.
		mWindowFlags = (mWindowFlags &~mask) |(flags&mask);
		if(mLayouts !=null && !mLayouts.isEmpty()){
			Iterator<View> itr =mLayouts.iterator();
			while(itr.hasNext()){
				View layout =itr.next();
				if(layout.getLayoutParams() !=null){
					WindowManager.LayoutParams layout_param =(WindowManager.LayoutParams)layout.getLayoutParams();
					if(layout_param.flags !=mWindowFlags){
						layout_param.flags =mWindowFlags;
						if(layout.getParent() != null){
							mWindowManager.updateViewLayout(layout,layout_param);
						}
					}
				}
			}
		}
	}

	private WindowManager.LayoutParams prepareWindowManagerLayoutParams(){    
		WindowManager.LayoutParams param = new WindowManager.LayoutParams();      
		// Builds the params for a new frame from the stored size, flags and soft input mode,
		// anchored top-left.
		param.height =mInitialWindowHeight;
		param.width =mInitialWindowWidth;
		param.flags = mWindowFlags;
		param.format = PixelFormat.TRANSPARENT;      
		param.type = WindowManager.LayoutParams.TYPE_PHONE;      
		param.gravity = Gravity.TOP |Gravity.LEFT;       

		int[] positions =readPosition();
		int title_bar_height =getTitlebarHeight();
		// The saved position is offset by the title bar height here, and onDestroy subtracts the
		// current height when saving. With 106 px, a stored 100 becomes x=206, and 206 is saved
		// back as 100.
		param.x =positions[0] +title_bar_height;
		param.y =positions[1] +title_bar_height;
		param.windowAnimations =android.R.style.Animation_Dialog;
		param.softInputMode =mSoftInputMode;
		param.packageName =getPackageName();
		// SCREEN_ORIENTATION_BEHIND makes the window follow the orientation of the activity
		// beneath it.
		param.screenOrientation =ActivityInfo.SCREEN_ORIENTATION_BEHIND;
		return param;
	}

	public final WindowManager.LayoutParams getCurrentWindowManagerLayoutParams(){
		// Both getters read the first frame and return null when there is none.
		return !mLayouts.isEmpty() ?(WindowManager.LayoutParams)mLayouts.get(0).getLayoutParams() :null;
	}

	public final View getCurrentWindow(){
		return !mLayouts.isEmpty() ?mLayouts.get(0) :null;
	}

	private boolean useXhdpiRes() {
		// Requires mFloatingResources to be non-null. It picks the _xhdpi resources above
		// DENSITY_HIGH (240 dpi), and never with old resources.
		return !sIsOldR && mFloatingResources.getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH;
	}

	private FrameLayout.LayoutParams prepareLayoutParams(){
		// Margins around the content leave room for the shadow background. The fallback 4/4/1/16
		// values are raw pixels, not scaled by density.
		FrameLayout.LayoutParams a_frame_layout_params =new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		if(mFloatingResources ==null){
			a_frame_layout_params.leftMargin =4;
			a_frame_layout_params.rightMargin =4;
			a_frame_layout_params.topMargin =1;
			a_frame_layout_params.bottomMargin =16;

		}else{
			if (useXhdpiRes()){
				a_frame_layout_params.leftMargin = mFloatingResources
					.getInteger(R.integer.floating_layout_leftmargin_xhdpi);
				a_frame_layout_params.rightMargin = mFloatingResources
					.getInteger(R.integer.floating_layout_rightmargin_xhdpi);
				a_frame_layout_params.topMargin = mFloatingResources
					.getInteger(R.integer.floating_layout_topmargin_xhdpi);
				a_frame_layout_params.bottomMargin = mFloatingResources
					.getInteger(R.integer.floating_layout_bottommargin_xhdpi);
				// Drawables are loaded once and cached. onConfigurationChanged clears the cache on
				// a locale rebuild so they are reloaded.
				if(mBackgroundDrawable == null){
					mBackgroundDrawable =mFloatingResources.
						getDrawable(R.drawable.floating_widget_shadow_xhdpi);
				}
				if(mResizeButtonDrawable == null){
					mResizeButtonDrawable =mFloatingResources.
						getDrawable(R.drawable.arrow_ic_xhdpi);
				}
			}else{
				a_frame_layout_params.leftMargin = mFloatingResources
					.getInteger(R.integer.floating_layout_leftmargin);
				a_frame_layout_params.rightMargin = mFloatingResources
					.getInteger(R.integer.floating_layout_rightmargin);
				a_frame_layout_params.topMargin = mFloatingResources
					.getInteger(R.integer.floating_layout_topmargin);
				a_frame_layout_params.bottomMargin = mFloatingResources
					.getInteger(R.integer.floating_layout_bottommargin);
				if(mBackgroundDrawable == null){
					mBackgroundDrawable =mFloatingResources.
						getDrawable(R.drawable.floating_widget_shadow);
				}
				if(mResizeButtonDrawable == null){
					mResizeButtonDrawable =mFloatingResources.
						getDrawable(R.drawable.arrow_ic);
				}
			}
		}
		return a_frame_layout_params;
	}

	public OnResizeListener getResizeListener(){
		return null;
	}

	public final int geTitlebarHeight(){
		// Same as getTitlebarHeight, kept under this name.
		return getTitlebarHeight();
	}

	public final int getTitlebarHeight(){
		// The fallback height is 53 dp scaled by density. Both paths store the result in
		// mLastTitlebarHeight.
		if(mFloatingResources ==null){
			return mLastTitlebarHeight =(int)(53 *getResources().getDisplayMetrics().density);
		}
		return mLastTitlebarHeight =mFloatingResources.getDimensionPixelSize(getFloatingResourcesID("dimen","titlebar_height"));
	}

	private void setTitlebarHeight(ViewGroup parent){
		// Only a title text view whose parent is a FloatingTitleBarView is affected. The new
		// height is written into the parent's existing layout params.
		View the_title_text =parent.findViewById(R.id.title_bar_title_text_view);
		if(the_title_text !=null){
			ViewParent the_title_bar =the_title_text.getParent();
			if(the_title_bar !=null &&
				FloatingTitleBarView.class.isInstance(the_title_bar)){
				ViewGroup.LayoutParams param =((FloatingTitleBarView)the_title_bar).getLayoutParams();
				if(param != null){
					param.height =getTitlebarHeight();
				}
			}
		}
	}

	public final void setTitlebarWidth(MyRelativeLayout parent){
		// Overloads for the two frame classes, which share the same width logic.
		setTheTitlebarWidth(parent);
	}

	public final void setTitlebarWidth(com.teltario.floating.old.ui.MyRelativeLayout parent){
		setTheTitlebarWidth(parent);
	}

	private void setTheTitlebarWidth(ViewGroup parent){
		View the_title_text =parent.findViewById(R.id.title_bar_title_text_view);
		if(the_title_text !=null){
			ViewParent the_title_bar =the_title_text.getParent();
			if(the_title_bar !=null &&
				FloatingTitleBarView.class.isInstance(the_title_bar)){
				ViewGroup.LayoutParams param =((FloatingTitleBarView)the_title_bar).getLayoutParams();
				if(param != null){
					param.width =ViewGroup.LayoutParams.MATCH_PARENT;
				}
			}
		}
	}

	private ViewGroup resetMyRelativeLayout(ViewGroup my_relative_layout){
		// Fills an empty frame: window params, the content, background and resize button. The
		// button is added last so it sits on top.
		my_relative_layout.setLayoutParams(prepareWindowManagerLayoutParams());

		// The content comes from prepareLayout(frame) or else prepareLayout(). The shown code
		// doesn't guard against both returning null.
		View the_layout =prepareLayout(my_relative_layout);
		if(the_layout ==null){
			the_layout =prepareLayout();
		}

		RelativeLayout.LayoutParams resizer_param = null;

		int resizer_side_length;
		if(mFloatingResources ==null){
			resizer_side_length =(int)(36 *getResources().getDisplayMetrics().density);
		}else{
			resizer_side_length =mFloatingResources.getDimensionPixelSize(getFloatingResourcesID("dimen","resizebutton_sidelength"));
		}
		// A new button replaces mResizeButton on every call. With several frames,
		// setResizeButtonVisibility reaches only the one built last.
		mResizeButton = new ImageView(this);

		// Old resources use RelativeLayout rules, with the background on the frame and the button
		// pinned to the bottom-right. The button drawable is loaded only if not cached.
		if(sIsOldR){
			if(the_layout.getLayoutParams() ==null){
				my_relative_layout.addView(the_layout,new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}else{
				my_relative_layout.addView(the_layout);
			}
			if(mBackgroundDrawable == null && mFloatingResources !=null){
				mBackgroundDrawable =mFloatingResources.
					getDrawable(R.drawable.floating_button_back_selector);
			}
			if(mBackgroundDrawable !=null){
				my_relative_layout.setBackgroundDrawable(mBackgroundDrawable);
			}

			resizer_param = new RelativeLayout.LayoutParams(resizer_side_length, resizer_side_length);
			resizer_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			resizer_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mResizeButton.setLayoutParams(resizer_param);

			if(mResizeButtonDrawable == null){
				if(mFloatingResources !=null){
					mResizeButtonDrawable =mFloatingResources.getDrawable(R.drawable.arrow_ic);
				}
			}
		}else{
			// New resources add the content, then a full-size LinearLayout carrying the shadow
			// drawable over it, then the button with gravity bottom-right inset by the same
			// margins as the content.
			FrameLayout.LayoutParams a_frame_layout_params =prepareLayoutParams();
			my_relative_layout.addView(the_layout,a_frame_layout_params);

			LinearLayout linear_layout =new LinearLayout(this);
			linear_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if(mBackgroundDrawable !=null){
				linear_layout.setBackgroundDrawable(mBackgroundDrawable);
			}
			my_relative_layout.addView(linear_layout);

			FrameLayout.LayoutParams resize_layout_params =new FrameLayout.LayoutParams(resizer_side_length,resizer_side_length);
			resize_layout_params.gravity =Gravity.RIGHT|Gravity.BOTTOM;
			if(mFloatingResources ==null){
				resize_layout_params.rightMargin =4;
				resize_layout_params.bottomMargin =16;
			}else{
				if (useXhdpiRes()){
					resize_layout_params.rightMargin = mFloatingResources
						.getInteger(R.integer.floating_layout_rightmargin_xhdpi);
					resize_layout_params.bottomMargin = mFloatingResources
						.getInteger(R.integer.floating_layout_bottommargin_xhdpi);
				}else{
					resize_layout_params.rightMargin = mFloatingResources
						.getInteger(R.integer.floating_layout_rightmargin);
					resize_layout_params.bottomMargin = mFloatingResources
						.getInteger(R.integer.floating_layout_bottommargin);
				}
			}
			mResizeButton.setLayoutParams(resize_layout_params);
		}

		// Done after the content is added, because the title bar is found through the content's
		// title text view.
		setTitlebarHeight(my_relative_layout);

		mResizeButton.setScaleType(ImageView.ScaleType.FIT_END);
		if(mResizeButtonDrawable != null){
			mResizeButton.setBackgroundDrawable(mResizeButtonDrawable);
		}
		// Without a resize listener the button is still added, but hidden with GONE.
		OnResizeListener resize_listener =getResizeListener();
		if(resize_listener !=null){
			mResizeButton.setOnTouchListener(getResizeListener());
		}else{
			setResizeButtonVisibility(View.GONE);
		}
		my_relative_layout.addView(mResizeButton);

		return my_relative_layout;
	}

	private ViewGroup prepareMyRelativeLayout(){
		ViewGroup my_relative_layout;
		// The frame calls bringFront when touched and fallBehind when it loses focus. fallBehind
		// clears focusability only if the window is currently focusable, then dims it.
		FloatingLayout.FocusCallback focus_callback =new FloatingLayout.FocusCallback(){
			public void bringFront(ViewGroup parent){
				FloatingService.this.bringFront(parent);
			}
			public void fallBehind(ViewGroup parent){
				WindowManager.LayoutParams param = (WindowManager.LayoutParams)parent.getLayoutParams();
				if((param.flags &WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) ==0){
					FloatingService.this.updateWindowParamNotFocusable(parent, param);
				}
				FloatingService.this.fadeOut(parent);
			}
		};

		// The frame class has to match the R set chosen in getFloatingResources.
		if(sIsOldR){
			my_relative_layout =new com.teltario.floating.old.ui.MyRelativeLayout(this,focus_callback);
		}else{
			my_relative_layout =new MyRelativeLayout(this,focus_callback);
		}
		return resetMyRelativeLayout(my_relative_layout);
	}

	public final void setResizeButtonVisibility(int visibility){
		// Acts on the button built most recently, so it needs at least one frame to have been
		// built.
		mResizeButton.setVisibility(visibility);
	}

	public final View changeLayout(View layout){
		// Swaps the content of the first frame and returns the removed view on the old-resource
		// path. On the other path it returns null.
		View old_layout =null;
		if(!mLayouts.isEmpty()){
			ViewGroup my_relative_layout =(ViewGroup)mLayouts.get(0);
			int count =my_relative_layout.getChildCount();
			View[] children =new View[count];
			if(sIsOldR){
				if(layout.getLayoutParams()
					== null){
					layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				// The first child that isn't a FloatingTitleBarView is taken to be the old content
				// and removed. The resize button is then re-added so it stays on top.
				if(children.length >0){
					for(int i=0;i<children.length;i++){
						old_layout =my_relative_layout.getChildAt(i);
						if(!FloatingTitleBarView.class.
							isInstance(old_layout)){
							my_relative_layout.removeView(old_layout);
							break;
						}
					}
				}
				my_relative_layout.addView(layout);
				my_relative_layout.removeView(mResizeButton);
				my_relative_layout.addView(mResizeButton);
			}else{
				if(layout.getLayoutParams() == null){
					layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				// Snapshots the children, clears the frame, adds the new content with fresh margin
				// params and re-adds children 1..n, dropping child 0. Example: [old, shadow,
				// button] becomes [new, shadow, button].
				if(children.length >0){
					for(int i=0;i<children.length;i++){
						children[i] =my_relative_layout.getChildAt(i);
					}
					my_relative_layout.removeAllViews();
				}
				my_relative_layout.addView(layout,prepareLayoutParams());
				for(int i=1;i<children.length;i++){
					my_relative_layout.addView(children[i]);
				}
			}
		}
		return old_layout;
	}

	public View changeLayout(View layout,WindowManager.LayoutParams params){
		// The layout's root view is the frame once changeLayout has added it. An attached
		// FloatingLayout root gets the params through the window manager; otherwise they are only
		// set on the view.
		View old_layout =changeLayout(layout);
		View my_relative_layout;
		if(FloatingLayout.class.isInstance(my_relative_layout =layout.getRootView()) &&
			my_relative_layout.getParent() !=null){
			mWindowManager.updateViewLayout(my_relative_layout,params);
		}else{
			my_relative_layout.setLayoutParams(params);
		}
		return old_layout;
	}

	public void adjustWindowPositionWithIME(){
		// Clearing FLAG_LAYOUT_NO_LIMITS keeps the window within the screen while the input method
		// is shown. MSG_REVERT_FLAG_WITH_IME sets it back after 1000 ms.
		if(mLayouts !=null && !mLayouts.isEmpty()){
			View layout =mLayouts.get(0);
			WindowManager.LayoutParams param = (WindowManager.LayoutParams)layout.getLayoutParams();
			if(param !=null && layout.getParent() !=null){
				param.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
				mWindowManager.updateViewLayout(layout,param);
				mHandler.sendEmptyMessageDelayed(MSG_REVERT_FLAG_WITH_IME,1000);
			}
		}
	}

	public final void fadeIn(ViewGroup my_relative_layout) {
		// Focused look: full background alpha, opaque buttons and white text unless the resources
		// override them. Integer alphas are divided by 255, so 204 becomes a button alpha of 0.8.
		boolean dirty =false;
		int background_alpha =255;
		float button_alpha =1.0f;
		int text_color =Color.WHITE;

		if(mFloatingResources != null && !sIsOldR){
			background_alpha =mFloatingResources.getInteger(R.integer.fadein_bg_alpha);
			button_alpha =(float)mFloatingResources.getInteger(R.integer.fadein_button_alpha)/255;
			text_color =mFloatingResources.getColor(R.color.fadein_textcolor);
		}

		View title_bar_back_btn =my_relative_layout.
			findViewById(R.id.title_bar_back_button);
		if(title_bar_back_btn != null
			&&title_bar_back_btn.getAlpha() !=button_alpha){
			title_bar_back_btn.setAlpha(button_alpha);
			dirty =true;
		}
		View title_bar_cancel_btn =my_relative_layout.
			findViewById(R.id.title_bar_close_btn);
		if(title_bar_cancel_btn != null
			&&title_bar_cancel_btn.getAlpha() !=button_alpha){
			title_bar_cancel_btn.setAlpha(button_alpha);
			dirty =true;
		}
		View title_bar_expand_btn =my_relative_layout.
			findViewById(R.id.title_bar_expand_btn);
		if(title_bar_expand_btn != null
			&&title_bar_expand_btn.getAlpha() !=button_alpha){
			title_bar_expand_btn.setAlpha(button_alpha);
			dirty =true;
		}
		// Background, text colour and title bar are changed only if some button's alpha changed. A
		// frame with none of the three buttons, or with buttons already at the target alpha, is
		// left untouched.
		if(dirty){
			Drawable back_ground 
				=my_relative_layout.getBackground();
			if(back_ground != null){
				back_ground.setAlpha(background_alpha);
			}
			TextView text_view =(TextView)my_relative_layout.
				findViewById(R.id.title_bar_title_text_view);
			if(text_view !=null){
				text_view.setTextColor(text_color);
			}
			ViewParent title_bar 
				=text_view != null ? text_view.getParent() : null;
			// The focused title bar drawable is loaded lazily, the _xhdpi one on dense screens,
			// and is shared by all frames.
			if(FloatingTitleBarView.class.
				isInstance(title_bar)){
				if(mTitleBarFocusedBackgroundDrawable == null
					&& mFloatingResources != null){
					if (useXhdpiRes()){
						mTitleBarFocusedBackgroundDrawable =mFloatingResources.
							getDrawable(R.drawable.title_bar_xhdpi);
					}else{
						mTitleBarFocusedBackgroundDrawable =mFloatingResources.
							getDrawable(getFloatingResourcesID("drawable","title_bar"));
					}
				}
				if(mTitleBarFocusedBackgroundDrawable != null){
					((FloatingTitleBarView)title_bar).
						setBackgroundDrawable(
							mTitleBarFocusedBackgroundDrawable
						);
				}
			}
		}
	}

	public int getBorderResourceID() {
		return 0;
	}

	public final void fadeOut(ViewGroup my_relative_layout) {
		// Unfocused look mirrors fadeIn. The defaults are a background alpha of 153 (60%), buttons
		// at 0.4 and grey text, and it uses the same dirty rule.
		boolean dirty =false;
		int background_alpha =153;
		float button_alpha =0.4f;
		int text_color =0xFF959595;

		if(mFloatingResources != null && !sIsOldR){
			background_alpha =mFloatingResources.getInteger(R.integer.fadeout_bg_alpha);
			button_alpha =(float)mFloatingResources.getInteger(R.integer.fadeout_button_alpha)/255;
			text_color =mFloatingResources.getColor(R.color.fadeout_textcolor);
		}

		View title_bar_back_btn =my_relative_layout.
			findViewById(R.id.title_bar_back_button);
		if(title_bar_back_btn != null
			&&title_bar_back_btn.getAlpha() !=button_alpha){
			title_bar_back_btn.setAlpha(button_alpha);
			dirty =true;
		}
		View title_bar_cancel_btn =my_relative_layout.
			findViewById(R.id.title_bar_close_btn);
		if(title_bar_cancel_btn != null
			&&title_bar_cancel_btn.getAlpha() !=button_alpha){
			title_bar_cancel_btn.setAlpha(button_alpha);
			dirty =true;
		}
		View title_bar_expand_btn =my_relative_layout.
			findViewById(R.id.title_bar_expand_btn);
		if(title_bar_expand_btn != null
			&&title_bar_expand_btn.getAlpha() !=button_alpha){
			title_bar_expand_btn.setAlpha(button_alpha);
			dirty =true;
		}
		if(dirty){
			Drawable back_ground 
				=my_relative_layout.getBackground();
			if(back_ground != null){
				back_ground.setAlpha(background_alpha);
			}
			TextView text_view =(TextView)my_relative_layout.
				findViewById(R.id.title_bar_title_text_view);
			if(text_view !=null){
				text_view.setTextColor(text_color);
			}
			ViewParent title_bar 
				=text_view != null ? text_view.getParent() : null;
			if(FloatingTitleBarView.class.
				isInstance(title_bar)){
				if(mTitleBarUnFocusedBackgroundDrawable == null
					&& mFloatingResources != null){
					if (useXhdpiRes()){
						mTitleBarUnFocusedBackgroundDrawable =mFloatingResources.
							getDrawable(R.drawable.title_bar2_xhdpi);
					}else{
						mTitleBarUnFocusedBackgroundDrawable =mFloatingResources.
							getDrawable(getFloatingResourcesID("drawable","title_bar2"));
					}
				}
				if(mTitleBarUnFocusedBackgroundDrawable != null){
					((FloatingTitleBarView)title_bar).
						setBackgroundDrawable(
							mTitleBarUnFocusedBackgroundDrawable
						);
				}
			}
		}
	}

	protected final void fadeOut(int layout_index){
		// Index-based variant, used by the focus receiver while it walks mLayouts.
		fadeOut((ViewGroup)mLayouts.get(layout_index));
	}

	protected final void fadeOutAndClose(String view_toString){
		// Finds the frame whose toString equals the given string and schedules its removal after
		// ANIMATION_DURATION. If no frame matches, nothing happens.
		Iterator<View> itr =mLayouts.iterator();
		int index =0;
		while(itr.hasNext()){
			View layout =itr.next();
			if(layout.toString().
				equals(view_toString)){
				Message msg =Message.obtain(mHandler, MSG_ANIMATION_FADE_OUT_AND_CLOSE);
				msg.arg1 =index;
				mHandler.sendMessageDelayed(msg,ANIMATION_DURATION);
				break;
			}
			index++;
		}
	}

	private boolean bringFront(ViewGroup layout,long last_ontouchdown_time){
		boolean result =true;
		// Returns false for a detached frame. An attached frame is always brightened, but focus is
		// moved only when another window has taken it since.
		if(layout.getParent() == null){
			result =false;
		}else{
			fadeIn(layout);
			if(((FloatingLayout)layout).
				getSomeoneGetFocus()){
				((FloatingLayout)layout).setSomeoneGetFocus(false);
				WindowManager.LayoutParams param = (WindowManager.LayoutParams)layout.getLayoutParams();
				// Removing and re-adding the window puts it on top of the other windows. When
				// mNoNeedRemoveThenAdd is set, the flags are only updated in place.
				if(!mNoNeedRemoveThenAdd){
					updateWindowParamFlagsFocusable(layout,param);
					windowManagerRemoveViewImmediate(layout);
					windowManagerAddView(layout,param);
				}else{
					updateWindowParamFocusable(layout,param);
				}
				// Focus is announced before the position is saved, so the other windows fade out
				// and lower their priority.
				sendFocusedBroadcast(layout.toString(),
					last_ontouchdown_time);
				writePosition(param.x,param.y);
			}
		}
		return result;
	}

	private boolean bringFront(ViewGroup layout){
		// Uses the frame's own last touch time as the announced time.
		return bringFront(
			layout,
			((FloatingLayout)layout).
			getLastOnTouchDownTime()
		);
	}

	private boolean forceBringFront(ViewGroup layout,long last_ontouchdown_time){
		// A detached frame is re-added as focusable and returns true. An attached frame goes
		// through bringFront and returns false, whatever bringFront did.
		boolean result =false;
		if(layout.getParent() == null){
			result =true;
			fadeIn(layout);
			((FloatingLayout)layout).setSomeoneGetFocus(false);
			WindowManager.LayoutParams param = (WindowManager.LayoutParams)layout.getLayoutParams();
			updateWindowParamFlagsFocusable(layout,param);
			windowManagerAddView(layout,param);
			sendFocusedBroadcast(layout.toString(),
				last_ontouchdown_time);
			writePosition(param.x,param.y);
		}else{
			bringFront(layout,last_ontouchdown_time);
		}
		return result;
	}

	protected final void writePosition(int x,int y){
		// Rewrites X= and Y= in place if both lines exist, otherwise writes a fresh two-line file.
		// Any other lines are not copied back.
		boolean x_written,y_written;
		x_written =y_written =false;
		try{
			// FileReader throws when the file is missing, and the catch then skips the write, so
			// this relies on preparePositionFile having created the file.
			BufferedReader br =new BufferedReader(new FileReader(mPositionFile));
			String all ="";
			while(br.ready()){
				String line =br.readLine();
				if(line !=null){
					if(line.startsWith("X=")){
						all +="X="+x+"\n";
						x_written =true;
					}else if(line.startsWith("Y=")){
						all +="Y="+y+"\n";
						y_written =true;
					}
				}
			}
			br.close();
			BufferedWriter bw =new BufferedWriter(new FileWriter(mPositionFile));
			if(x_written &&y_written){
				bw.write(all);
			}else{
				bw.write("X="+x+"\n"+"Y="+y+"\n");
			}
			bw.flush();
			bw.close();
		}catch(IOException e){
		}
	}

	private int[] readPosition(){
		// Starts from the default start position and overrides it with any X=/Y= values found; a
		// later line wins. Example: "X=120" gives x=120.
		int[] result =new int[2];
		result[0] =getStartPositionX();
		result[1] =getStartPositionY();
		// An IOException keeps whatever was parsed so far. A non-numeric value is not caught here.
		boolean file_existed =mPositionFile.exists();
		try{
			if(file_existed){
				BufferedReader br =new BufferedReader(new FileReader(mPositionFile));
				while(br.ready()){
					String line =br.readLine();
					if(line !=null){
						if(line.startsWith("X=")){
							String x =line.substring(2);
							if(x.length()>0){
								result[0] =Integer.parseInt(x);
							}
						}else if(line.startsWith("Y=")){
							String y =line.substring(2);
							if(y.length()>0){
								result[1] =Integer.parseInt(y);
							}
						}
					}
				}
				br.close();
			}
		}catch(IOException e){
		}
		return result;
	}

	private void adjustStartPosition(WindowManager.LayoutParams param,Configuration configuration,float density){
		// Keeps the horizontal centre on screen. Example: width 1200 px, window 600, x 1000:
		// 1000+300 > 1200, so x = 900. x is never below -300, so at most half the window is
		// off-screen.
		if((param.x +param.width /2)
			>configuration.screenWidthDp *density){
			param.x = (int)(configuration.screenWidthDp *density -(param.width /2));
		}else if((param.x +param.width /2) <0){
			param.x =-(param.width /2);
		}

		// Keeps the title bar's height inside the bottom edge and y at or above 0.
		int title_bar_height =getTitlebarHeight();
		if((param.y +title_bar_height)
			>configuration.screenHeightDp *density){
			param.y = (int)(configuration.screenHeightDp *density -title_bar_height);
		}else if(param.y <0){
			param.y =0;
		}
	}

	private void checkStartPositionAndWrite(WindowManager.LayoutParams param ){
		Resources resources =getResources();
		Configuration configuration =resources.getConfiguration();
		float density =resources.getDisplayMetrics().density;
		// A window overflowing both the right and bottom edges goes back to the default start
		// position. Partial overflow is only clamped, and the result is saved either way.
		if((param.x +param.width)
			>configuration.screenWidthDp *density &&
			(param.y +param.height)
			>configuration.screenHeightDp *density){
			param.x =getStartPositionX();
			param.y =getStartPositionY();
		}else{
			adjustStartPosition(param,configuration,density);
		}
		writePosition(param.x,param.y);
	}

	private void adjustStartPositionAndWrite(WindowManager.LayoutParams param ){
		// Used for drag-to-launch, where the dropped position is always clamped instead of reset.
		Resources resources =getResources();
		Configuration configuration =resources.getConfiguration();
		float density =resources.getDisplayMetrics().density;
		adjustStartPosition(param,configuration,density);
		writePosition(param.x,param.y);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Branches on the intent: notification tap, close button, app-launch notice, or the
		// default start/show path. START_STICKY lets the system restart the service with a null
		// intent, which takes the default path.
		super.onStartCommand(intent, flags, startId);
		if(intent !=null && 
			intent.getBooleanExtra(BY_NOTIFICATION,false)){
			if(!mLayouts.isEmpty()){
				forceBringFront((ViewGroup)mLayouts.get(0),Long.MAX_VALUE);
			}
		}else if(intent !=null &&
			intent.getStringExtra(BY_CLOSE_BUTTON) !=null){
			// With a single frame the service stops and passes focus to another window. With more
			// frames only the matching one is closed after the delay.
			if(mLayouts.size() ==1){
				stopSelfAndSendGiveFocus();
			}else{
				fadeOutAndClose(intent.getStringExtra(BY_CLOSE_BUTTON));
			}
		}else if(intent != null &&
			ACTION_AP_LAUNCHED.equals(intent.getAction())){
			onAPLaunched();
			if(sIsOldR){
				sendBroadcast(
					new Intent().
					setAction(ACTION_KEYEVENT_HOME)
				);
			}
		}else{
			// Foreground status is requested on every default start unless setHiddenService is in
			// use.
			if(mSetHiddenService == null){
				startForegroundCompat(getNotificationID(),mNotification);
			}
			ViewGroup layout;
			if(mLayouts.isEmpty()){
				mLayouts.add(prepareMyRelativeLayout());
			}
			layout =(ViewGroup)mLayouts.get(0);
			// A detached frame is positioned, attached and announced. An already attached frame is
			// only brought to the front.
			if(layout.getParent() == null){
				WindowManager.LayoutParams param = (WindowManager.LayoutParams)layout.getLayoutParams();
				if(param ==null){
					param =prepareWindowManagerLayoutParams();
					layout.setLayoutParams(param);
				}
				if(intent != null &&ACTION_ON_DRAG2LAUNCH.equals(intent.getAction())){
					// Centres the window on the drop point. A drop at (500, 700) with a 740 x 952
					// window gives x=130 and y=224, which is then clamped.
					param.x =intent.getIntExtra(EXTRA_COOR_X,param.x) -param.width /2;
					param.y =intent.getIntExtra(EXTRA_COOR_Y,param.y) -param.height /2;
					adjustStartPositionAndWrite(param);
				}else{
					checkStartPositionAndWrite(param);
				}
				windowManagerAddView(layout, param);
				// Announces with Long.MAX_VALUE, so no other window's touch time is greater, and
				// all of them fade out instead of taking focus back.
				sendFocusedBroadcast(layout.toString(),Long.MAX_VALUE);
			}else{
				bringFront(layout,Long.MAX_VALUE);
			}
		}
		return START_STICKY;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The height is captured before the resources are reloaded, because getTitlebarHeight
		// would afterwards use the new configuration.
		int old_titlebar_height =mLastTitlebarHeight;
		mFloatingResources =getFloatingResources(getResources());
		// Below the smallest-width threshold (a resource value, or 533 dp) the service stops.
		// Example: a 360 dp wide screen closes every window.
		if(newConfig.smallestScreenWidthDp <(mFloatingResources != null && !sIsOldR ?mFloatingResources.getInteger(R.integer.smallestPadScreenWidthDp) :533)){
			stopSelfByDDS(old_titlebar_height);
			return;
		}
		onConfigurationChangedBefore(newConfig);
		Configuration configuration =getResources().getConfiguration();
		//Check and adjust the window position.
		if(mScreenOrientation !=configuration.orientation){
			// On rotation every frame is clamped to the new screen size. Its horizontal centre and
			// title bar stay visible, and its width and height are capped at the screen size.
			mScreenOrientation =configuration.orientation;
			mIsOrientationChanged =true;
			Iterator<View> itr =mLayouts.iterator();
			while(itr.hasNext()){
				View layout =itr.next();
				int x, y, layout_width, layout_height;
				WindowManager.LayoutParams param = (WindowManager.LayoutParams)layout.getLayoutParams();
				DisplayMetrics metrics =new DisplayMetrics();
				mWindowManager.getDefaultDisplay().getMetrics(metrics);
				float screenHeightPixels =newConfig.screenHeightDp *metrics.density;
				float screenWidthPixels =newConfig.screenWidthDp *metrics.density;
				// Example: new width 1280 px, window 800 at x 1100: min(1100, 1280-400) gives x =
				// 880.
				x =(int)Math.min(param.x, screenWidthPixels -(param.width /2));
				y =(int)Math.min(param.y, screenHeightPixels -getTitlebarHeight());
				if(x <-(param.width /2)){
					x =-(param.width /2);
				}
				layout_width =param.width;
				if(layout_width >screenWidthPixels){
					layout_width =(int)screenWidthPixels;
				}
				if(y <0){
					y =0;
				}
				layout_height =param.height;
				if(layout_height >screenHeightPixels){
					layout_height =(int)screenHeightPixels;
				}
				param.x =x;
				param.y =y;
				param.width =layout_width;
				param.height =layout_height;
				if(layout.getParent() != null){
					mWindowManager.updateViewLayout(layout,param);
				}
			}
		}
		// On a locale change the notification is dropped, the frames are rebuilt if allowed and
		// the notification is rebuilt, so its text follows the new language.
		if(!mLocaleLanguage.
			equals(configuration.locale.getDisplayName())){
			mLocaleLanguage =configuration.locale.getDisplayName();
			mIsLocaleChanged =true;
			if(mSetHiddenService == null){
				stopForegroundCompat(getNotificationID());
			}

			if(mRecreateWhenLocaleChanged){
				ViewGroup layout;
				int count =mLayouts.size();
				// Cached drawables are cleared so they are reloaded. Each frame is then emptied
				// and refilled in place, keeping its window params and someone-get-focus flag, and
				// unfocused frames are dimmed again.
				if(!mNoNeedRemoveThenAdd){
					mBackgroundDrawable =null;
					mResizeButtonDrawable =null;
					mTitleBarFocusedBackgroundDrawable =null;
					mTitleBarUnFocusedBackgroundDrawable =null;
					for(int i =0;i <count;i++){
						layout =(ViewGroup)mLayouts.get(i);
						mResizeButton =null;
						WindowManager.LayoutParams layout_params =(WindowManager.LayoutParams) layout.getLayoutParams();
						boolean someone_get_focus =
							((FloatingLayout)layout).getSomeoneGetFocus();
						layout.removeAllViews();
						layout =resetMyRelativeLayout(layout);
						layout.setLayoutParams(layout_params);
						((FloatingLayout)layout).setSomeoneGetFocus(someone_get_focus);
						if((layout_params.flags &WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) ==WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE){
							fadeOut(layout);
						}
					}
				}else{
					// When windows don't need remove-then-add, only the content and title bar
					// height change. The frame, background and resize button are kept.
					for(int i =0;i <count;i++){
						View new_layout;
						layout =(ViewGroup)mLayouts.get(i);
						new_layout =prepareLayout(layout);
						if(new_layout ==null){
							new_layout =prepareLayout();
						}
						changeLayout(new_layout);
						setTitlebarHeight(layout);
						if((((WindowManager.LayoutParams)layout.getLayoutParams()).flags &WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) ==WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE){
							fadeOut(layout);
						}
					}
				}
			}

			if(mSetHiddenService == null){
				mNotification =getNotification();
				startForegroundCompat(getNotificationID(), mNotification);
			}
		}
		// The hook runs before the change flags are reset, so it can still read them.
		onConfigurationChangedAfter(newConfig);
		mIsOrientationChanged =false;
		mIsLocaleChanged =false;
	}

	public abstract void onConfigurationChangedBefore(Configuration newConfig);

	public abstract void onConfigurationChangedAfter(Configuration newConfig);

	public final void stopSelfAndSendGiveFocus(){
		// onDestroy reads this flag and sends the give-focus broadcast for each attached window.
		mSendGiveFocus =true;
		stopSelf();
	}

	public final void stopSelfByDDS(int old_titlebar_height){
		// onDestroy saves the position using the title bar height from before the configuration
		// change.
		mStopByDDS =true;
		mTitlebarHeightBeforeDDS =old_titlebar_height;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// Foreground status ends and both receivers are unregistered first, so this service can't
		// answer its own give-focus broadcast.
		super.onDestroy();
		if(mSetHiddenService != null){
			mSetHiddenServiceArgs[0] = Boolean.valueOf(false);
			invokeMethod(mSetHiddenService,mSetHiddenServiceArgs);
		}else{
			stopForegroundCompat(getNotificationID());
		}
		unregisterReceiver(mReceiver);
		unregisterReceiver(mOrderedReceiver);
		View layout;
		int titlebar_height;
		Iterator<View> itr =mLayouts.iterator();
		while(itr.hasNext()){
			layout =itr.next();
			if(layout.getParent() == null){
				continue;
			}
			WindowManager.LayoutParams params =(WindowManager.LayoutParams)layout.getLayoutParams();
			// Subtracting the title bar height undoes the offset that
			// prepareWindowManagerLayoutParams added when restoring. Detached frames are skipped
			// and their position is not saved.
			if(mStopByDDS &&mTitlebarHeightBeforeDDS >0){
				titlebar_height =mTitlebarHeightBeforeDDS;
			}else{
				titlebar_height =getTitlebarHeight();
			}
			writePosition(params.x -titlebar_height,params.y -titlebar_height);
			windowManagerRemoveViewImmediate(layout);
			if(mSendGiveFocus){
				sendGiveFocusBroadcast();
			}
		}
		// Every reference is cleared after removal, so nothing may use this instance afterwards.
		mLayouts.clear();
		mLayouts =null;
		mWindowManager =null;
		mSetForegroundArgs =null;
		mStartForegroundArgs =null;
		mStopForegroundArgs =null;
		mSetHiddenServiceArgs =null;
		mNM =null;
		mNotification =null;
		mSetForeground =null;
		mStartForeground =null;
		mStopForeground =null;
		mSetHiddenService =null;
		mReceiver =null;
		mOrderedReceiver =null;
		mLocaleLanguage =null;
		mOrderedIntentFilter =null;
		// Pending close, focus and priority messages are removed before the handler reference is
		// dropped.
		mHandler.removeMessages(MSG_ANIMATION_FADE_OUT_AND_CLOSE);
		mHandler.removeMessages(MSG_REQUEST_FOCUS);
		mHandler.removeMessages(MSG_UPDATE_BROADCAST_FILTER_PRIORITY);
		mHandler =null;
		mPositionFile =null;
		mFloatingResources =null;
		mBackgroundDrawable =null;
		mResizeButtonDrawable =null;
		mTitleBarFocusedBackgroundDrawable =null;
		mTitleBarUnFocusedBackgroundDrawable =null;
		mResizeButton =null;
		mTheRClasses =null;
		System.gc();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through startService intents and
		// broadcasts.
		return null;
	}

	/**
	 * Handles focus announcements, phone state changes and home/media-frame events.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Announcements from this same class are ignored. Any other class makes this one lower
			// its priority by one, floored at -1000, and re-register.
			String action =intent.getAction();
			if(ACTION_I_GET_FOCUS.equals(action)){
				String this_classname =FloatingService.this.getClass().getName();
				String ap_classname =intent.getStringExtra(EXTRA_CLASS_NAME);
				if(this_classname.equals(ap_classname)){
				}else{
					int new_priority =Math.max(IntentFilter.SYSTEM_LOW_PRIORITY,mOrderedIntentFilter.getPriority()-1);
					mOrderedIntentFilter.setPriority(new_priority);
				 	mHandler.sendEmptyMessageDelayed(MSG_UPDATE_BROADCAST_FILTER_PRIORITY,0);

					// Each frame is marked as having lost focus. A frame touched later than the
					// announced time takes focus back at once; the others become not focusable and
					// are dimmed.
					Iterator<View> itr =mLayouts.iterator();
					int index =0;
					while(itr.hasNext()){
						ViewGroup layout =(ViewGroup)itr.next();
						((FloatingLayout)layout).setSomeoneGetFocus(true);
						// With the default of Long.MAX_VALUE no touch time is greater, so a
						// missing extra always leads to fading out.
						if(((FloatingLayout)layout)
							.getLastOnTouchDownTime() >intent.
							getLongExtra(
								EXTRA_LAST_ONTOUCHDOWNTIME,
								Long.MAX_VALUE
							)){
							bringFront(layout);
						}else{
							if(layout.getParent() != null){
								WindowManager.LayoutParams params =(WindowManager.LayoutParams)layout.getLayoutParams();
								if(params != null &&
									(params.flags &WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
									!=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE){
									updateWindowParamNotFocusable(layout, params);
								}
								fadeOut(index);
							}
						}
						index++;
					}
				}
			}else if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.
				equals(action)){
				// A non-idle state removes the first window and reverses priority. The later idle
				// state sends ACTION_RE_ADDVIEW_DOCKING, which the ordered receiver uses to re-add
				// it.
				String state =null;
				if(intent.hasExtra(TelephonyManager.EXTRA_STATE)){
					state =intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				}
				if(state !=null && state.equals(TelephonyManager.EXTRA_STATE_IDLE) &&
					mReAddWhenPhoneIdle){
					Intent broadcast =new Intent();
					broadcast.setAction(ACTION_RE_ADDVIEW_DOCKING);
					FloatingService.this.sendOrderedBroadcast(broadcast,null);
				}else if(!TelephonyManager.EXTRA_STATE_IDLE.equals(state) && mLayouts != null && !mLayouts.isEmpty()){
					View layout =mLayouts.get(0);
					if(layout.getParent() != null){
						FloatingService.this.windowManagerRemoveViewImmediate(mLayouts.get(0));
						FloatingService.this.reverseIntentFilterPriority();
						mHandler.sendEmptyMessageDelayed(MSG_UPDATE_BROADCAST_FILTER_PRIORITY,0);
						mReAddWhenPhoneIdle =true;
					}
				}
			}else if(sIsOldR &&
				(!ACTION_KEYEVENT_HOME.equals(action) &&
					!ACTION_MEDIAFRAME_START.equals(action))
			){
			}else if(mLayouts != null && !mLayouts.isEmpty()){
				// Reached for MEDIAFRAME_START, and for the home action with old resources. With
				// old resources any other action is ignored by the empty branch above.
				View layout =mLayouts.get(0);
				if(layout.getParent() != null){
					mWasHomeClickFlag =true;
					FloatingService.this.windowManagerRemoveViewImmediate(mLayouts.get(0));
					FloatingService.this.reverseIntentFilterPriority();
					mHandler.sendEmptyMessageDelayed(MSG_UPDATE_BROADCAST_FILTER_PRIORITY,0);
				}
			}
		}
	}

	/**
	 * Handles the two ordered broadcasts at the current priority of mOrderedIntentFilter.
	 */
	private class MyOrderedBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action =intent.getAction();
			if(ACTION_SOMEONE_SHOULD_GET_FOCUS.equals(action)){
				//Another floating window gave up the focus: take it and stop the ordered broadcast here.
				if(!mLayouts.isEmpty()){
					ViewGroup layout =(ViewGroup)mLayouts.get(0);
					if(layout != null &&
						layout.getParent() !=null){
						fadeIn(layout);
						((FloatingLayout)layout).setSomeoneGetFocus(false);
						WindowManager.LayoutParams param =(WindowManager.LayoutParams)layout.getLayoutParams();
						// The position is saved whenever this window takes focus, and the window
						// is made focusable only if it wasn't already.
						writePosition(param.x,param.y);
						if((param.flags &WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) ==WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE){
							updateWindowParamFocusable(layout, param);
						}
						// Goes back to top priority so this window keeps answering first.
						mOrderedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
						mHandler.sendEmptyMessageDelayed(MSG_UPDATE_BROADCAST_FILTER_PRIORITY,0);
						abortBroadcast();
					}
				}
			}else if(ACTION_RE_ADDVIEW_DOCKING.equals(action) &&
				(
					mWasHomeClickFlag ||
					mReAddWhenPhoneIdle
				)){
				// Only a service that removed its own window acts. It reverses priority again,
				// which undoes the earlier reversal (e.g. 1000 to 0 and back to 1000), then
				// re-attaches every detached frame with its existing params.
				mWasHomeClickFlag =false;
				mReAddWhenPhoneIdle =false;
				FloatingService.this.reverseIntentFilterPriority();
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_BROADCAST_FILTER_PRIORITY,0);
				Iterator<View> itr =mLayouts.iterator();
				while(itr.hasNext()){
					View layout =itr.next();
					if(layout.getParent() == null){
						FloatingService.this.windowManagerAddView(layout,layout.getLayoutParams());
					}
				}
			}
		}
	}

	/**
	 * Fallback content used when prepareLayout(ViewGroup) returns null. getNotificationID is the
	 * ID used for the foreground notification.
	 */
	public abstract View prepareLayout();
	public abstract int getNotificationID();
	public abstract void onBackPressed();
}
