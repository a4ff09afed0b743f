package app.aldadex;

import com.pelbelor.limina.Aldadex;
import com.pelbelor.limina.AldadexVpnService;

/** 仅停本代：generation 仍相等时 stop + logout，错误忽略。 */
public final class TunnelStopRunnable implements Runnable {
    public final long gen;
    public TunnelStopRunnable(long gen, AldadexVpnService service) {
        this.gen = gen;
    }
    @Override
    public final void run() {
        // 守卫相等: 已被替换则整体跳过 stop + logout
        if (AldadexVpnService.generation.get() != gen) return;
        // Each call has its own try, so a throwing ALDADEXStop still lets ALDADEXLogout run. Both
        // errors are dropped.
        try {
            Aldadex.INSTANCE.getLib().ALDADEXStop();
        } catch (Throwable ignored) {
        }
        try {
            Aldadex.INSTANCE.getLib().ALDADEXLogout();
        } catch (Throwable ignored) {
        }
    }
}
