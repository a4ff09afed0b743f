/*
 * Promotes a service to foreground with a notification and the system-exempted type, which the
 * service's manifest must also declare, or Android refuses it.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Android 14 and later: the VPN goes foreground with its declared service type. */
public final class ForegroundHelper {
    private ForegroundHelper() {}

    public static void startForeground(Service service, Notification notification) {
        // 1001 is the id that updateNotification reuses.
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
