/*
 * Runs keyed tasks with at most maxConcurrent running at once, merging requests for the same key
 * into one TaskGroup. enqueue finds or creates the group in the waiting or running list, adds the
 * caller's completion source, hooks the caller's cancellation, then calls drain. drain moves
 * groups from the head of waiting into running while slots are free and starts each, and when a
 * run ends it is removed from running and drain runs again. Both lists are guarded by the queue's
 * lock.
 */
package app.cache;

import android.text.TextUtils;

import logging.Logger;
import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

public class TaskQueue<T> {
    private final int maxConcurrent;
    private final String name;

    public TaskQueue(String name, int maxConcurrent) {
        this.name = name;
        this.maxConcurrent = maxConcurrent;
    }

    /**
     * First-in, first-out list of groups not yet started; takeNext discards any group here that
     * has no listeners.
     */
    private List<TaskGroup<T>> waiting = new ArrayList<>();
    /**
     * Started groups not yet finished; its size is what maxConcurrent limits.
     */
    private List<TaskGroup<T>> running = new ArrayList<>();

    private void dumpState() {
        Logger.debug(
                "%s: dumpState(max=%d)",
                name, maxConcurrent);
        Logger.debug(
                "Pending(%d): %s\nRunning(%d): %s",
                waiting.size(), Joiner.on(", ").join(Lists.transform(waiting, TaskGroup.KEY_EXTRACTOR)), running.size(),
                Joiner.on(", ").join(Lists.transform(running, TaskGroup.KEY_EXTRACTOR)));
    }

    /**
     * Pops waiting groups in order while a slot is free, dropping those no caller waits for, and
     * returns the one moved to running, or null when none can start. E.g. max 2 with one running
     * and waiting [A without listeners, B] drops A and returns B.
     */
    private synchronized TaskGroup<T> takeNext() {
        while (!waiting.isEmpty() && running.size() < maxConcurrent) {
            TaskGroup<T> group = waiting.remove(0);
            boolean hasUncompleted = group.hasListeners();
            Logger.debug(
                    "%s: may run workItem: %s, hasUncompleted=%s", name, group.getKey(), hasUncompleted);
            dumpState();
            if (hasUncompleted) {
                running.add(group);
                return group;
            }
        }
        return null;
    }

    /**
     * Not synchronized as a whole: each takeNext holds the lock only to pick one group, so each
     * run is started without the queue lock held.
     */
    private void drain() {
        TaskGroup<T> workItem;
        while ((workItem = takeNext()) != null) {
            final TaskGroup<T> finalWorkItem = workItem;
            // When the run ends this continuation frees its slot and drains again, starting the
            // next waiting group.
            workItem.start().continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) {
                    synchronized (TaskQueue.this) {
                        // A group canceled by all its callers has already left running.
                        if (!running.remove(finalWorkItem) && finalWorkItem.hasListeners()) {
                            throw new IllegalStateException("The item should exist in running pool");
                        }
                        Logger.debug(
                                "%s: Finish workItem: %s", name, finalWorkItem.getKey());
                        dumpState();
                    }
                    drain();
                    return null;
                }
            });
        }
    }

    /**
     * Each caller gets its own task, so cancelling one token cancels only that caller's task; the
     * shared run is cancelled only when every caller of the key has cancelled.
     */
    public synchronized Task<T> enqueue(
            final KeyedTask<T> work, CancellationToken cancellationToken) {
        final TaskCompletionSource<T> completionSource = new TaskCompletionSource<>();
        // Requests with the same key share one pending or running work item
        TaskGroup<T> workInfo = null;
        for (TaskGroup<T> item : Iterables.concat(
                waiting, running)) {
            // TextUtils.equals also treats two null keys as equal.
            if (TextUtils.equals(item.getKey(), work.key())) {
                workInfo = item;
                break;
            }
        }
        if (workInfo == null) {
            workInfo = new TaskGroup<>(work);
            waiting.add(workInfo);
        }
        Logger.debug("%s: new work request: %s", name, work.key());
        dumpState();
        // If the group's run has already finished while it is still in running, this delivers the
        // outcome to the new caller at once.
        workInfo.addListener(completionSource);

        final TaskGroup<T> finalWorkInfo = workInfo;
        if (cancellationToken != null) {
            cancellationToken.register(new Runnable() {
                @Override
                public void run() {
                    synchronized (TaskQueue.this) {
                        // Only the last listener's cancel takes the group out of both lists, so a
                        // later request for the key starts a fresh group instead of hitting
                        // addListener's exception.
                        if (finalWorkInfo.removeListener(completionSource)) {
                            waiting.remove(finalWorkInfo);
                            running.remove(finalWorkInfo);
                        }
                    }
                    // A slot freed by the cancel goes to the waiting work.
                    drain();
                }
            });
        }
        // Starts the new group right away if a slot is free.
        drain();
        return completionSource.getTask();
    }
}
