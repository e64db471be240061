/* Stand-in for the Flutter method call (host program's type). */
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** One argument by key, from a map of arguments. */
    public <T> T argument(String key) {
        // Arguments that are not a Map give null here, where Flutter also reads JSONObject
        // arguments and throws for other kinds.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
