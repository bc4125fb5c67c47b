// Stand-in for the maker's base library (not available): a second process-wide typed event bus over RxJava.
package com.jpbrothers.base.util;

/**
 * An EventBus of its own (its own PublishSubject, apart from EventBus's), shared by the process:
 * an event posted on one is not heard on the other.
 */
public final class RxBus extends EventBus {

    private static RxBus instance;

    private RxBus() {
    }

    public static synchronized RxBus getInstance() {
        if (instance == null) {
            instance = new RxBus();
        }
        return instance;
    }
}
