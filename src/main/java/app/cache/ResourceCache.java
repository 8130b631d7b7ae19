/*
 * Serves values from an in-memory LRU cache, and on a miss queues a load through a TaskQueue keyed
 * by the key's string form, so concurrent loads of one key share a single run. Each loaded
 * non-null value is then put into the cache under that same string. The cache is sized by the
 * caller's size function against the given capacity and is guarded by this object's lock.
 */
package app.cache;

import android.util.LruCache;

import app.widget.ResultConverter;

import bolts.CancellationToken;
import bolts.Task;

import com.google.common.base.Function;

public class ResourceCache<K, V> {

    private final LruCache<String, V> memoryCache;
    private final TaskQueue<V> taskQueue;
    private final Loader<K, V> loader;

    public interface Loader<P, R> {
        Task<R> apply(P param);
    }

    public ResourceCache(
            String name, Loader<K, V> loader, int capacity, final Function<V, Integer> objectSize,
            int maxConcurrent) {
        this.loader = loader;
        taskQueue = new TaskQueue<>(name, maxConcurrent);
        // Capacity is counted in the units objectSize returns, not in entries; e.g. capacity 100
        // with values of size 30 holds three, since a fourth would make 120.
        memoryCache = new LruCache<String, V>(capacity) {
            @Override
            protected int sizeOf(String key, V value) {
                return objectSize.apply(value);
            }
        };
    }

    /**
     * The key's toString is the cache key, so two keys with equal strings share one entry.
     */
    private synchronized V getCachedByKey(K key) {
        return getCachedValue(key.toString());
    }

    private synchronized V getCachedValue(String cacheKey) {
        return memoryCache.get(cacheKey);
    }

    public synchronized void evictAll() {
        memoryCache.evictAll();
    }

    public Task<V> load(K key, CancellationToken token) {
        return loadInternal(key, token, true);
    }

    /**
     * With checkCache false the lookup is skipped and a load is always enqueued, though it may
     * still join a pending or running load for the same key.
     */
    public synchronized Task<V> loadInternal(
            final K key, CancellationToken token, boolean checkCache) {
        if (checkCache) {
            V cachedValue = getCachedByKey(key);
            if (cachedValue != null) {
                return Task.forResult(cachedValue);
            }
        }
        final KeyedTask<V> work = new KeyedTask<V>() {
            @Override
            public String key() {
                return key.toString();
            }

            @Override
            public Task<V> run(CancellationToken token) {
                return loader.apply(key).continueWithTask(new ResultConverter<V>() {
                    @Override
                    public Task<V> then(Task<V> result) {
                        // Store every successfully loaded value in the memory cache
                        V v = result.getResult();
                        if (v != null) {
                            // The continuation runs later, outside loadInternal's lock, so the put
                            // takes the lock again.
                            synchronized (ResourceCache.this) {
                                memoryCache.put(key.toString(), v);
                            }
                        }
                        return super.then(result);
                    }
                });
            }
        };
        return taskQueue.enqueue(work, token);
    }

}
