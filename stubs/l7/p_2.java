/* Stand-in for the Flutter method call handler (host program's type). */
package l7;

public interface p_2 {
    void l(P6.j_2 result, o_2 call);
}
