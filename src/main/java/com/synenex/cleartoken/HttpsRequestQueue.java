package com.synenex.cleartoken;

import java.util.ArrayList;

// HttpsRequestQueue - simple serial queue of HttpsRequestTask runnables:
// runs one task at a time, each on its own thread.
// Tasks enqueue themselves and report back when complete.
public class HttpsRequestQueue {
    private ArrayList<Runnable> runningTasks = new ArrayList<Runnable>();
    private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

    private static HttpsRequestQueue instance;

    public static HttpsRequestQueue getInstance()
    {
        if(instance == null) instance = new HttpsRequestQueue();
        return instance;
    }

    private void startNext()
    {
        if(!pendingTasks.isEmpty()) {
            Runnable request = pendingTasks.get(0);
            pendingTasks.remove(0);
            runningTasks.add(request);
            new Thread(request).start();
        }
    }

    /**
     * This is called from the finishing task's worker thread. The next pending task, if any,
     * starts on a fresh thread from there.
     */
    public synchronized void onTaskFinished(Runnable request) {
        runningTasks.remove(request);
        startNext();
    }

    /**
     * A task enqueued while another runs waits in pendingTasks until onTaskFinished. Tasks run
     * first in, first out.
     */
    public synchronized void enqueue(Runnable request) {
        pendingTasks.add(request);
        if(runningTasks.size() < 1) startNext();   // 1 is the maximum number of parallel requests allowed
    }
}
