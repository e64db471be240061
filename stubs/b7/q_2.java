/*
 * Stand-in for the Flutter activity (host program, not rebuilt): onCreate creates the engine and
 * calls configureFlutterEngine; registerForActivityResult launches an activity for a result and
 * hands the result to its callback.
 */
package b7;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class q_2 extends Activity {
    private static final int FIRST_RESULT_REQUEST = 0x100;
    private final List<c.b_2> resultCallbacks = new ArrayList<>();
    private c7.c_2 flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new c7.c_2();
        configureFlutterEngine(flutterEngine);
    }

    public c7.c_2 getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(c7.c_2 engine) {
    }

    public c.c_2 registerForActivityResult(androidx.fragment.app.M_2 contract, c.b_2 callback) {
        int requestCode = FIRST_RESULT_REQUEST + resultCallbacks.size();
        resultCallbacks.add(callback);
        return new c.c_2(this, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode - FIRST_RESULT_REQUEST;
        if (index >= 0 && index < resultCallbacks.size()) {
            resultCallbacks.get(index).c(new c.a_2(resultCode, data));
        }
    }
}
