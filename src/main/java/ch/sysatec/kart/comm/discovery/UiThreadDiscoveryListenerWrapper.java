/*
 * Relays discovery events to a single listener. If an event arises on the main thread, the
 * listener is called directly. Otherwise the event and its target listener are packed into a
 * message and posted to a shared static handler. The handler unpacks each message by its type and
 * makes the matching call, so events from worker threads reach the listener later, in the order
 * they were posted.
 */
package ch.sysatec.kart.comm.discovery;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Forwards discovery events to the wrapped listener on the main thread.
 */
public class UiThreadDiscoveryListenerWrapper implements DiscoveryListener {

    public void setListener(DiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    public void entityFoundIndication(Discovery discovery, DiscoveryEntity entity) {
        // Events that arrive before setListener has been called are dropped, not held back for
        // later.
        if (listener == null) return;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            listener.entityFoundIndication(discovery, entity);
        } else {
            // The listener is captured in the message at posting time, so a later setListener call
            // does not redirect events already in the queue.
            final Message m = Message.obtain();
            m.obj = new MessageContent(discovery, entity, listener);
            handler.sendMessage(m);
        }
    }

    @Override
    public void errorIndication(Discovery discovery, String message) {
        if (listener == null) return;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            listener.errorIndication(discovery, message);
        } else {
            final Message m = Message.obtain();
            m.obj = new MessageContent(discovery, message, listener);
            handler.sendMessage(m);
        }
    }

    private enum MessageType {
        EntityFoundIndication,
        ErrorIndication
    }

    private class MessageContent {
        public final MessageType type;
        /**
         * Holds the found entity for EntityFoundIndication or the error text for ErrorIndication;
         * handleMessage casts it back according to type.
         */
        public final Object subject;
        public final Discovery discovery;
        public final DiscoveryListener listener;

        public MessageContent(Discovery d, DiscoveryEntity e, DiscoveryListener l) {
            type = MessageType.EntityFoundIndication;
            subject = e;
            discovery = d;
            listener = l;
        }

        public MessageContent(Discovery d, String m, DiscoveryListener l) {
            type = MessageType.ErrorIndication;
            subject = m;
            discovery = d;
            listener = l;
        }
    }

    /**
     * A Handler made with the no-arg constructor binds to the Looper of the thread that creates
     * it. Because this one lives in a static field, the thread that first initializes the class
     * decides where queued events run.
     */
    private static class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            final MessageContent content = (MessageContent)msg.obj;
            switch (content.type) {
                case EntityFoundIndication:
                    if (content.listener != null) {
                        content.listener.entityFoundIndication(content.discovery, (DiscoveryEntity)content.subject);
                    }
                    break;
                case ErrorIndication:
                    if (content.listener != null) {
                        content.listener.errorIndication(content.discovery, (String)content.subject);
                    }
                    break;
            }
        }
    }

    private DiscoveryListener listener = null;
    private static final Handler handler = new MessageHandler();
}
