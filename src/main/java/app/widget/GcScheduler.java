/*
 * Debounced request to run garbage collection. Each scheduleGc call pushes a single pending run
 * five seconds into the future on the main looper. When that run fires, it moves itself onto the
 * bolts background executor, where it calls System.gc.
 */
package app.widget;

import android.os.Handler;
import android.os.Looper;

import bolts.Task;

public class GcScheduler implements Runnable {

    public static final GcScheduler instance = new GcScheduler();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void scheduleGc() {
        // Clearing the handler first means a burst of calls yields one run, five seconds after the
        // last call; the handler is private, so only this class's posts are removed.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this, 5000);
    }

    @Override
    public void run() {
        // Collect off the main thread
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // The second run happens on a background thread, so it takes the other branch.
            Task.BACKGROUND_EXECUTOR.submit(this);
        } else {
            System.gc();
        }
    }

}
