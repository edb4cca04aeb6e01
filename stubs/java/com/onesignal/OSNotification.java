/*
 * Stand-in for OneSignal's notification (an outside push service).
 */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload = new OSNotificationPayload();
}
