/* Stand-in for the Flutter method channel (host program, not rebuilt). */
package io.flutter.plugin.common;

public class MethodChannel {
    /** Handles the channel's method calls. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one method call. */
    public interface Result {
        void success(Object value);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.methodHandlers.put(name, handler);
    }
}
