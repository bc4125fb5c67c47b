// Stand-in for the maker's base library (not available): process-wide typed event bus over RxJava.
package com.jpbrothers.base.util;

import android.os.Handler;
import android.os.Looper;

import com.jpbrothers.base.util.log.Logger;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * One PublishSubject shared by the process. subscribe(type, consumer) receives every later post
 * whose event is an instance of type; events posted before subscribing are not replayed.
 * Consumers always run on the main thread: a post from the main thread is delivered at once,
 * a post from another thread is handed to the main looper. An error thrown by a consumer is
 * logged and keeps that subscription alive.
 */
public class EventBus {

    private static volatile EventBus instance;

    private final Subject<Object> bus = PublishSubject.create().toSerialized();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected EventBus() {
    }

    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    public void post(final Object event) {
        if (event == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.onNext(event);
        } else {
            mainHandler.post(() -> bus.onNext(event));
        }
    }

    public <T> Disposable subscribe(Class<T> eventType, final Consumer<T> consumer) {
        return bus.ofType(eventType).subscribe(event -> {
            try {
                consumer.accept(event);
            } catch (Exception e) {
                Logger.e(getClass().getSimpleName() + " consumer error : " + e);
            }
        });
    }
}
