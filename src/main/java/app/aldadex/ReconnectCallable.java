/*
 * Performs one reconnect attempt for a given generation: it replays the cached login, takes the
 * server config that login produced, and rebuilds the tunnel through the service. It returns true
 * only when the tunnel is established, and a successful login that does not end in a tunnel is
 * followed by a logout. ReconnectLoop submits it to the SDK executor and blocks on the result.
 */
package app.aldadex;

import android.util.Log;

import com.pelbelor.limina.Aldadex;
import com.pelbelor.limina.AldadexVpnService;

import model.Credentials;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/** 重连：用已缓存凭据重登录拿新 srvConfig -> 重建隧道。
 * 返回是否成功; 每次重连操作前守卫 generation。 */
public final class ReconnectCallable implements Callable<Boolean> {
    public final long gen;
    public final AldadexVpnService service;
    public ReconnectCallable(long gen, AldadexVpnService service) {
        this.gen = gen;
        this.service = service;
    }
    @Override
    public final Boolean call() {
        AtomicLong generation = AldadexVpnService.generation;
        // A stale generation does nothing and reports failure.
        if (gen != generation.get()) return false;
        // 无缓存凭据则不重连
        Credentials creds = Aldadex.INSTANCE.getCreds();
        if (creds == null) {
            Log.e("AldadexVpnService", "reconnect: no creds");
            return false;
        }
        Log.i("AldadexVpnService", "reconnect: login");
        int rc;
        try {
            rc = Aldadex.INSTANCE.getLib().ALDADEXLogin(creds.username, creds.password, creds.mtu);
        } catch (Throwable e) {
            Log.e("AldadexVpnService", "reconnect login threw", e);
            return false;
        }
        if (rc != 0) {
            Log.w("AldadexVpnService", "reconnect login failed rc=" + rc + " err=" + Aldadex.INSTANCE.takeError());
            return false;
        }
        // The generation is checked again because it may have changed while the login call ran.
        if (gen != generation.get()) {
            // 登录已成功但代已被替换: logout 释放会话
            try {
                Aldadex.INSTANCE.getLib().ALDADEXLogout();
            } catch (Throwable ignored) {
            }
            return false;
        }
        String srvConfig = Aldadex.INSTANCE.takeSrvConfig();
        // 有配置时用新配置重建隧道
        boolean ok = false;
        // An empty config skips establishTunnel, so ok stays false and the session is logged out
        // below.
        boolean hasSrvConfig = srvConfig.length() > 0;
        if (hasSrvConfig && service.establishTunnel(srvConfig, gen)) ok = true;
        if (!ok) {
            // 已登录但隧道未建成 -> logout 释放会话
            try {
                Aldadex.INSTANCE.getLib().ALDADEXLogout();
            } catch (Throwable ignored) {
            }
        }
        // This ALDADEXGetState call is outside any try, so a throw escapes call(). ReconnectLoop's
        // f.get() then logs it and treats it as failure.
        Log.i("AldadexVpnService", "reconnect: done ok=" + ok + " state=" + Aldadex.INSTANCE.getLib().ALDADEXGetState());
        return ok;
    }
}
