/*
 * Stand-in for the event sink a stream handler receives (host program's type): each event goes to
 * the Dart side's listener of that channel.
 */
package channel;

import java.util.function.Consumer;

public class EventStreamSink implements l7.g {
    private final Consumer<Object> listener;

    public EventStreamSink(Consumer<Object> listener) {
        this.listener = listener;
    }

    public void send(Object event) {
        listener.accept(event);
    }

    @Override
    public void b(Object event) {
        send(event);
    }
}
