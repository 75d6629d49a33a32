/*
 * Stand-in for AndroidX AppCompat's activity (androidx.appcompat.app): the served AARs need the
 * Android Gradle build's generated R classes, which this Maven build lacks. An Activity with
 * registerForActivityResult: each launcher starts its contract's intent under a request code of
 * its own, and the result for that code is parsed by the contract and handed to the callback.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class AppCompatActivity extends Activity {

    private static final int FIRST_REQUEST_CODE = 0xAC00;
    private final List<BiConsumer<Integer, Intent>> results = new ArrayList<>();

    /**
     * Has no lifecycle check, unlike AndroidX, which throws an IllegalStateException when
     * registering after the activity has started.
     */
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback) {
        // Codes count up from FIRST_REQUEST_CODE; AndroidX picks them at random.
        final int requestCode = FIRST_REQUEST_CODE + results.size();
        results.add((resultCode, data) -> callback.onActivityResult(contract.parseResult(resultCode, data)));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(AppCompatActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < results.size()) {
            results.get(index).accept(resultCode, data);
        }
    }
}
