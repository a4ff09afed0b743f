/*
 * SdkTask that calls ALDADEXStop when action is 0 and ALDADEXLogout for any other value, returning
 * the library's result unchanged.
 */
package app.aldadex;

import com.pelbelor.limina.AldadexLib;

import sdk.SdkTask;

/**
 * ALDADEXStop / ALDADEXLogout 的 sdk 调用任务：action 为 0 时 stop，否则 logout。
 */
public final class StopOrLogoutTask implements SdkTask {
    public final int action;
    public final AldadexLib lib;

    public StopOrLogoutTask(AldadexLib lib, int action) {
        this.action = action;
        this.lib = lib;
    }

    @Override
    public final Object execute() {
        return action == 0 ? lib.ALDADEXStop() : lib.ALDADEXLogout();
    }
}
