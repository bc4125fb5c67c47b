// Stand-in for the maker's base library (not available): main-thread Handler that forwards to a weakly held listener.
package com.jpbrothers.base.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Messages are handled on the main thread by the listener given to the constructor. The listener
 * is held weakly, so a pending message never keeps a finished screen alive; once it is gone,
 * messages are dropped.
 */
public class MessageHandler extends Handler {

    public interface MessageListener {
        void handleMessage(Message msg);
    }

    /** The same role as MessageListener, under the name some screens implement. */
    public interface Callback extends MessageListener {
    }

    private final WeakReference<MessageListener> listener;

    public MessageHandler(MessageListener listener) {
        super(Looper.getMainLooper());
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener target = listener.get();
        if (target != null) {
            target.handleMessage(msg);
        }
    }
}
