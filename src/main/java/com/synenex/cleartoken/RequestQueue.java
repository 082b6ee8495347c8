/*
 * Runs queued Runnables one at a time, each on a new Thread, in the order they were enqueued.
 * enqueue starts a task only when none is running, and a task's call to onTaskFinished removes it
 * and starts the next pending one.
 */
package com.synenex.cleartoken;

import java.util.ArrayList;

public class RequestQueue {
    private ArrayList<Runnable> runningTasks = new ArrayList<Runnable>();
    private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

    private static RequestQueue instance;

    public static RequestQueue getInstance()
    {
        if(instance == null) instance = new RequestQueue();
        return instance;
    }

    /**
     * Called only from the synchronized methods, which guard both lists.
     */
    private void startNext()
    {
        if(!pendingTasks.isEmpty()) {
            Runnable request = pendingTasks.get(0);
            pendingTasks.remove(0);
            runningTasks.add(request);
            new Thread(request).start();
        }
    }

    public synchronized void onTaskFinished(Runnable request) {
        runningTasks.remove(request);
        startNext();
    }

    public synchronized void enqueue(Runnable request) {
        pendingTasks.add(request);
        if(runningTasks.size() < 1) startNext();   // 1 is the maximum number of parallel requests allowed
    }
}
