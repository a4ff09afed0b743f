/*
 * Keeps process-wide SDK state as statics behind the single INSTANCE: a lazily obtained native
 * library handle, the current credentials, and one single-thread executor on which SDK work runs
 * in submission order. takeError and takeSrvConfig each copy a native string into Java and release
 * it through the library, or return an empty string when the pointer is null.
 */
package com.pelbelor.limina;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import app.aldadex.AldadexThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fn.LambdaDispatcher;

import model.Credentials;
import core.LazyValue;
import core.SynchronizedLazyValue;

public final class Aldadex {

    public static final Aldadex INSTANCE = new Aldadex();
    private static final LazyValue libDelegate = new SynchronizedLazyValue(new LambdaDispatcher(2));
    /**
     * Volatile, so a write from one thread is visible to reads on any other; stopTunnel and the
     * logout call both clear it with null.
     */
    private static volatile Credentials creds = null;
    private static final ExecutorService sdkExec = Executors.newSingleThreadExecutor(new AldadexThreadFactory());

    private Aldadex() {}

    /**
     * JNA binds the native library named "aldadex" and maps each interface method to the symbol of
     * the same name.
     */
    public static AldadexLib createLib() {
        return Native.load("aldadex", AldadexLib.class);
    }

    // Creates a named daemon thread for SDK work.
    public static Thread newLifecycleThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "aldadex-lifecycle");
        thread.setDaemon(true);
        return thread;
    }

    public AldadexLib getLib() {
        return (AldadexLib) libDelegate.get();
    }

    public ExecutorService getSdkExec() {
        return sdkExec;
    }

    public Credentials getCreds() {
        return creds;
    }

    public void setCreds(Credentials creds2) {
        creds = creds2;
    }

    public String takeError() {
        Pointer errPtr = getLib().ALDADEXGetLastError();
        if (errPtr == null) {
            return "";
        }
        // The text is copied out before ALDADEXFreeString is called, and the pointer is not read
        // again after it is freed.
        String err = errPtr.getString(0);
        getLib().ALDADEXFreeString(errPtr);
        return err;
    }

    public String takeSrvConfig() {
        Pointer cfgPtr = getLib().ALDADEXGetSrvConfig();
        if (cfgPtr == null) {
            return "";
        }
        String cfg = cfgPtr.getString(0);
        getLib().ALDADEXFreeString(cfgPtr);
        return cfg;
    }
}
