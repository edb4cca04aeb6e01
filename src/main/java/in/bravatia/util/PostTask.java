/*
 * Background task that stores a context, parallel key and value arrays, and a bitmap with its key.
 * Its doInBackground checks connectivity, and both branches return a null ServerResponse.
 */
package in.bravatia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import in.bravatia.models.ServerResponse;

public class PostTask extends AsyncTask<String, Integer, ServerResponse>{
	private Context context = null;
	private Bitmap bitmap;
	private String picKey;
	private String[] keys;
	private String[] values;

	public PostTask(Context context, String[] keys, String[] values, String picKey, Bitmap bitmap) {
		this.keys = keys;
		this.values = values;
		this.bitmap = bitmap;
		this.picKey = picKey;
		this.context = context;
	}

	@Override
	protected ServerResponse doInBackground(String... params) {
		if(NetworkTools.internetConnectionAvailable(context)) {
			return null;
		}
		return null; 
	}

}
