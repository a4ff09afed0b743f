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
    public final String protocol;
    public final String token;
    public final int timeout;

    public LoginTask(AldadexLib lib, String protocol, String token, int timeout) {
        this.lib = lib;
        this.protocol = protocol;
        this.token = token;
        this.timeout = timeout;
    }

    @Override
    public final Object execute() {
        int rc = lib.ALDADEXLogin(protocol, token, timeout);
        // Credentials are cached only on rc 0, so ReconnectCallable never replays a token that
        // failed. A failed login keeps any earlier cached creds.
        if (rc == 0) Aldadex.INSTANCE.setCreds(new Credentials(protocol, token, timeout));
        return rc;
    }
}
