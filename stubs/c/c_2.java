/* Stand-in for the activity result launcher (host program's type): a(intent) starts it for a result. */
package c;

import android.app.Activity;
import android.content.Intent;

public class c_2 {
    private final Activity activity;
    private final int requestCode;

    public c_2(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void a(Intent intent) {
        activity.startActivityForResult(intent, requestCode);
    }
}
