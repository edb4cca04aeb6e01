/*
 * Base for background HTTP tasks: doInBackground reads the first URL given to execute and hands a
 * ServerResponse with status code and body to the subclass's onPostExecute. With smart mode on, an
 * empty body or a non-OK status is retried up to twice, with growing waits.
 */
package in.bravatia.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import in.bravatia.models.ServerResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public abstract class WebTask extends AsyncTask<String,Integer,ServerResponse> {

    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private int connectionTimeOut = NetworkTools.MID_TIMEOUT;
    /**
     * Only the three-argument constructor can turn retries on.
     */
    private boolean useSmartMode = false;
    private Context context = null;
    public WebTask(Context context) {
        this.context = context;
    }
    public WebTask(Context context, int connectionTimeOut) {
        this.useSmartMode = false;
        this.connectionTimeOut = connectionTimeOut;
        this.context = context;
    }
    public WebTask(Context context, int connectionTimeOut, boolean useSmartMode) {
        this.useSmartMode = useSmartMode;
        this.connectionTimeOut = connectionTimeOut;
        this.context = context;
    }

    @Override
    protected ServerResponse doInBackground(String... urls) {
        String outgoingURL = urls[0];
        int queryStart = outgoingURL.indexOf('?');
        // Logs the URL without its query, which keeps the session values out of the log.
        Log.d("Outgoing URL", queryStart >= 0 ? outgoingURL.substring(0, queryStart) : outgoingURL);
        // Trial 0
        ServerResponse outgoingResponse = executeConnection(outgoingURL, 0);

        // Retries in smart mode
        if (outgoingResponse.getBody().equals("") || outgoingResponse.getResponseCode() != ServerResponse.OK) {
            if (useSmartMode) {
                int trial = 0;
                while (trial < 2 && (outgoingResponse.getBody().equals("") || outgoingResponse.getResponseCode() != ServerResponse.OK)) {
                    trial++;
                    // Waits 3000 ms before the first retry and 6000 ms before the second, so there
                    // are at most three attempts.
                    outgoingResponse = executeConnection(outgoingURL, trial * 3000);
                }
            }
        }

        Log.d("Response", outgoingResponse.getBody());
        return outgoingResponse;
    }

    private ServerResponse executeConnection(String outgoingURL, long waiting) {
        ServerResponse serverResponse = new ServerResponse();
        HttpURLConnection con = null;
        try {
            URL url = new URL(outgoingURL);
            con = (HttpURLConnection) url.openConnection();
            // openConnection does not connect yet, so timeouts set after the wait still apply when
            // getInputStream connects.
            Thread.sleep(waiting);
            con.setConnectTimeout(connectionTimeOut);
            con.setReadTimeout(connectionTimeOut);
            // Lines are joined without separators. For a status of 400 or above getInputStream
            // throws, and the catch leaves code and body unset.
            Scanner out = new Scanner(con.getInputStream());
            String body = "";
            while (out.hasNextLine()) {
                String line = out.nextLine();
                body += line;
            }
            serverResponse.setResponseCode(con.getResponseCode());
            con.disconnect();
            // Any HTML page counts as an empty body, so callers and the retry loop treat it as a
            // failure.
            if (body.contains("<html")) {
                body = "";
            }
            serverResponse.setBody(body);
        } catch (Exception ex) {
            Log.d("Error", "There was an error " + ex.getMessage());
            if (con != null) {
                con.disconnect();
            }
        }
        return serverResponse;
    }
}
