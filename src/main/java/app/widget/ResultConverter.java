/*
 * Bolts continuation that rebuilds a task from a finished one's outcome, keeping a cancelled,
 * faulted or successful state and its error or result.
 */
package app.widget;

import bolts.Continuation;
import bolts.Task;

public class ResultConverter<R> implements Continuation<R, Task<R>> {

    @Override
    public Task<R> then(Task<R> task) {
        if (task.isCancelled()) {
            return Task.cancelled();
        } else if (task.isFaulted()) {
            return Task.forError(task.getError());
        }
        return Task.forResult(task.getResult());
    }

}
