/*
 * Dispatches method calls from the UI channel to the native SDK and to AldadexVpnService. Simple
 * queries such as state, stats, errors and interface updates answer on the calling thread. init,
 * login, stop and logout are wrapped as SdkTask objects and run on the shared SDK executor through
 * UiCallbackRunner. start and stop also reach the service as intents, and start first takes the
 * server config from the library and passes it as an extra. The VPN permission prompt keeps its
 * result pending until onActivityResult answers it.
 */
package com.pelbelor.limina;

import android.content.Intent;
import android.net.VpnService;

import app.aldadex.InitTask;
import app.aldadex.LoginTask;
import app.aldadex.StopOrLogoutTask;
import app.aldadex.UiCallbackRunner;

import com.sun.jna.ptr.LongByReference;

import channel.ResultCallback;

import collect.MapUtils;

import platform.PlatformCall;

import java.util.LinkedHashMap;
import java.util.Map;

import core.InterfaceInfo;

import ui.BaseActivity;

import sdk.SdkTask;

public final class MainActivity extends BaseActivity {
    public final String channelName = "limina/aldadex";
    /**
     * Holds the prepareVpn result while the system consent dialog is open; onActivityResult clears
     * it.
     */
    public ResultCallback pendingResult;
    private static final int REQUEST_CODE_PREPARE_VPN = 160;
    public static final int DEFAULT_STATE = 0;

    public final void handleMethodCall(PlatformCall call, ResultCallback result) {
        String method = call.method;
        AldadexLib lib = Aldadex.INSTANCE.getLib();
        switch (method) {
            case "prepareVpn":
                // prepare returns null when VPN permission is already granted; otherwise it
                // returns an intent for the consent dialog.
                Intent intent = VpnService.prepare(MainActivity.this);
                if (intent == null) {
                    result.success(true);
                } else {
                    pendingResult = result;
                    startActivityForResult(intent, REQUEST_CODE_PREPARE_VPN);
                }
                return;
            case "isVpnActive":
                result.success(AldadexVpnService.running.get());
                return;
            case "updateInterface": {
                String name = (String) call.argument("name");
                if (name == null) {
                    name = "";
                }
                Integer index = (Integer) call.argument("index");
                // A missing name is sent as an empty string, and a missing index as -1.
                lib.ALDADEXUpdateInterface(name, index != null ? index.intValue() : -1);
                result.success(0);
                return;
            }
            case "readStats": {
                // Worked case: if the library reports rx 1200 and tx 800, the insertion-ordered
                // map answers {rx: 1200, tx: 800}.
                InterfaceInfo[] counters = new InterfaceInfo[2];
                LongByReference rx = new LongByReference();
                LongByReference tx = new LongByReference();
                lib.ALDADEXReadStats(rx, tx);
                counters[0] = new InterfaceInfo("rx", rx.getValue());
                counters[1] = new InterfaceInfo("tx", tx.getValue());
                Map map = new LinkedHashMap(MapUtils.capacity(2));
                for (InterfaceInfo counter : counters) {
                    map.put(counter.name, counter.value);
                }
                result.success(map);
                return;
            }
            case "init": {
                String serverAddr = (String) call.argument("serverAddr");
                if (serverAddr == null) {
                    serverAddr = "";
                }
                String listenAddr = (String) call.argument("listenAddr");
                if (listenAddr == null) {
                    listenAddr = "";
                }
                String interfaceName = (String) call.argument("interfaceName");
                if (interfaceName == null) {
                    interfaceName = "";
                }
                Integer isMobile = (Integer) call.argument("isMobile");
                // isMobile defaults to 1 when the argument is absent.
                int mobile = isMobile != null ? isMobile.intValue() : 1;
                // Advancing the generation here makes any tunnel start queued before init stale in
                // establishTunnel.
                AldadexVpnService.generation.incrementAndGet();
                runSdkTask(result, new InitTask(lib, serverAddr, listenAddr, interfaceName, mobile));
                return;
            }
            case "login": {
                String username = (String) call.argument("username");
                if (username == null) {
                    username = "";
                }
                String password = (String) call.argument("password");
                if (password == null) {
                    password = "";
                }
                Integer mtu = (Integer) call.argument("mtu");
                // The default of 1420 matches the fallback establishTunnel uses when the server
                // config has no mtu.
                int mtuValue = mtu != null ? mtu.intValue() : 1420;
                runSdkTask(result, new LoginTask(lib, username, password, mtuValue));
                return;
            }
            case "logout":
                // Logout passes 1 to StopOrLogoutTask, where stop passes 0; credentials are
                // cleared here at once, and the service clears them again in stopTunnel.
                Aldadex.INSTANCE.setCreds(null);
                Intent intentLogout = new Intent(MainActivity.this, AldadexVpnService.class);
                intentLogout.setAction("com.pelbelor.action.STOP");
                startService(intentLogout);
                runSdkTask(result, new StopOrLogoutTask(lib, 1));
                return;
            case "start": {
                // takeSrvConfig frees the native string; when the library has no config, the call
                // answers -1 and the service is not started.
                String srvConfig = Aldadex.INSTANCE.takeSrvConfig();
                if (srvConfig.length() == 0) {
                    result.success(-1);
                    return;
                }
                Intent intentStart = new Intent(MainActivity.this, AldadexVpnService.class);
                intentStart.setAction("com.pelbelor.action.START");
                intentStart.putExtra("srv_config_json", srvConfig);
                startService(intentStart);
                // An answer of 0 means only that the START intent was sent; whether the tunnel
                // comes up is decided later in establishTunnel.
                result.success(0);
                return;
            }
            case "stop": {
                Intent intentStop = new Intent(MainActivity.this, AldadexVpnService.class);
                intentStop.setAction("com.pelbelor.action.STOP");
                startService(intentStop);
                runSdkTask(result, new StopOrLogoutTask(lib, 0));
                return;
            }
            case "getState": {
                int state = lib.ALDADEXGetState();
                // Library state 0 is reported as 1 while the service's reconnecting flag is set.
                // Nonzero states pass through unchanged.
                result.success((state != 0 || !AldadexVpnService.reconnecting.get()) ? state : 1);
                return;
            }
            case "getLastError":
                result.success(Aldadex.INSTANCE.takeError());
                return;
            default:
                // Any method not listed is answered as not implemented.
                result.notImplemented();
                return;
        }
    }

    public final void runSdkTask(ResultCallback result, SdkTask task) {
        // Every task goes through the single SDK executor, so init, login, stop and logout never
        // overlap with each other or with the service's tunnel start and stop runnables.
        Aldadex.INSTANCE.getSdkExec().execute(new UiCallbackRunner(task, this, result));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback is cleared before it is answered, so it is answered at most once.
        if (requestCode == REQUEST_CODE_PREPARE_VPN) {
            ResultCallback r = pendingResult;
            pendingResult = null;
            if (r != null) {
                // Only RESULT_OK counts as granted; a denied or cancelled dialog answers false.
                r.success(resultCode == RESULT_OK);
                return;
            }
            return;
        }
        // Other request codes go to the base class unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
