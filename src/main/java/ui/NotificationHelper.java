/*
 * Lazily creates one shared NotificationChannel and makes builders tied to its id. Both channel
 * methods lock on the class, so concurrent first calls still create only one channel object.
 */
package ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The VPN's notification channel and the builders that post on it. */
public final class NotificationHelper {
    public static final String CHANNEL_ID = "aldadex_vpn";
    /**
     * Set only by prepareChannel; creating the object does not register it with the system.
     */
    private static NotificationChannel channel;

    private NotificationHelper() {}

    /** Makes the channel once; newChannel hands it to NotificationManager.createNotificationChannel. */
    public static synchronized void prepareChannel() {
        // IMPORTANCE_LOW shows the notification without sound.
        if (channel == null) channel = new NotificationChannel(CHANNEL_ID, "Limina VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static synchronized NotificationChannel newChannel() {
        prepareChannel();
        return channel;
    }

    public static Notification.Builder newBuilder(Context context) {
        // Android drops notifications posted to a channel id that has not been registered, so
        // newChannel's channel must be created with the system before these builders post.
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
