package app.aldadex;

import com.pelbelor.limina.AldadexLib;

import sdk.SdkTask;

/**
 * ALDADEXInit 的 sdk 调用任务。
 * 初始化成功后关闭核心自带的自动重连。
 */
public final class InitTask implements SdkTask {
    /**
     * Only an rc of 0 switches the core's auto-reconnect off. A failed init returns its code and
     * leaves that setting untouched.
     */
    public final AldadexLib lib;
    public final String address;
    public final String protocol;
    public final String host;
    public final int port;

    public InitTask(AldadexLib lib, String address, String protocol, String host, int port) {
        this.lib = lib;
        this.address = address;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    @Override
    public final Object execute() {
        int rc = lib.ALDADEXInit(address, protocol, host, port);
        if (rc == 0) lib.ALDADEXSetAutoReconnect(0);
        return rc;
    }
}
