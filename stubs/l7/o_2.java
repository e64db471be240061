/* Stand-in for the Flutter method call (host program's type): a = method, b = arguments. */
package l7;

import java.util.Map;

public class o_2 extends channel.ChannelMethodCall {
    public final String a;
    public final Object b;

    public o_2(String method, Object arguments) {
        super(arguments);
        this.a = method;
        this.b = arguments;
    }

    /** One argument by key, from a map of arguments. */
    public <T> T a(String key) {
        return b instanceof Map ? (T) ((Map<?, ?>) b).get(key) : null;
    }
}
