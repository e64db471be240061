/* Stand-in for the Flutter event sink under its readable name (host program's type). */
package channel;

public interface ChannelEventSink {
}
