/*
 * Checks the stored login session with the server. If the session is missing or rejected, it
 * alerts the user, wipes the session and starts MainActivity again. checkSession reads the
 * username and session id from the "Session" preferences and builds a query with a key derived by
 * getDeviceId. It then runs a WebTask whose result is checked on the main thread. The alert and
 * the restart use the context and the fragment, which the no-argument constructor leaves null.
 */
package in.bravatia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;

import in.bravatia.MainActivity;
import in.bravatia.db.model.UserInfoModel;
import in.bravatia.models.ServerResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionLocalizador {
	Context context;
	Fragment fragment;

	public SessionLocalizador(Context context, Fragment fragment) {
		this.context = context;
		this.fragment = fragment;
	}

	public SessionLocalizador() {}

	public void checkSession() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		String sessionId = sharedPreferences.getString("Session_id", "");

		String username = sharedPreferences.getString("Username", "");
		// If either value is empty there is no session, so the alert shows without any network
		// call.
		if (sessionId.equals("") || username.equals("")) {
			showSessionAlert();
		} else {
			try {
				WebTask webTask = new WebTask(context.getApplicationContext(), NetworkTools.LONG_TIMEOUT) {
					@Override
					protected void onPostExecute(ServerResponse result) {
						// A body that is not a JSON object gives null, and nothing happens. Only a
						// JSON body whose "result" is missing or differs from valid_session
						// triggers the alert.
						JSONObject jsonResult = NetworkTools.getJSONObject(result.getBody());
						if (jsonResult != null) {
							try {
								String sResult = jsonResult.getString("result");
								if (!sResult.equals("valid_session")) {
									showSessionAlert();
								}
							} catch (JSONException e) {
								showSessionAlert();
							}
						}
					}
				};

				String[] params = new String[1];

				// The parameters match NetworkTools.sessionQuery, but the key is computed by
				// getDeviceId instead of read from preferences.
				params[0] = 
						"https://ws1.service.example/api/json/user/validateSession" +
								"?" + "sess_username" + "=" + URLEncoder.encode(username, "utf-8") + "&" +
								"sess_key" + "=" + URLEncoder.encode(getDeviceId(context.getApplicationContext()), "utf-8") + "&" +
								"sess_session_id" + "=" + URLEncoder.encode(sessionId, "utf-8");

				webTask.execute(params);
			} catch (UnsupportedEncodingException e) {
				Log.e("Encoding error", "This should never happen");
			}
		}
	}

	public void showSessionAlert() {
		AlertDialog alerta = new AlertDialog.Builder(context)   
				.setTitle("Sesión expirada")
				.setMessage("La sesión ha expirado. Debes de ingresar de nuevo el token.")
				.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                    	// Finishes the fragment's activity first, then clears the session and
                    	// starts MainActivity.
                    	fragment.getActivity().finish();
                    	startLoginActivity();
                    }
                })
				.show();
	}

	public String getDeviceId(Context context) {
		String s= "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			final String tmDevice, androidId;
			// A null telephony device id becomes an empty string, so the hash below always has a
			// string to work on.
			tmDevice = "" + (telephonyManager.getDeviceId() == null ? "" : telephonyManager.getDeviceId());

			androidId = "" + Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// The Android id hash is sign-extended into the high 64 bits, so a negative hash fills
			// their top half with ones. The device hash is shifted into the top 32 bits of the low
			// half, leaving the last 32 bits zero.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32));

			s = deviceUuid.toString();
			Log.d("Device ID", s);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		return s;
	}

	private void startLoginActivity() {
		// Deletes all stored user info rows and commits a cleared "Session" file synchronously.
		// NEW_TASK is added because the context may not be an Activity.
		UserInfoModel.deleteAll(UserInfoModel.class);
		SharedPreferences storage = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = storage.edit();
		edit.clear();
		edit.commit();
		Intent loginactivity = new Intent(context, MainActivity.class);
		loginactivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(loginactivity);
	}

	private String getImei(){
		TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tel.getDeviceId();
		return imei;
	}

}
