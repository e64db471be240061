/* Stand-in for the Flutter event channel (host program, not rebuilt). */
package io.flutter.plugin.common;

public class EventChannel {
    /** Where the channel's events go once the Dart side listens. */
    public interface EventSink {
        void success(Object event);
    }

    /** Hears when the Dart side starts and stops listening. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.streamHandlers.put(name, handler);
    }
}
