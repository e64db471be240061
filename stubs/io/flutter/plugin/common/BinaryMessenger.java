/* Stand-in for the binary messenger (host program, not rebuilt): channel handlers by channel name. */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
}
