/*
 * Watches the core's connection state for one generation, polling every two seconds. State 3
 * counts as connected and clears the shared reconnecting flag. State 0 submits a ReconnectCallable
 * to the SDK executor and waits for it. Failed attempts add a doubling backoff, and the loop ends
 * once the generation changes.
 */
package app.aldadex;

import android.util.Log;

import com.pelbelor.limina.Aldadex;
import com.pelbelor.limina.AldadexVpnService;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** 重连循环(初连成功后由独立线程执行)。每次循环首守卫 generation, 退出时复位标志。 */
public final class ReconnectLoop implements Runnable {
    public final long gen;
    public final AldadexVpnService service;
    public ReconnectLoop(long gen, AldadexVpnService service) {
        this.gen = gen;
        this.service = service;
    }
    @Override
    public final void run() {
        AtomicLong generation = AldadexVpnService.generation;
        AtomicBoolean reconnecting = AldadexVpnService.reconnecting;
        long backoff = 2000;
        while (gen == generation.get()) {
            try {
                // An interrupt, such as the one NetworkTracker sends, only cuts this wait short;
                // the exception is swallowed so the loop rechecks at once.
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
            }
            if (gen != generation.get()) break;
            int state;
            try {
                state = Aldadex.INSTANCE.getLib().ALDADEXGetState();
            } catch (Throwable e) {
                Log.e("AldadexVpnService", "getState failed", e);
                continue;
            }
            if (state == 3) {
                if (reconnecting.getAndSet(false)) service.updateNotification("已连接");
                // 已连上: 重置退避, 继续监视
                backoff = 2000;
                continue;
            }
            // Any state other than 3 or 0 just waits for the next poll.
            if (state != 0) continue;
            if (reconnecting.compareAndSet(false, true)) service.updateNotification("重连中…");
            boolean ok = false;
            // 在 sdk 线程上用缓存凭据重登录并重建隧道, 等其完成
            Future<Boolean> f = Aldadex.INSTANCE.getSdkExec().submit(new ReconnectCallable(gen, service));
            boolean interrupted = false;
            try {
                // An interrupt while waiting on the future is remembered, and the wait continues
                // until the callable finishes or fails.
                while (true) {
                    try {
                        ok = f.get();
                        break;
                    } catch (InterruptedException e) {
                        interrupted = true;
                    } catch (Throwable e) {
                        ok = false;
                        Log.e("AldadexVpnService", "reconnect task failed", e);
                        break;
                    }
                }
            } finally {
                // 恢复中断状态, 防吞 InterruptedException
                if (interrupted) Thread.currentThread().interrupt();
            }
            if (ok) {
                reconnecting.set(false);
                service.updateNotification("已连接");
                backoff = 2000;
                continue;
            }
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException ignored) {
            }
            // Backoff goes 2 s, 4 s, 8 s, 16 s, 32 s, then stays at 60 s; with the 2 s poll added,
            // failed attempts are spaced 4 s, 6 s, 10 s and so on.
            backoff = Math.min(backoff * 2, 60_000);
        }
        // 守卫退出复位 reconnecting, 防遗留 true
        // 仅当仍是本代(被替换则新代负责, 别清新代状态)
        if (gen == generation.get()) reconnecting.set(false);
    }
}
