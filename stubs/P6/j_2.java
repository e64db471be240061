/*
 * Stand-in for the engine's reply to one method call (host program's type): hands the outcome on
 * to the Dart side's listener.
 */
package P6;

public class j_2 implements l7.q_2 {
    /** What the Dart side hears of one call. */
    public interface Listener {
        void reply(Object value);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    private final Listener listener;

    public j_2(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void c(Object value) {
        listener.reply(value);
    }

    @Override
    public void b(String code, String message, Object details) {
        listener.error(code, message, details);
    }

    @Override
    public void a() {
        listener.notImplemented();
    }
}
