/* Stand-in for the Flutter method call under its readable name (host program's type). */
package channel;

public class ChannelMethodCall {
    public final Object arguments;

    public ChannelMethodCall(Object arguments) {
        this.arguments = arguments;
    }
}
