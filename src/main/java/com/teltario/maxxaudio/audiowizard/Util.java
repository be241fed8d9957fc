/*
 * Holds shared constants and static helpers: MODE_* indices for the sound modes, the WAVESFX media
 * type and output mode codes they map onto, intent action strings, and debug logging wrappers.
 * getMediaType turns a MODE_* index into its media type code, and getMediaTypeString gives the
 * name of that same constant as text. Every member is static, so callers use them without an
 * instance; lockScreen is the only non-final field, and its value is shared by every caller.
 */
package com.teltario.maxxaudio.audiowizard;

import android.util.Log;

public class Util {
	final static boolean D = false;
	final static String TAG = "AudioWizard";
	
	public static final int MODE_UNKNOWN = -1;
	public static final int MODE_OFF = 0;
	public static final int MODE_MUSIC = 1;
	public static final int MODE_MOVIE = 2;
	public static final int MODE_GAMING = 3;
	public static final int MODE_SPEECH = 4;
	public static final int MODE_RECORDING = 5;
	
	public static final int WAVESFX_MEDIA_TYPE_UNKNOWN = -1;
	public static final int WAVESFX_MEDIA_TYPE_MUSIC = 0;
	public static final int WAVESFX_MEDIA_TYPE_MOVIE = 1;
	public static final int WAVESFX_MEDIA_TYPE_GAMES = 2;
	public static final int WAVESFX_MEDIA_TYPE_OFF = 4;
	/**
	 * SPEECH and RECORDING share code 3, so getMediaType maps both MODE_SPEECH and MODE_RECORDING
	 * to the same media type.
	 */
	public static final int WAVESFX_MEDIA_TYPE_SPEECH = 3;
	public static final int WAVESFX_MEDIA_TYPE_RECORDING = 3;
	
	public static final int WAVESFX_OUTPUT_MODE_EARPIECE = 0;
	public static final int WAVESFX_OUTPUT_MODE_SPEAKER = 1;
	public static final int WAVESFX_OUTPUT_MODE_HEADPHONES = 2;
	public static final int WAVESFX_OUTPUT_MODE_ASUS_PADPHONE_TABLET = 3;
	public static final int WAVESFX_OUTPUT_MODE_EXTERNAL_SPEAKER = 4;
	
	/**
	 * Indexed by the WAVESFX_OUTPUT_MODE_* values, so position 2 holds "HEADPHONES" for
	 * WAVESFX_OUTPUT_MODE_HEADPHONES; the order must follow those constants.
	 */
	public static final String[] WAVESFX_OUTPUT_DEVICENAME = {"EARPIECE","SPEAKER","HEADPHONES","TABLET","EXTERNAL_SPEAKER"};
	public static final String[] headsetSupportedDevices = new String[]{"PadFone","K00G"};
	static final boolean canApplyHeadset = false;
	public static final String[] padphoneSeriousDevices = new String[]{"PadFone"};
	
	static final boolean canApplyLoadOffPreset = true;
	
	public static boolean lockScreen = false;
	
	static final boolean VIEW_FLOAT = true;
	
	public static final int LOG_VERBOSE = Log.VERBOSE;
	public static final int LOG_ERROR = Log.ERROR;
	
	public static final String ACTION_START_FLOAT_VIEW = "com.teltario.maxxaudio.action.START_FLOATING_VIEW";
	public static final String ACTION_CHANGE_EFFECT_MODE = "com.teltario.maxxaudio.action.CHANGE_EFFECT_MODE";
	
	/**
	 * Converts a MODE_* index into its WAVESFX media type, for example MODE_OFF (0) to 4. An index
	 * outside 0 to 5 returns WAVESFX_MEDIA_TYPE_UNKNOWN.
	 */
	public static int getMediaType(int asus_sound_mode_index){
		// Starts at UNKNOWN so that an index with no matching case returns -1.
		int return_value = WAVESFX_MEDIA_TYPE_UNKNOWN;
		
		switch(asus_sound_mode_index){
		case MODE_OFF:
			return_value = WAVESFX_MEDIA_TYPE_OFF;
			break;
		case MODE_MUSIC:
			return_value = WAVESFX_MEDIA_TYPE_MUSIC;
			break;
		case MODE_MOVIE:
			return_value = WAVESFX_MEDIA_TYPE_MOVIE;
			break;
		case MODE_GAMING:
			return_value = WAVESFX_MEDIA_TYPE_GAMES;
			break;
		case MODE_SPEECH:
			return_value = WAVESFX_MEDIA_TYPE_SPEECH;
			break;
		case MODE_RECORDING:
			return_value = WAVESFX_MEDIA_TYPE_RECORDING;
			break;			
		}
			
		return return_value;
	}
	
	/**
	 * Has the same cases as getMediaType but returns the constant's name instead of its value; an
	 * index outside 0 to 5 keeps the initial value.
	 */
	public static String getMediaTypeString(int asus_sound_mode_index){
		String return_value = "";
		
		switch(asus_sound_mode_index){
		case MODE_OFF:
			return_value = "WAVESFX_MEDIA_TYPE_OFF";
			break;
		case MODE_MUSIC:
			return_value = "WAVESFX_MEDIA_TYPE_MUSIC";
			break;
		case MODE_MOVIE:
			return_value = "WAVESFX_MEDIA_TYPE_MOVIE";
			break;
		case MODE_GAMING:
			return_value = "WAVESFX_MEDIA_TYPE_GAMES";
			break;
		case MODE_SPEECH:
			return_value = "WAVESFX_MEDIA_TYPE_SPEECH";
			break;
		case MODE_RECORDING:
			return_value = "WAVESFX_MEDIA_TYPE_RECORDING";
			break;			
		}
			
		return return_value;
	}
	
	/**
	 * Logs at debug level with a suffix chosen by status, for example "init : successful." when
	 * status is true; it logs whatever D is set to.
	 */
	public static void LOGP(String tag, String message, boolean status){
		if(status)
			Log.d(tag,message+" : successful.");
		else
			Log.d(tag,message+" : failed.");
	}
	
	/**
	 * Logs the message unchanged at debug level.
	 */
	public static void LOGP(String tag, String message){
		Log.d(tag,message);
	}
}
