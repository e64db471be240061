/* Stand-in for the activity result (host program's type): a = result code, b = data. */
package c;

import android.content.Intent;

public class a_2 {
    public final int a;
    public final Intent b;

    public a_2(int resultCode, Intent data) {
        this.a = resultCode;
        this.b = data;
    }
}
