/*
 * Stand-in for the Flutter activity (host program, not rebuilt): onCreate creates the engine and
 * calls configureFlutterEngine; registerForActivityResult launches an activity for a result and
 * hands the result to its callback, through androidx's ActivityResultRegistry.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    private final ActivityResultRegistry resultRegistry = new ActivityResultRegistry() {
        @Override
        public <I, O> void onLaunch(int requestCode, ActivityResultContract<I, O> contract, I input,
                                    ActivityOptionsCompat options) {
            startActivityForResult(contract.createIntent(FlutterFragmentActivity.this, input), requestCode);
        }
    };
    private int registeredResults;
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine engine) {
    }

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract,
                                                                      ActivityResultCallback<O> callback) {
        // Registered with no lifecycle owner, so this works at any point, unlike
        // ComponentActivity, which throws once the activity is started and unregisters its
        // launchers on destroy.
        return resultRegistry.register("activity_rq#" + registeredResults++, contract, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        resultRegistry.dispatchResult(requestCode, resultCode, data);
    }
}
