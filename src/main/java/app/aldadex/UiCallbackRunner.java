/*
 * Runs an SdkTask on the current thread and hands the outcome to the callback on the activity's UI
 * thread. A normal result goes out in a UiResult built with 3; a Throwable is logged and goes out
 * with 4.
 */
package app.aldadex;

import android.util.Log;

import com.pelbelor.limina.MainActivity;

import channel.ResultCallback;
import ui.UiResult;
import sdk.SdkTask;

/**
 * 包装一个 sdk SdkTask：执行 {@link #task}，把结果或异常投递到主线程交给 ResultCallback。
 */
public final class UiCallbackRunner implements Runnable {
    public final SdkTask task;
    public final MainActivity activity;
    public final ResultCallback callback;

    public UiCallbackRunner(SdkTask task, MainActivity activity, ResultCallback callback) {
        this.task = task;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            Object result = task.execute();
            activity.runOnUiThread(new UiResult(3, callback, result));
        } catch (Throwable e) {
            Log.e("Aldadex", "sdk call failed", e);
            activity.runOnUiThread(new UiResult(4, callback, e));
        }
    }
}
