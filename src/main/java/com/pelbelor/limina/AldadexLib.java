/*
 * Declares the native functions that JNA binds for the SDK: state and lifecycle calls that return
 * int codes, tunnel fd and interface updates, traffic counters, and two calls that return native
 * strings.
 */
package com.pelbelor.limina;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

/**
 * Strings come back as Pointer so the caller can release them with ALDADEXFreeString.
 */
public interface AldadexLib extends Library {
    int ALDADEXGetState();

    int ALDADEXInit(String serverAddr, String listenAddr, String interfaceName, int isMobile);

    int ALDADEXLogin(String username, String password, int mtu);

    int ALDADEXLogout();

    /**
     * The counters come back through the two by-reference arguments, which the caller reads after
     * the call returns.
     */
    void ALDADEXReadStats(LongByReference rx, LongByReference tx);

    void ALDADEXSetAutoReconnect(int enabled);

    int ALDADEXStart();

    int ALDADEXStop();

    void ALDADEXUpdateInterface(String name, int index);

    Pointer ALDADEXGetLastError();

    void ALDADEXFreeString(Pointer pointer);

    void ALDADEXSetTunFd(int fd);

    Pointer ALDADEXGetSrvConfig();
}
