/*
 * Wakeful broadcast receiver whose onReceive is empty, so each broadcast it receives is ignored
 * and no service is started.
 */
package in.bravatia.util.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class KipoGcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
