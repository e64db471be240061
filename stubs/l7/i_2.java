/* Stand-in for the Flutter event channel's stream handler (host program's type). */
package l7;

public interface i_2 {
    void onListen(Object arguments, g events);

    void onCancel(Object arguments);
}
