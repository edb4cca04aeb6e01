/*
 * Stand-in for OneSignal's notification payload (an outside push service).
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
