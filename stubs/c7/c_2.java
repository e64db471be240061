/*
 * Stand-in for the Flutter engine (host program, not rebuilt). It only holds the binary messenger
 * through which the activity's channels are registered and the Dart side's example reaches them.
 */
package c7;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    public final Executor c = new Executor();

    /** The Dart executor: its field f is the binary messenger. */
    public static final class Executor {
        public final Messenger f = new Messenger();
    }

    /** The binary messenger: method channel handlers and event channel stream handlers by name. */
    public static final class Messenger {
        public final Map<String, l7.p_2> methodHandlers = new HashMap<>();
        public final Map<String, l7.i_2> streamHandlers = new HashMap<>();
    }
}
