package app.aldadex;

import android.util.Log;

import com.pelbelor.limina.AldadexVpnService;

import java.util.concurrent.atomic.AtomicLong;

/** 建立初始隧道；成功后启动重连线程并注册网络监听，失败则停止服务。守卫 generation 防过期代生效。 */
public final class TunnelStartRunnable implements Runnable {
    public final long gen;
    public final AldadexVpnService service;
    public final String srvConfigJson;

    public TunnelStartRunnable(long gen, AldadexVpnService service, String srvConfigJson) {
        this.gen = gen;
        this.service = service;
        this.srvConfigJson = srvConfigJson;
    }

    @Override
    public final void run() {
        AtomicLong generation = AldadexVpnService.generation;
        // 先 generation.get 守卫过期代, 防过期代写 vpnThread + 启网络监听
        if (gen == generation.get() && service.establishTunnel(srvConfigJson, gen)) {
            // 重连循环：初连成功后兜底重连
            Thread t = new Thread(new ReconnectLoop(gen, service), "aldadex-reconnect");
            // Daemon, so the reconnect thread never keeps the process alive.
            t.setDaemon(true);
            t.start();
            // Published so NetworkTracker can interrupt the loop's sleeps.
            service.vpnThread = t;
            // The generation may move on while the tunnel is built, so it is checked again under
            // service.lock together with stopping.
            synchronized (service.lock) {
                // 仍是本代且未在停止时才注册网络监听
                if (gen != generation.get() || service.stopping.get()) return;
                service.registerNetworkMonitor(gen);
            }
        } else if (gen == generation.get()) {
            // Only a failed tunnel of the current generation stops the service; a stale one leaves
            // it to the newer start.
            Log.e("AldadexVpnService", "initial tunnel start failed");
            service.stopSelf();
        }
    }
}
