/*
 * Stand-in for AndroidX activity results (androidx.activity.result): the served AARs need the
 * Android Gradle build's generated R classes, which this Maven build lacks. Only what the project
 * calls.
 */
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {

    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
