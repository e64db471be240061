/* Stand-in for the Flutter method result (host program's type): c success, b error, a not implemented. */
package l7;

public interface q_2 extends channel.MethodResult {
    void c(Object value);

    void b(String code, String message, Object details);

    void a();

    @Override
    default void success(Object value) {
        c(value);
    }

    @Override
    default void error(String code, String message, Object details) {
        b(code, message, details);
    }
}
