/*
 * Wraps one ALDADEXInit call as an SdkTask: execute passes the stored server address, listen
 * address, interface name and mobile flag, and disables the core's own auto reconnect only when
 * init returns 0. The init return code is passed back unchanged.
 */
package app.aldadex;

import com.pelbelor.limina.AldadexLib;

import sdk.SdkTask;

/**
 * ALDADEXInit 的 sdk 调用任务。
 * 初始化成功后关闭核心自带的自动重连。
 */
public final class InitTask implements SdkTask {
    public final AldadexLib lib;
    public final String serverAddr;
    public final String listenAddr;
    public final String interfaceName;
    public final int isMobile;

    public InitTask(AldadexLib lib, String serverAddr, String listenAddr, String interfaceName, int isMobile) {
        this.lib = lib;
        this.serverAddr = serverAddr;
        this.listenAddr = listenAddr;
        this.interfaceName = interfaceName;
        this.isMobile = isMobile;
    }

    @Override
    public final Object execute() {
        int rc = lib.ALDADEXInit(serverAddr, listenAddr, interfaceName, isMobile);
        if (rc == 0) lib.ALDADEXSetAutoReconnect(0);
        return rc;
    }
}
