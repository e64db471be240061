/* Stand-in for the activity result callback (host program's type). */
package c;

public interface b_2 {
    void c(Object result);
}
