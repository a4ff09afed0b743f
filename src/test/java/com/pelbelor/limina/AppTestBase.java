/*
 * Base fixture for the Robolectric tests: before each test it opens a fresh MainActivity through
 * LiminaHost, takes the native core binding, clears cached credentials and runs an init that must
 * answer 0. Subclasses use login and connect, which send the same channel calls the UI does and
 * assert a zero answer, and use stats and waitUntil to read the core and poll asynchronous state.
 * After each test any running service is destroyed and settle lets the work this leaves queued
 * finish before the next test.
 */
package com.pelbelor.limina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jna.ptr.LongByReference;

import host.LiminaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.Callable;

/**
 * Each test drives the real activity and service through the start's host, with VPN consent
 * granted and the core freshly initialised (it lives for the whole test JVM).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected LiminaHost host;
    protected AldadexLib lib;

    @Before
    public void setUp() throws Exception {
        // A null prepare result makes VpnService.prepare report consent as already given, so start
        // needs no consent screen.
        ShadowVpnService.setPrepareResult(null);
        host = new LiminaHost().open();
        lib = Aldadex.INSTANCE.getLib();
        // The core outlives each test, so credentials cached by an earlier test are cleared here.
        Aldadex.INSTANCE.setCreds(null);
        assertEquals("success: 0", host.call("init", "serverAddr=vpn.limina.test:443", "interfaceName=eth0", "isMobile=0"));
    }

    @After
    public void tearDown() throws Exception {
        if (host.service != null) host.service.destroy();
        host.settle();
    }

    protected void login() throws Exception {
        assertEquals("success: 0", host.call("login", "username=alice", "password=secret", "mtu=1400"));
    }

    protected void connect() throws Exception {
        login();
        assertEquals("success: 0", host.call("start"));
    }

    /** The core's {rx, tx} byte counts. */
    protected long[] stats() {
        LongByReference rx = new LongByReference();
        LongByReference tx = new LongByReference();
        lib.ALDADEXReadStats(rx, tx);
        return new long[] {rx.getValue(), tx.getValue()};
    }

    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls at most 100 times through waitFor(100), which settles the app between sleeps, so
        // roughly ten seconds; the final assert fails the test if the condition is still false.
        for (int i = 0; i < 100 && !condition.call(); i++) host.waitFor(100);
        assertTrue(condition.call());
    }
}
