/*
 * Static helpers for connection state, lenient JSON parsing, session query strings, and reading or
 * switching mobile data. Connection checks read ConnectivityManager. The JSON helpers return null
 * instead of throwing. The mobile data methods choose a path by API level and call non-public
 * platform methods through reflection, logging or printing failures rather than passing them on.
 * The int constants name connection types and timeouts in milliseconds used by the network tasks.
 */
package in.bravatia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import in.bravatia.MainActivity;

public class NetworkTools {

	/**
	 * Values returned by activeConnectionType.
	 */
	public final static int NONE = 0;
	public final static int WIFI = 1;
	public final static int MOBILEDATA = 2;

	/**
	 * Timeouts in milliseconds. JSONWebTask, for example, uses one as its connect timeout and
	 * twice it as its read timeout.
	 */
	public final static int SMALL_TIMEOUT = 2000;
	public final static int MID_TIMEOUT = 5000;
	public final static int LONG_TIMEOUT = 8000;

	
	/**
	 * True if any network of any type reports CONNECTED, not only the active one.
	 */
	public static boolean internetConnectionAvailableFull(Context context) {
		boolean retValue = false;
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			NetworkInfo infos[] = conn.getAllNetworkInfo();
			if (infos != null)
				for (NetworkInfo i : infos)
					if (i.getState() == NetworkInfo.State.CONNECTED) {
						retValue = true;
						break;
					}
		}
		return retValue;
	}
	
	/**
	 * Only mobile and Wi-Fi count. A connected active network of any other type gives NONE and so
	 * false.
	 */
	public static boolean internetConnectionAvailable(Context context){
		return !(activeConnectionType(context) == NONE);
	}

	public static int activeConnectionType(Context context) {
		int connNet = NONE;
		// Any exception, such as a missing manager, is logged and results in NONE.
		try {
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conn.getActiveNetworkInfo();
			if (info != null)
				if (info.isConnected())
					switch (info.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
						connNet = MOBILEDATA;
						break;
					case ConnectivityManager.TYPE_WIFI:
						connNet = WIFI;
						break;
					default:
						break;
					}
		} catch (Exception ex) {
			Log.e("Localizador", "activeConnectionType ", ex);
		}
		return connNet;
	}
	
	public static JSONObject getJSONObject(String jsonString) {
		JSONObject query;

		try {
			// Malformed JSON, or a top-level array, makes this throw, and null is returned.
			query = new JSONObject(jsonString);
		} catch (Exception e) {
			query = null;
		}
		return query;
	}

	/**
	 * The session parameters that the server's device calls take, from the kept settings.
	 */
	public static String sessionQuery(SharedPreferences sp) throws UnsupportedEncodingException {
		// Missing keys give empty parameter values. Each value is URL-encoded with the
		// MainActivity.UTF8 charset, so a space becomes '+'.
		return "?sess_username=" + URLEncoder.encode(sp.getString(MainActivity.USERNAME, ""), MainActivity.UTF8) +
				"&sess_key=" + URLEncoder.encode(sp.getString(MainActivity.GLOBAL_DEVICE_ID, ""), MainActivity.UTF8) +
				"&sess_session_id=" + URLEncoder.encode(sp.getString(MainActivity.SESSION_ID, ""), MainActivity.UTF8);
	}

	public static JSONArray getJSONArray(String jsonString) {
		JSONArray query;

		try {
			// Returns null when the text is not a JSON array.
			query = new JSONArray(jsonString);
		} catch (Exception e) {
			query = null;
		}
		return query;
	}

	/**
	 * Below Lollipop this uses the ConnectivityManager path, otherwise the TelephonyManager one.
	 * Neither path throws to the caller.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setMobileDataEnabledLegacy(context, enabled);
		}
		else {
			setMobileDataEnabledNew(context, enabled);
		}
	}
		
	public static void setMobileDataEnabledLegacy(Context context, boolean enabled){
		ConnectivityManager dataManager;
		dataManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		try {
			// Gets the manager's private mService field, then calls that service's setter by
			// reflection.
			Class internalClass = Class.forName(dataManager.getClass().getName());
			Field serviceField = internalClass.getDeclaredField("mService");
			 
			serviceField.setAccessible(true);
			 
			Object internalService = serviceField.get(dataManager);
			 
			internalClass =  Class.forName(internalService.getClass().getName());
			 
			Method setMobileDataEnabledMethod = internalClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			 
			setMobileDataEnabledMethod.setAccessible(true);
			 
			setMobileDataEnabledMethod.invoke(internalService, enabled);           
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
	
	public static void setMobileDataEnabledNew(Context context, boolean enabled){
		try {
			TelephonyManager telephonyService = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			
		    // getDeclaredMethod throws rather than returning null when the method is absent, so
		    // the catch handles that case; it also handles a denied invoke.
		    Method setDataEnabled = telephonyService.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
		    if (null != setDataEnabled) {
		        setDataEnabled.invoke(telephonyService, enabled);
		    }
		} catch (Exception ex) {
		    Log.e("Localizador", "Error setting mobile data state", ex);
		}
	}
	
	public static boolean isMobileDataEnabled(Context context) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return isMobileDataEnabledLegacy(context);
		}
		else {
			return isMobileDataEnabledNew(context);
		}
	}
	
	/**
	 * Returns false when the reflective call fails.
	 */
	public static boolean isMobileDataEnabledLegacy(Context context) {
		boolean mobileDataEnabled = false; 
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Class cmClass = Class.forName(cm.getClass().getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true);
			// The hidden getter is called by reflection, and its Boolean result is unboxed.
			mobileDataEnabled = (Boolean)method.invoke(cm);
		} catch (Exception e) {
		// Some problem accessing the private API
		}
		return mobileDataEnabled;
	}
	
	public static boolean isMobileDataEnabledNew(Context context) {
		try {
			TelephonyManager telephonyService = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
			
		    // Any lookup or invoke failure is logged and ends in the false return below.
		    Method getDataEnabled = telephonyService.getClass().getDeclaredMethod("getDataEnabled");
		    if (null != getDataEnabled) {
		        return (Boolean) getDataEnabled.invoke(telephonyService);
		    }
		} catch (Exception ex) {
		    Log.e("LOCALIZADOR", "Error getting mobile data state", ex);
		}
		return false;
	}
}
