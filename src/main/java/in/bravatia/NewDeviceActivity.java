/*
 * Registers this phone as a device with the server, with an optional picked photo, and signs it up
 * for push notifications. onCreate reads the session values from the launching Intent. Once
 * OneSignal reports its player id, it sends the push registration and keeps that task in
 * cancelableTasks so onDestroy can cancel it. register checks the name, then either runs a WebTask
 * with the data in the query string (no image) or posts the image as multipart via
 * uploadImageAndData. Success sets RESULT_OK and finishes; failures go to the onErrorConnection
 * dialog.
 */
package in.bravatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.onesignal.OneSignal;

import in.bravatia.models.ServerResponse;
import in.bravatia.util.NetworkTools;
import in.bravatia.util.PostTask;
import in.bravatia.util.WebTask;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class NewDeviceActivity extends Activity {

	private ProgressBar progressBar;
	private Button button;
	private EditText deviceName, deviceDescription;
	/**
	 * Filled from Intent extras in onCreate and read by both request URLs; deviceId is sent both
	 * as global_device_id and as sess_key.
	 */
	private String user_id, username, session, imei, deviceId, serverDeviceId;
	/**
	 * Set only by onActivityResult after a gallery pick; while null, register sends the data
	 * without a picture.
	 */
	private Uri image;
	/**
	 * Tasks added here are cancelled in onDestroy; only the push registration task is added.
	 */
	private LinkedList<AsyncTask> cancelableTasks = new LinkedList<AsyncTask>();
	private static final String URL_REGISTER = "";
	/**
	 * Request code for the gallery pick, matched again in onActivityResult.
	 */
	public static final int SELECT_IMAGE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_device);

		Intent intent = this.getIntent();
		user_id = intent.getStringExtra("User_id");
		username = intent.getStringExtra("Username");
		session = intent.getStringExtra("Session_id");
		imei = intent.getStringExtra("Imei_id");
		deviceId = intent.getStringExtra("Global_device_id");
		serverDeviceId = intent.getStringExtra("server_device_id");

		deviceName = (EditText) this.findViewById(R.id.device_name_input);
		deviceDescription = (EditText) this.findViewById(R.id.device_description_input);

		button = (Button) this.findViewById(R.id.device_button);
		progressBar = (ProgressBar) this.findViewById(R.id.device_progress);

		final KipoApplication app = (KipoApplication) this.getApplication();
		// The handler runs whenever OneSignal has ids, so the push URL is built there with userId
		// as the player id.
		OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
			@Override
			public void idsAvailable(final String userId, String registrationId) {
				String url = "https://ws1.service.example/api/json/reg_notifications?player_id" + "=" + userId +
						"&sess_username" + "=" + Uri.encode(username) +
						"&sess_key" + "=" + deviceId +
						"&sess_session_id" + "=" + session +
						"&id"  + "=" + serverDeviceId + "&device_id" + "=" + serverDeviceId;

				WebTask registerNotificationsTask = new WebTask(NewDeviceActivity.this, NetworkTools.LONG_TIMEOUT) {
					protected void onPostExecute(ServerResponse result) {
						String responseBody = result.getBody();
						try {
							JSONObject jObj = new JSONObject(responseBody);
							// Checking isNull first avoids a JSONException on a missing key; only
							// a literal true stores the player id, while false or absent shows the
							// toast.
							if (!jObj.isNull("success") && jObj.getBoolean("success") == true) {
								// push registration accepted by the server
								app.setPlayerID(userId);
							} else {
								Toast.makeText(NewDeviceActivity.this, R.string.error_push_registration, Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							// A body that is not JSON only prints the stack trace, with no toast
							// shown.
							e.printStackTrace();
						}
						super.onPostExecute(result);
					}
				};

				// AsyncTask.execute returns the task itself, so the running task is what gets
				// stored for cancellation.
				cancelableTasks.add(registerNotificationsTask.execute(url));

			}

		});
	}

	@Override
	public void onStart() {
		super.onStart();
		KipoApplication.trackScreenView(this);
	}

	@Override
	protected void onDestroy() {

		//ALWAYS destroy your cancelable tasks onDestroy of an activity
		while (!cancelableTasks.isEmpty()) {
			// Remove takes the head of the list; a cancelled AsyncTask gets onCancelled instead of
			// onPostExecute, so its UI code never runs on a destroyed activity.
			cancelableTasks.remove().cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void register(View view) {
		boolean cancel = false;

		// Trimming rejects a name of only spaces, e.g. "   ", the same as an empty one.
		if (deviceName.getText().toString().trim().equals("")) {
			deviceName.setError("Device name must not be empty");
			cancel = true;
		}

		if (cancel)
			return;

		// Only the application context is passed, so UI changes go through the outer activity's
		// fields.
		WebTask registerTask = new WebTask(this.getApplicationContext(), NetworkTools.LONG_TIMEOUT, true) {
			protected void onPreExecute() {
				//update the UI immediately after the task is executed
				NewDeviceActivity.this.progressBar.setVisibility(View.VISIBLE);
				NewDeviceActivity.this.button.setVisibility(View.GONE);
			}

			protected void onPostExecute(ServerResponse result) {
				NewDeviceActivity.this.button.setVisibility(View.VISIBLE);
				NewDeviceActivity.this.progressBar.setVisibility(View.GONE);
				if (result.getBody() != null) {
					String responseBody = result.getBody();
					JSONObject jObj = null;
					try {
						jObj = new JSONObject(responseBody);
						// A "device" key means the server created the device; a response with
						// neither "device" nor "error" just restores the button.
						if (!jObj.isNull("device")) {
							NewDeviceActivity.this.setResult(Activity.RESULT_OK);
							NewDeviceActivity.this.finish();
						} else if (!jObj.isNull("error")) {
                            JSONObject error = jObj.getJSONObject("error");
							String errorMsg = error.getString("message");
							// A duplicate is treated as success, since the device is already
							// registered.
							if(errorMsg.equals("Device already exists")) {
                                NewDeviceActivity.this.setResult(Activity.RESULT_OK);
                                NewDeviceActivity.this.finish();
                            } else {
                                NewDeviceActivity.this.onErrorConnection ("Error al agregar dispositivo. Intente más tarde.");
                            }


						}
					} catch (Exception e) {
						// Reached for a non-JSON body or an error object without a "message"
						// string.
						Log.d("Exception", e.getMessage());
						NewDeviceActivity.this.onErrorConnection("There was an error registering your device");
					}
				} else {
					NewDeviceActivity.this.onErrorConnection();
				}
			}
		};

		PostTask postTask = new PostTask(this.getApplicationContext(),
				new String[]{"name", "description", "user_id", "category", "type", "imei", "platform", "global_device_id", "information", "sess_session_id", "sess_username", "sess_key"},
				new String[]{deviceName.getText().toString(), deviceDescription.getText().toString(), this.user_id, "SMARTPHONE", "android", this.imei, "android", this.deviceId, "brand:" + Build.MANUFACTURER + "|model:" + Build.MODEL, this.session, this.username, this.deviceId},
				"pic", null) {
			protected void onPreExecute() {
				NewDeviceActivity.this.progressBar.setVisibility(View.VISIBLE);
				NewDeviceActivity.this.button.setVisibility(View.GONE);
			}

			protected void onPostExecute(ServerResponse result) {
				NewDeviceActivity.this.button.setVisibility(View.VISIBLE);
				NewDeviceActivity.this.progressBar.setVisibility(View.GONE);
				if (result != null) {
					String responseBody = result.getBody();
					JSONObject jObj = null;
					try {
						jObj = new JSONObject(responseBody);
						if (!jObj.isNull("device")) {
							NewDeviceActivity.this.setResult(Activity.RESULT_OK);
							NewDeviceActivity.this.finish();
						} else if (!jObj.isNull("error")) {
							NewDeviceActivity.this.onErrorConnection("There was an error registering your device");
						}
					} catch (Exception e) {
						Log.d("Exception", e.getMessage());
						NewDeviceActivity.this.onErrorConnection("There was an error registering your device");
					}
				} else {
					NewDeviceActivity.this.onErrorConnection();
				}
			}
		};

		try {
			// getPath returns null for a null Uri, so path is null when no image was picked.
			String path = getPath(image);
			// Element 0 holds every field, with free text URL-encoded; the IMEI, session id and
			// device ids go in raw. Elements 1 and 3 hold the image path or null, and element 2
			// holds only the session parameters.
			String[] url = new String[]{
					"https://ws1.service.example/api/json/device/add?name=" + URLEncoder.encode(deviceName.getText().toString(), "utf-8") +
							"&description=" + URLEncoder.encode(deviceDescription.getText().toString(), "utf-8") +
							"&user_id=" + URLEncoder.encode(this.user_id, "utf-8") +
							"&category=" + "SMARTPHONE" +
							"&type=" + "ANDROID" +
							"&imei=" + this.imei +
							"&platform=" + "ANDROID" +
							"&global_device_id=" + this.deviceId +
							"&information=" + URLEncoder.encode("brand:" + Build.MANUFACTURER + "|model:" + Build.MODEL, "utf-8") +
							"&sess_session_id=" + this.session +
							"&sess_username=" + URLEncoder.encode(this.username, "utf-8") +
							"&device_id=" + this.serverDeviceId +
							"&sess_key=" + this.deviceId,
					image != null ? path : null,
					"https://ws1.service.example/api/json/device/add?" +
							"&sess_session_id=" + this.session +
							"&sess_username=" + URLEncoder.encode(this.username, "utf-8") +
							"&device_id=" + this.serverDeviceId +
							"&sess_key=" + this.deviceId,
					image == null ? null : path};

			// the query carries session credentials, so only the base URL is logged
			Log.d("outgoing URL", url[0].substring(0, url[0].indexOf('?')));
			// The picked image decides the route: a plain WebTask without one, a multipart Ion
			// upload with one.
			if (image == null) {
				registerTask.execute(url);
			} else {
				uploadImageAndData(url[0], path);
			}
		} catch (Exception e) {
			// Any exception while building the URLs also lands here and shows the error dialog,
			// including a null user_id or username reaching URLEncoder.encode.
			Log.d("URLEncode error", "should not happen");
			onErrorConnection("There was an error registering your device");
		}

	}

	/**
	 * Posts to the full query URL with the image as a multipart "image" part; the timeout is 60 *
	 * 60 * 1000 = 3,600,000 ms, one hour.
	 */
	private void uploadImageAndData(String url, final String path) {

		File image = new File(path);
		// A path that names no existing file shows the attachment error instead of uploading.
		if (image.exists()) {
			Ion.with(this)
					.load("POST", url)
					.setTimeout(60 * 60 * 1000)

					.setMultipartFile("image", "image/jpeg", image)
					.asJsonObject().setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception e, JsonObject result) {
					if (e == null) {
						try {
							if (result != null) {
								NewDeviceActivity.this.button.setVisibility(View.VISIBLE);
								NewDeviceActivity.this.progressBar.setVisibility(View.GONE);
								try {
									// Here success is the absence of an "error" key, unlike the
									// WebTask route, which requires a "device" key.
									if (!result.has("error")) {
										NewDeviceActivity.this.setResult(Activity.RESULT_OK);
										NewDeviceActivity.this.finish();
									} else if (result.has("error")) {
										onErrorConnection("There was an error registering your device");
									}
								} catch (Exception ex) {
									Log.d("Exception", ex.getMessage());
									onErrorConnection("There was an error registering your device");
								}
							} else {
								onErrorConnection();
							}
						} catch (Exception ex) {
							Log.d("Exception", ex.getMessage());
							onErrorConnection();
						}
					} else {
						// A non-null exception means the request or the JSON parsing failed.
						onErrorConnection();
					}
				}
			});

		} else {
			onErrorConnection("Hay un problema adjuntado la imagen.");
		}
	}

	/**
	 * Turns a picked content Uri into a file path by reading MediaStore's DATA column; when the
	 * query gives no cursor, it falls back to the Uri's own path.
	 */
	public String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}

		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Only the first row is read, since a single picked image gives one row.
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} else
			return uri.getPath();
	}

	public void uploadImage(View v) {
		// The chosen image comes back through onActivityResult under SELECT_IMAGE.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, SELECT_IMAGE);
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
			image = data.getData();
			final Button uploadImageButton = (Button) this.findViewById(R.id.add_device_picture_button);
			// Two streams are opened because the bounds-only decode consumes the first one, and
			// the real decode needs a fresh one.
			InputStream stream2 = null;
			InputStream stream = null;
			try {
				stream = this.getApplicationContext().getContentResolver().openInputStream(image);
				stream2 = this.getApplicationContext().getContentResolver().openInputStream(image);
			} catch (Exception e) {

			}
			if (stream != null) {
				try {
					Bitmap b;
					BitmapFactory.Options o = new BitmapFactory.Options();
					// Reads only the image's width and height, without allocating pixels.
					o.inJustDecodeBounds = true;

					BitmapFactory.decodeStream(stream, null, o);

					int scale = 1;
					// Doubles the scale while both halved sides still reach half the button's
					// smaller side. Example: button 400x300 gives size 150; for a 2000x1500 image
					// the scale goes 2, 4, 8 and stops when 2000/8/2 = 125 < 150, decoding about
					// 250x187.
					int size = Math.min(uploadImageButton.getWidth(), uploadImageButton.getHeight()) / 2;
					while (o.outWidth / scale / 2 >= size
							&& o.outHeight / scale / 2 >= size) {
						scale *= 2;
					}

					BitmapFactory.Options o2 = new BitmapFactory.Options();
					// The loop only doubles, so inSampleSize is always a power of two.
					o2.inSampleSize = scale;
					b = BitmapFactory.decodeStream(stream2, null, o2);

					BitmapDrawable d = new BitmapDrawable(this.getResources(), b);
					// setBackground exists only from API 16; older versions use
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						uploadImageButton.setBackground(d);
					} else {
						uploadImageButton.setBackgroundDrawable(d);
					}
				} catch (Exception e) {

				}
			}
			try {
				// Both streams are closed whether the preview decode worked or not.
				if (stream != null) stream.close();
				if (stream2 != null) stream2.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Default message for network failures and empty responses.
	 */
	private void onErrorConnection() {
		onErrorConnection("There was a connection error");
	}

	private void onErrorConnection(String message) {

		// "Saltar" leaves the screen without a result; "OK" only closes the dialog, so the form
		// stays open for another try.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage(message)

				.setNegativeButton("Saltar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NewDeviceActivity.this.finish();
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		alertDialog.show();
	}
}
