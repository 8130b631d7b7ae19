/*
 * A unit of work named by a string key and run with a cancellation token.
 */
package app.cache;

import bolts.CancellationToken;
import bolts.Task;

public interface KeyedTask<T> {
    String key();

    Task<T> run(CancellationToken token);
}
