/*
 * Shares one run of a keyed task among many callers, each held as a TaskCompletionSource listener.
 * start runs the task with the group's own cancellation token and, when it finishes, hands its
 * result or error to every listener and keeps it for listeners added later. removeListener cancels
 * one caller, and once no listener remains it cancels the shared token, after which addListener
 * refuses new callers. The listener set and outcome are guarded by the group's lock.
 */
package app.cache;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.common.base.Function;

import java.util.HashSet;
import java.util.Set;

class TaskGroup<T> {

    /**
     * Lets the queue log its groups by key.
     */
    static final Function<TaskGroup, String> KEY_EXTRACTOR = new Function<TaskGroup, String>() {
        @Override
        public String apply(TaskGroup work) {
            return work.getKey();
        }
    };

    private final Set<TaskCompletionSource<T>> listeners = new HashSet<>();
    private final CancellationTokenSource cancellation = new CancellationTokenSource();

    private final KeyedTask<T> task;
    private final String key;
    /**
     * Null until the run finishes, then a completed task carrying the same result or error.
     */
    private Task<T> outcome;

    TaskGroup(KeyedTask<T> task) {
        this.task = task;
        this.key = task.key();
    }

    /**
     * Throws once every listener has cancelled, which is why the queue takes such a group out of
     * its lists in the same locked step.
     */
    synchronized void addListener(TaskCompletionSource<T> completionSource) {
        if (cancellation.isCancellationRequested()) {
            throw new IllegalStateException(
                    "Already canceled this workItem, should start a new one");
        }
        listeners.add(completionSource);
        // One that joins after the outcome went out, while the queue still holds the group, gets
        // it at once.
        if (outcome != null) {
            deliver(completionSource, outcome);
        }
    }

    /**
     * Anything not faulted, a cancelled task included, goes out as its result.
     */
    private static <T> void deliver(TaskCompletionSource<T> listener, Task<T> task) {
        if (task.isFaulted()) {
            listener.setError(task.getError());
        } else {
            listener.setResult(task.getResult());
        }
    }

    // Returns true when the last listener is gone and the shared work was canceled
    synchronized boolean removeListener(TaskCompletionSource<T> completionSource) {
        // A source that has already completed cannot be cancelled, and then nothing else changes.
        if (!completionSource.trySetCancelled()) {
            return false;
        }
        listeners.remove(completionSource);
        if (listeners.isEmpty()) {
            cancellation.cancel();
            return true;
        }
        return false;
    }

    String getKey() {
        return key;
    }

    synchronized boolean hasListeners() {
        return !listeners.isEmpty();
    }

    Task<Void> start() {
        return task.run(cancellation.getToken()).continueWith(new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) {
                synchronized (TaskGroup.this) {
                    // A copy whose lock no thread holds, so a late joiner never waits on this run.
                    TaskCompletionSource<T> copy = new TaskCompletionSource<>();
                    deliver(copy, task);
                    outcome = copy.getTask();
                    for (TaskCompletionSource<T> listener : listeners) {
                        deliver(listener, task);
                    }
                    return null;
                }
            }
        });
    }
}
