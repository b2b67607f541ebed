/*
 * Relays protocol events (register values, state changes and errors) to a single listener. If an
 * event arises on the main thread, the listener is called directly. Otherwise a message carrying
 * the event type, its data and the target listener is posted to a shared static handler. The
 * handler switches on the type and makes the matching listener call, so events from other threads
 * arrive later but in posting order.
 */
package ch.sysatec.kart.comm.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ch.sysatec.kart.KartStatusRegister;

/**
 * Forwards protocol events to the wrapped listener on the main thread.
 */
public class UiThreadProtocolListenerWrapper implements ProtocolListener {

    public void setListener(ProtocolListener listener) {
        this.listener = listener;
    }

    @Override
    public void registerValueIndication(Protocol protocol, KartStatusRegister register, int value) {
        // Events that arrive before setListener has been called are dropped, not held back for
        // later.
        if (listener == null) return;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            listener.registerValueIndication(protocol, register, value);
        } else {
            final Message m = Message.obtain();
            // The listener is captured in the message at posting time, so a later setListener call
            // does not redirect events already in the queue.
            m.obj = new MessageContent(protocol, register, value, listener);
            handler.sendMessage(m);
        }
    }

    @Override
    public void stateChangeIndication(Protocol protocol, ProtocolState state) {
        if (listener == null) return;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            listener.stateChangeIndication(protocol, state);
        } else {
            final Message m = Message.obtain();
            m.obj = new MessageContent(protocol, state, listener);
            handler.sendMessage(m);
        }
    }

    @Override
    public void errorIndication(Protocol protocol, String message) {
        if (listener == null) return;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            listener.errorIndication(protocol, message);
        } else {
            final Message m = Message.obtain();
            m.obj = new MessageContent(protocol, message, listener);
            handler.sendMessage(m);
        }
    }

    private enum MessageType {
        RegisterValueIndication,
        StateChangeIndication,
        ErrorIndication
    }

    private class MessageContent {
        public final MessageType type;
        public final KartStatusRegister register;
        /**
         * Holds an Integer for register values, a ProtocolState for state changes or a String for
         * errors; handleMessage casts it back according to type.
         */
        public final Object subject;
        public final Protocol protocol;
        public final ProtocolListener listener;

        public MessageContent(Protocol p, KartStatusRegister r, int v, ProtocolListener l) {
            type = MessageType.RegisterValueIndication;
            register = r;
            // The int value is autoboxed here; a value of 42 is stored as Integer 42, and the
            // (int) cast in handleMessage unboxes it again.
            subject = v;
            protocol = p;
            listener = l;
        }

        public MessageContent(Protocol p, ProtocolState s, ProtocolListener l) {
            type = MessageType.StateChangeIndication;
            // The register field is final, so every constructor must assign it; handleMessage
            // reads it only for RegisterValueIndication.
            register = KartStatusRegister.SequenceStatus;
            subject = s;
            protocol = p;
            listener = l;
        }

        public MessageContent(Protocol p, String m, ProtocolListener l) {
            type = MessageType.ErrorIndication;
            register = KartStatusRegister.SequenceStatus;
            subject = m;
            protocol = p;
            listener = l;
        }
    }

    /**
     * A Handler made with the no-arg constructor binds to the Looper of the thread that creates
     * it. Because this one lives in a static field, the thread that first initializes the class
     * decides where queued events are delivered.
     */
    private static class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            final MessageContent content = (MessageContent)msg.obj;
            switch (content.type) {
                case RegisterValueIndication:
                    if (content.listener != null) {
                        content.listener.registerValueIndication(content.protocol, content.register, (int)content.subject);
                    }
                    break;
                case StateChangeIndication:
                    if (content.listener != null) {
                        content.listener.stateChangeIndication(content.protocol, (ProtocolState)content.subject);
                    }
                    break;
                case ErrorIndication:
                    if (content.listener != null) {
                        content.listener.errorIndication(content.protocol, (String)content.subject);
                    }
                    break;
            }
        }
    }

    private ProtocolListener listener;
    private static final Handler handler = new MessageHandler();
}
