package app.aldadex;

import com.pelbelor.limina.Aldadex;

import java.util.concurrent.ThreadFactory;

public final class AldadexThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        // Every SDK executor thread comes from Aldadex.newLifecycleThread.
        return Aldadex.newLifecycleThread(r);
    }
}
