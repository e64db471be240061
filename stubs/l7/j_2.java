/* Stand-in for the Flutter event channel (host program, not rebuilt). */
package l7;

public class j_2 {
    private final c7.c_2.Messenger messenger;
    private final String name;

    public j_2(c7.c_2.Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the channel's stream handler. */
    public void a(i_2 handler) {
        messenger.streamHandlers.put(name, handler);
    }
}
