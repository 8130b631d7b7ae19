package app.cache;

import app.tasks.CancellationToken;
import app.tasks.DeferredTask;

/**
 * Unit of work named by key(); TaskQueue merges requests whose keys are equal.
 */
public interface KeyedTask<T> {
    String key();

    DeferredTask<T> run(CancellationToken token);
}
