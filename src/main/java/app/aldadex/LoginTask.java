package app.aldadex;

import com.pelbelor.limina.Aldadex;
import com.pelbelor.limina.AldadexLib;

import model.Credentials;
import sdk.SdkTask;

/**
 * ALDADEXLogin 的 sdk 调用任务。
 * 成功登录后缓存凭据，供重连 login 复用。
 */
public final class LoginTask implements SdkTask {
    public final AldadexLib lib;
    public final String username;
    public final String password;
    public final int mtu;

    public LoginTask(AldadexLib lib, String username, String password, int mtu) {
        this.lib = lib;
        this.username = username;
        this.password = password;
        this.mtu = mtu;
    }

    @Override
    public final Object execute() {
        int rc = lib.ALDADEXLogin(username, password, mtu);
        // Credentials are cached only on rc 0, so ReconnectCallable never replays a password that
        // failed. A failed login keeps any earlier cached creds.
        if (rc == 0) Aldadex.INSTANCE.setCreds(new Credentials(username, password, mtu));
        return rc;
    }
}
