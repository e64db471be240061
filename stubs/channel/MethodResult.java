/* Stand-in for the Flutter method result under its readable name (host program's type). */
package channel;

public interface MethodResult {
    void success(Object value);

    void error(String code, String message, Object details);
}
