/*
 * Collects the futures of requests started anywhere in the process in one shared instance, so
 * cancelAll can stop every one added since the previous cancelAll.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Keeps the network requests in flight so a closing screen can cancel them all.
 */
public class RequestQueueManager {

    private static RequestQueueManager instance;

    private final List<Future<?>> requests = new ArrayList<>();

    public static synchronized RequestQueueManager getInstance() {
        if (instance == null) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    public synchronized void add(Future<?> request) {
        requests.add(request);
    }

    public synchronized void cancelAll() {
        for (Future<?> request : requests) {
            // Passing true interrupts requests already running; the list is emptied afterwards
            // whatever each cancel returned.
            request.cancel(true);
        }
        requests.clear();
    }
}
