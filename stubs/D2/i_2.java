/* Stand-in for the Flutter method channel (host program, not rebuilt). */
package D2;

public class i_2 {
    private final c7.c_2.Messenger messenger;
    private final String name;

    public i_2(c7.c_2.Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of the channel's method calls. */
    public void U(l7.p_2 handler) {
        messenger.methodHandlers.put(name, handler);
    }
}
