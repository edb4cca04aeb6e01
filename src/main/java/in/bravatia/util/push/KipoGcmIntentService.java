/*
 * IntentService whose worker thread is named "GcmIntentService"; onHandleIntent is empty, so each
 * queued intent is taken off the queue and dropped.
 */
package in.bravatia.util.push;

import android.app.IntentService;
import android.content.Intent;

public class KipoGcmIntentService extends IntentService {

	public static final String TAG = "Kipo";

	public KipoGcmIntentService() {
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	}

}
