/*
 * Starts KipoService each time this receiver gets a broadcast, logging the broadcast's action
 * first; which broadcasts arrive is set outside this class.
 */
package in.bravatia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("onReceive", intent.getAction());
        Intent startServiceIntent = new Intent(context, KipoService.class);
        context.startService(startServiceIntent);

    }

}
