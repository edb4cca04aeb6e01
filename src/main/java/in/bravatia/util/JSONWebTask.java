/*
 * Sends one object as a JSON body in an HTTP POST on a background thread and returns the status
 * and body as a ServerResponse. The URL is the first execute argument, and the object is
 * serialized with Gson, with Dates handled by DateTimeGsonSerializer. With no active mobile or
 * Wi-Fi connection, or when any step throws, the returned response stays exactly as newly
 * constructed.
 */
package in.bravatia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.bravatia.models.DateTimeGsonSerializer;
import in.bravatia.models.ServerResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Date;

public class JSONWebTask extends AsyncTask<String, Integer, ServerResponse> {
	
	/**
	 * Connect timeout in milliseconds; the default is 5000.
	 */
	private int connectionTimeout = NetworkTools.MID_TIMEOUT;
	private boolean smartMode = false;
	private Context context;
	Object jsonObj;


	public JSONWebTask(Context context, Object jsonObj, int ConnectionTimeout, boolean smartMode){
		this.smartMode = smartMode;
		this.connectionTimeout = ConnectionTimeout;
		this.context = context;
		this.jsonObj = jsonObj;
	}
	
	public JSONWebTask(Context context, Object jsonObj, int ConnectionTimeout){
		this(context, jsonObj, ConnectionTimeout, false);
	}
	
	public JSONWebTask(Context context, Object jsonObj){
		this(context, jsonObj, NetworkTools.MID_TIMEOUT, false);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected ServerResponse doInBackground(String... params) {
		// Declaracion de resultados
		ServerResponse result = new ServerResponse();
		
		// Commprobar si existe conectividad
		if (NetworkTools.internetConnectionAvailable(context)) {
			
			// A Gson instance is built on each run, with the custom adapter used for every Date
			// field.
			Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTimeGsonSerializer()).create();
			
			// Obtener URL y JSON Object de entrada
			String sUrl = params[0];
			String json = "";
			
			// Serializes jsonObj while holding this task's monitor.
			synchronized (this) {
				json = gson.toJson(jsonObj);
			}
			
			Log.d("Outgoing URL", sUrl);
			Log.e("Outgoing URL", sUrl);
			Log.d("Outgoing JSON object", json);
			Log.e("Outgoing JSON object", json);
			
			try {
				URI uri = new URI(sUrl);
				HttpURLConnection urlConnection = (HttpURLConnection)
						new URL(uri.toString()).openConnection();
				
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Accept", "application/json");
				urlConnection.setRequestProperty("Accept-Charset", "utf-8");
				urlConnection.setRequestProperty("Cache-Control", "no-cache");
				urlConnection.setConnectTimeout(connectionTimeout);
				// The read timeout is twice the connect timeout, for example 10000 ms for the
				// default 5000.
				urlConnection.setReadTimeout(connectionTimeout * 2);
				
				// Escritura del JSON object a enviar como parametro
				BufferedWriter paramSender = new BufferedWriter(new OutputStreamWriter(
						urlConnection.getOutputStream(), "utf-8"));

				// Calling getOutputStream already connects, so the later connect call has no
				// further effect.
				paramSender.write(json);
				paramSender.flush();
				paramSender.close();
			
				
				urlConnection.connect();
				
				// Obtener codigo de respuesta
				int responseCode = urlConnection.getResponseCode();
				// Only status 200 reads the body. Any other code, including other 2xx codes,
				// stores the status message instead.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					
					BufferedReader streamReader = new BufferedReader(new InputStreamReader(
							urlConnection.getInputStream(), "utf-8"));
				
					StringBuilder responseStrBuilder = new StringBuilder();

					String inputStr;
					// readLine drops the line breaks, so a body spanning several lines is joined
					// without them.
					while ((inputStr = streamReader.readLine()) != null)
						responseStrBuilder.append(inputStr);
					streamReader.close();
					
					result.setResponseCode(responseCode);
					result.setBody(responseStrBuilder.toString());
				} else {
					result.setResponseCode(responseCode);
					result.setBody(urlConnection.getResponseMessage());
				}
				
				// When an earlier step throws, this log and the disconnect are both skipped.
				Log.d("JSONWebTask", result.getBody());
				urlConnection.disconnect();
				
			} catch (Exception e) {
				Log.d("Error","There was an error " + e.getMessage());
			}

		} 
		return result;
	}
}
