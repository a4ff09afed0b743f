/*
 * Runs the VPN as an Android VpnService. A START intent puts the service in the foreground,
 * advances the shared generation counter and queues a start task with the server config JSON on
 * the SDK executor. establishTunnel builds the interface from that JSON and hands its fd to the
 * native library before starting it. Every START, every stopTunnel and every init call from
 * MainActivity advances the generation, so establishTunnel can tell when its start has been
 * superseded. stopTunnel tears down the network callback and queues a stop task on the same
 * executor, and MainActivity reads the static running and reconnecting flags.
 */
package com.pelbelor.limina;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compat.ForegroundHelper;

import ui.NotificationHelper;

import app.aldadex.NetworkTracker;
import app.aldadex.TunnelStartRunnable;
import app.aldadex.TunnelStopRunnable;

import util.StringUtils;

import model.InterfaceInfo;

public final class AldadexVpnService extends VpnService {
    /**
     * Set in onCreate and cleared in onDestroy, so it tracks whether a service instance exists
     * rather than whether the tunnel is up.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);
    public static final AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * Worked case: a START takes generation 5 and a STOP then raises it to 6, so establishTunnel
     * called with 5 returns false without starting the library.
     */
    public static final AtomicLong generation = new AtomicLong(0);
    public Thread vpnThread;
    /**
     * Lets stopTunnel run at most once per cycle; only a START resets it to false.
     */
    public final AtomicBoolean stopping = new AtomicBoolean(false);
    public NetworkTracker networkCallback;
    public final ConcurrentHashMap<Network, InterfaceInfo> connections = new ConcurrentHashMap<>();
    public final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        running.set(true);
    }

    @Override
    public void onDestroy() {
        // stopTunnel comes before running is cleared; if onRevoke or a STOP intent already ran it,
        // the stopping flag makes this call return at once.
        stopTunnel();
        running.set(false);
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        Log.i("AldadexVpnService", "onRevoke (user revoked permission)");
        stopTunnel();
        stopSelf();
        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent; the action is then null and
        // falls through to the final branch.
        String action = intent != null ? intent.getAction() : null;
        Log.i("AldadexVpnService", "onStartCommand action=" + action);
        if (StringUtils.areEqual(action, "com.pelbelor.action.START")) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android O, so the channel is created only on
            // those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.prepareChannel();
                nm.createNotificationChannel(NotificationHelper.newChannel());
            }
            Notification notif = buildNotification("已连接");
            // From UPSIDE_DOWN_CAKE on, the foreground start goes through ForegroundHelper; older
            // versions use id 1001, which updateNotification reuses to replace the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundHelper.startForeground(this, notif);
            } else {
                startForeground(1001, notif);
            }
            stopping.set(false);
            // The generation is advanced before the config is checked, so even a START with an
            // empty config makes older queued work stale.
            long gen = generation.incrementAndGet();
            // The intent cannot be null here, because its action matched START.
            String extra = intent.getStringExtra("srv_config_json");
            String cfg = extra != null ? extra : "";
            // The service goes foreground first and only then stops on an empty config.
            if (cfg.length() == 0) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Because the start task runs on the single SDK executor, it runs after any stop task
            // that stopTunnel queued earlier.
            Aldadex.INSTANCE.getSdkExec().execute(new TunnelStartRunnable(gen, this, cfg));
            // START_STICKY asks the system to recreate the service if it is killed, which leads to
            // the null-intent case handled above.
            return START_STICKY;
        } else if (StringUtils.areEqual(action, "com.pelbelor.action.STOP")) {
            stopTunnel();
            stopSelf();
            return START_NOT_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    public void stopTunnel() {
        // onRevoke, onDestroy and a STOP intent can all reach this method; compareAndSet lets only
        // the first caller proceed.
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        // Advancing the generation marks any pending start as stale, and the new value is passed
        // to the stop task.
        long completedGeneration = generation.incrementAndGet();
        reconnecting.set(false);
        // The field is read once into a local, so the interrupt and the reset act on the same
        // thread reference.
        Thread t = vpnThread;
        if (t != null) {
            t.interrupt();
        }
        vpnThread = null;
        // Under the lock, the callback is unregistered and the connection map cleared together; an
        // unregister failure is ignored so that cleanup continues.
        synchronized (lock) {
            NetworkTracker cb = networkCallback;
            if (cb != null) {
                try {
                    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
                    if (cm != null) {
                        cm.unregisterNetworkCallback(cb);
                    }
                } catch (Throwable th2) {

                }
            }
            networkCallback = null;
            connections.clear();
        }
        // Credentials are cleared before the stop task is queued.
        Aldadex.INSTANCE.setCreds(null);
        Aldadex.INSTANCE.getSdkExec().execute(new TunnelStopRunnable(completedGeneration, this));
    }

    /**
     * Returns true only when the generation is still current and ALDADEXStart returns 0.
     */
    public boolean establishTunnel(String srvJson, long gen) {
        JSONObject jo;
        try {
            // Unparseable JSON returns false before the VPN builder or the native library is
            // touched.
            jo = new JSONObject(srvJson);
        } catch (Exception e) {
            Log.e("AldadexVpnService", "bad srv config json", e);
            return false;
        }
        // optString yields an empty string for a missing key, so an absent vip is caught by the
        // empty check below; mtu falls back to 1420 when it is absent or not a number.
        String vip = jo.optString("vip");
        int mtu = jo.optInt("mtu", 1420);
        JSONArray jdns = jo.optJSONArray("dns");
        if (vip == null || vip.length() == 0) {
            Log.e("AldadexVpnService", "empty vip");
            return false;
        }
        Builder builder = new Builder().setSession("Pelbelor Limina").setMtu(mtu).addAddress(vip, 32).addRoute("0.0.0.0", 0).allowFamily(OsConstants.AF_INET);
        if (jdns != null) {
            int n = jdns.length();
            try {
                // Each dns entry must be a string; otherwise the JSONException leaves this method
                // unchecked through rethrow instead of returning false.
                for (int i = 0; i < n; i++) {
                    builder.addDnsServer(jdns.getString(i));
                }
            } catch (JSONException je) {
                throw rethrow(je);
            }
        }
        try {
            // Excluding the app's own package keeps its traffic outside the tunnel; a failure here
            // is ignored and setup continues.
            builder.addDisallowedApplication(getPackageName());
        } catch (Exception e2) {

        }
        // establish returns null when the app is not prepared as the VPN or its permission has
        // been revoked.
        ParcelFileDescriptor pfd = builder.establish();
        if (pfd == null) {
            Log.e("AldadexVpnService", "Builder.establish returned null");
            return false;
        }
        Log.i("AldadexVpnService", "tunnel established fd=" + pfd.getFd() + " vip=" + vip + " mtu=" + mtu);
        try {
            // The generation is checked again after establish, because a stop or a newer start may
            // have happened while the interface was being built; the finally block still runs on
            // this early return.
            if (gen != generation.get()) {
                return false;
            }
            Aldadex aldadex = Aldadex.INSTANCE;
            // The library receives the raw fd number before ALDADEXStart is called.
            aldadex.getLib().ALDADEXSetTunFd(pfd.getFd());
            int rc = aldadex.getLib().ALDADEXStart();
            if (rc == 0) {
                return true;
            }
            // On a nonzero code, takeError also frees the native error string.
            Log.e("AldadexVpnService", "ALDADEXStart failed rc=" + rc + " err=" + aldadex.takeError());
            return false;
        } finally {
            // The fd is reset in the library and the local descriptor closed on every path.
            try {
                Aldadex.INSTANCE.getLib().ALDADEXSetTunFd(-1);
            } catch (Throwable th3) {

            }
            try {
                pfd.close();
            } catch (Throwable th4) {

            }
        }
    }

    public Notification buildNotification(String text) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // setOngoing keeps the user from swiping the notification away while the service is
        // running.
        return NotificationHelper.newBuilder(this).setContentTitle("Limina").setContentText(text).setSmallIcon(android.R.drawable.ic_lock_lock).setContentIntent(pendingIntent).setOngoing(true).build();
    }

    public void updateNotification(String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing the foreground id replaces the shown notification's text; any failure is
            // ignored.
            nm.notify(1001, buildNotification(text));
        } catch (Throwable th) {

        }
    }

    public void registerNetworkMonitor(long gen) {
        // The early return means at most one callback is registered until stopTunnel clears the
        // field under its lock.
        if (networkCallback != null) {
            return;
        }
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) {
            return;
        }
        NetworkTracker cb = new NetworkTracker(gen, this);
        // Only networks with the internet capability are reported to the tracker, which carries
        // the generation it was created for.
        NetworkRequest req = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        try {
            cm.registerNetworkCallback(req, cb);
            // The field is set only after registration succeeds, so a failed attempt leaves it
            // null and a later call can try again.
            networkCallback = cb;
        } catch (Exception e) {
            Log.w("AldadexVpnService", "registerNetworkCallback failed", e);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception passes through unchanged; callers
        // write throw rethrow(e) so that the compiler sees the branch end.
        throw (T) thrown;
    }
}
