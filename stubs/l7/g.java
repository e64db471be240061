/* Stand-in for the Flutter event sink (host program's type): b(event) sends an event. */
package l7;

public interface g extends channel.ChannelEventSink {
    void b(Object event);
}
