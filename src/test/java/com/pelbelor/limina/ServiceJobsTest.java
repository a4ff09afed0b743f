/*
 * Drives the service and system side: reconnecting after network loss, NetworkTracker rebinding,
 * revoke, and the rule that work carrying an out-of-date generation number does nothing. Network
 * changes come from LiminaHost.network, which fires the registered callbacks directly. The stale
 * cases build a service by hand and pass generation - 1 to TunnelStartRunnable, ReconnectCallable
 * and NetworkTracker, then check that no tunnel, login or connection follows.
 */
package com.pelbelor.limina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.LinkProperties;

import app.aldadex.NetworkTracker;
import app.aldadex.ReconnectCallable;
import app.aldadex.TunnelStartRunnable;
import host.ShadowVpnBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

/** The service and system side: reconnect, network changes, revoke, and the generation checks. */
public class ServiceJobsTest extends AppTestBase {

    @Test
    public void reconnectRebuildsTunnelWhenNetworkReturns() throws Exception {
        connect();
        // eth0 comes up and is lost, so the service shows the reconnecting text 重连中… and getState
        // answers 1; a new wlan0 network lets the reconnect finish at state 3.
        host.network(true, "eth0");
        host.network(false, "eth0");
        waitUntil(() -> "重连中…".equals(host.notice()));
        assertEquals("success: 1", host.call("getState"));
        host.network(true, "wlan0");
        waitUntil(() -> lib.ALDADEXGetState() == 3 && "已连接".equals(host.notice()));
    }

    @Test
    public void networkTrackerRebindsOnRealChangeAndFallsBack() throws Exception {
        connect();
        host.network(true, "eth0");
        // Repeating eth0 must not rebind, so only two "network up" logs appear, one for eth0 and
        // one for wlan0.
        host.network(true, "eth0");
        host.network(true, "wlan0");
        assertEquals(2, ShadowLog.getLogsForTag("AldadexVpnService").stream().filter(l -> l.msg.startsWith("network up: ")).count());
        // Losing wlan0 falls back to eth0 and stays connected at 3; losing eth0 as well ends at 0.
        host.network(false, "wlan0");
        assertEquals(3, lib.ALDADEXGetState());
        host.network(false, "eth0");
        assertEquals(0, lib.ALDADEXGetState());
    }

    @Test
    public void revokeTearsDownOnce() throws Exception {
        connect();
        long gen = AldadexVpnService.generation.get();
        // onRevoke must stop the service, advance the generation exactly once and log the core
        // out.
        host.service.get().onRevoke();
        host.settle();
        assertNull(host.service);
        assertEquals(gen + 1, AldadexVpnService.generation.get());
        assertEquals(0, lib.ALDADEXGetState());
        assertEquals("success: false", host.call("isVpnActive"));
    }

    @Test
    public void staleStartReconnectAndNetworkCallbackDoNothing() throws Exception {
        login();
        AldadexVpnService service = Robolectric.buildService(AldadexVpnService.class).create().get();
        // One below the current value, so every object built with it is out of date.
        long stale = AldadexVpnService.generation.get() - 1;
        ShadowVpnBuilder.lastEstablished = null;
        // A stale start builds no tunnel and does not stop the service either.
        new TunnelStartRunnable(stale, service, Aldadex.INSTANCE.takeSrvConfig()).run();
        assertNull(ShadowVpnBuilder.lastEstablished);
        assertFalse(Shadows.shadowOf(service).isStoppedBySelf());

        long sent = stats()[1];
        // A stale reconnect answers false and sends no login, seen as an unchanged tx counter.
        assertFalse(new ReconnectCallable(stale, service).call());
        assertEquals("no login sent", sent, stats()[1]);

        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("eth0");
        // A stale tracker ignores the link change and leaves the service's connections empty.
        new NetworkTracker(stale, service).onLinkPropertiesChanged(ShadowNetwork.newInstance(7), lp);
        assertTrue(service.connections.isEmpty());
    }

    @Test
    public void reconnectLogsOutWhenTunnelIsNotRebuilt() throws Exception {
        login();
        lib.ALDADEXLogout();
        AldadexVpnService service = Robolectric.buildService(AldadexVpnService.class).create().get();
        ShadowVpnService.setPrepareResult(new Intent());
        // With the core logged out and consent missing (a non-null prepare intent), even a
        // current-generation reconnect cannot rebuild the tunnel, so it answers false and the core
        // ends at 0.
        assertFalse(new ReconnectCallable(AldadexVpnService.generation.get(), service).call());
        assertEquals(0, lib.ALDADEXGetState());
    }

    @Test
    public void establishTunnelRefusesBadConfig() throws Exception {
        AldadexVpnService service = Robolectric.buildService(AldadexVpnService.class).create().get();
        ShadowVpnBuilder.lastEstablished = null;
        long gen = AldadexVpnService.generation.get();
        // Unparsable JSON and a config without the address fields are both refused before
        // establish, so no builder is recorded.
        assertFalse(service.establishTunnel("not json", gen));
        assertFalse(service.establishTunnel("{\"mtu\":1400}", gen));
        assertNull(ShadowVpnBuilder.lastEstablished);
        // With a current generation, a start given a bad config stops the service itself.
        new TunnelStartRunnable(gen, service, "not json").run();
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
    }
}
