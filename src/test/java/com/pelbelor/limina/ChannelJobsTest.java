/*
 * Exercises each channel method end to end: calls go through LiminaHost.call, or straight into
 * handleMethodCall with a recording callback, and settle lets the SDK thread and main looper run
 * before the answers are compared as "success: value" strings. Besides the answers, tests read the
 * core directly through lib (state, stats, interface updates), the credentials cached in
 * Aldadex.INSTANCE and the tunnel that ShadowVpnBuilder recorded. The core states seen here are 0
 * after init, 2 after login, 3 after start, and 1 while the service's reconnecting flag is set.
 */
package com.pelbelor.limina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import host.LiminaHost;
import host.ShadowVpnBuilder;
import model.Credentials;
import platform.PlatformCall;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The channel calls on limina/aldadex, each through MainActivity.handleMethodCall. */
public class ChannelJobsTest extends AppTestBase {

    @Test
    public void prepareVpnAsksConsentAndAnswersOnce() throws Exception {
        // A non-null prepare intent means consent is missing, so prepareVpn must show the consent
        // screen; with consent false, settle answers it as cancelled.
        ShadowVpnService.setPrepareResult(new Intent());
        host.consent = false;
        List<String> answers = new ArrayList<>();
        host.activity.handleMethodCall(new PlatformCall("prepareVpn", null), LiminaHost.recorder(answers));
        host.settle();
        // A late second result with request code 160 must not answer again: the list keeps only
        // the false from the cancelled screen.
        host.activity.onActivityResult(160, Activity.RESULT_OK, null);
        assertEquals(List.of("success: false"), answers);

        // With consent true, settle grants the screen and clears the prepare result, so later
        // prepares find consent already given.
        host.consent = true;
        assertEquals("success: true", host.call("prepareVpn"));
        answers.clear();
        // Prepare now returns null, so the answer arrives synchronously, without any settle.
        host.activity.handleMethodCall(new PlatformCall("prepareVpn", null), LiminaHost.recorder(answers));
        assertEquals("granted consent answers at once", List.of("success: true"), answers);
    }

    @Test
    public void initFailureAnswersItsCodeAndError() throws Exception {
        long gen = AldadexVpnService.generation.get();
        // getLastError answers empty text until a call fails.
        assertEquals("success: ", host.call("getLastError"));
        // An empty serverAddr makes init answer -1 and store the error text that getLastError then
        // returns.
        assertEquals("success: -1", host.call("init", "serverAddr="));
        assertEquals("success: init: empty server address", host.call("getLastError"));
        // Even a failed init advances the service generation by one.
        assertEquals(gen + 1, AldadexVpnService.generation.get());
    }

    @Test
    public void initTurnsAutoReconnectOffOnlyOnSuccess() throws Exception {
        // Auto-reconnect is switched on in the core directly; after a failed init, losing and
        // regaining the interface returns the logged-in core to 2, so the setting stayed on.
        lib.ALDADEXSetAutoReconnect(1);
        host.call("init", "serverAddr=");
        login();
        lib.ALDADEXUpdateInterface("", -1);
        lib.ALDADEXUpdateInterface("eth0", 1);
        assertEquals("a failed init leaves auto-reconnect on", 2, lib.ALDADEXGetState());

        host.call("init", "serverAddr=vpn.limina.test:443", "interfaceName=eth0");
        login();
        lib.ALDADEXUpdateInterface("", -1);
        lib.ALDADEXUpdateInterface("eth0", 1);
        // After a successful init, the same loss and return leave the core at 0, so auto-reconnect
        // was turned off.
        assertEquals(0, lib.ALDADEXGetState());
    }

    @Test
    public void loginCachesCredentialsOnlyOnSuccess() throws Exception {
        login();
        Credentials creds = Aldadex.INSTANCE.getCreds();
        assertEquals("alice", creds.username);
        assertEquals("secret", creds.password);
        assertEquals(1400, creds.mtu);
        // A login without a password answers -3 and must keep the earlier Credentials object,
        // checked by identity.
        assertEquals("success: -3", host.call("login", "username=bob"));
        assertSame(creds, Aldadex.INSTANCE.getCreds());
    }

    @Test
    public void startWithoutConfigAnswersMinusOne() throws Exception {
        // Without a login the core has no config, so start answers -1 and no service is ever
        // started.
        assertEquals("success: -1", host.call("start"));
        assertNull(host.service);
    }

    @Test
    public void startBuildsTunnelFromCoreConfig() throws Exception {
        connect();
        // takeSrvConfig gives the JSON the core sent at login; the tunnel must carry its vip as a
        // /32 address and its first DNS server.
        JSONObject cfg = new JSONObject(Aldadex.INSTANCE.takeSrvConfig());
        ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished;
        assertEquals(List.of(cfg.getString("vip") + "/32"), tun.addresses);
        assertEquals(List.of(cfg.getJSONArray("dns").getString(0)), tun.dnsServers);
        // The MTU is read by reflection from the real builder's config, since the shadow records
        // only addresses, routes and DNS servers.
        assertEquals(1400, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(tun.realBuilder, "mConfig"), "mtu"));
        // Connected means core state 3, the notification text 已连接 ("connected"), an active VPN, a
        // live vpnThread and exactly one registered network callback.
        assertEquals(3, lib.ALDADEXGetState());
        assertEquals("已连接", host.notice());
        assertEquals("success: true", host.call("isVpnActive"));
        assertTrue(host.service.get().vpnThread.isAlive());
        assertEquals(1, Shadows.shadowOf(host.app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
    }

    @Test
    public void stopEndsServiceTunnelAndCore() throws Exception {
        connect();
        // stop must remove the service, report the VPN inactive, log the core out and clear the
        // cached credentials.
        assertEquals("success: 0", host.call("stop"));
        assertNull(host.service);
        assertEquals("success: false", host.call("isVpnActive"));
        assertEquals(0, lib.ALDADEXGetState());
        assertNull(Aldadex.INSTANCE.getCreds());
    }

    @Test
    public void logoutClearsCredentialsAndLogsOut() throws Exception {
        login();
        assertEquals("success: 0", host.call("logout"));
        assertNull(Aldadex.INSTANCE.getCreds());
        assertEquals(0, lib.ALDADEXGetState());
    }

    @Test
    public void getStateShowsReconnectingAsOne() throws Exception {
        assertEquals("success: 0", host.call("getState"));
        // The service's reconnecting flag turns an idle 0 into 1, but a logged-in core still
        // answers its own 2.
        AldadexVpnService.reconnecting.set(true);
        assertEquals("success: 1", host.call("getState"));
        login();
        assertEquals("success: 2", host.call("getState"));
        // The flag is static, so it is reset here to keep it out of later tests.
        AldadexVpnService.reconnecting.set(false);
    }

    @Test
    public void readStatsAnswersRxThenTx() throws Exception {
        long[] before = stats();
        login();
        // The counters accumulate over the JVM, so the test starts from a baseline: login adds the
        // config's length to rx and the username plus password to tx, e.g. "alicesecret" adds 11;
        // the answer lists rx before tx.
        long received = before[0] + Aldadex.INSTANCE.takeSrvConfig().length();
        long sent = before[1] + "alicesecret".length();
        assertEquals("success: {rx=" + received + ", tx=" + sent + "}", host.call("readStats"));
    }

    @Test
    public void updateInterfaceWithoutNameTellsCoreThereIsNoNetwork() throws Exception {
        login();
        // An updateInterface without a name tells the core there is no network, so login then
        // answers -4; naming eth0 at index 2 lets login succeed again.
        assertEquals("success: 0", host.call("updateInterface"));
        assertEquals("success: -4", host.call("login", "username=alice", "password=secret"));
        assertEquals("success: 0", host.call("updateInterface", "name=eth0", "index=2"));
        login();
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // connect is not a channel method, so the handler answers notImplemented rather than an
        // error.
        assertEquals("notImplemented", host.call("connect"));
    }

    @Test
    public void failingTaskAnswersError() throws Exception {
        List<String> answers = new ArrayList<>();
        // runSdkTask is called directly to inject a throwing task; UiResult turns the exception
        // into its class name and message.
        host.activity.runSdkTask(LiminaHost.recorder(answers), () -> {
            throw new IllegalStateException("boom");
        });
        host.settle();
        assertEquals(List.of("error: IllegalStateException boom"), answers);
    }
}
