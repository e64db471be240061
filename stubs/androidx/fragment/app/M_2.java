/* Stand-in for the start-activity-for-result contract (host program's type). */
package androidx.fragment.app;

public class M_2 {
    public final int a;

    public M_2(int kind) {
        this.a = kind;
    }
}
