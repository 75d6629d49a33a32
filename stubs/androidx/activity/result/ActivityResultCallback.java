/*
 * Stand-in for AndroidX activity results (androidx.activity.result): the served AARs need the
 * Android Gradle build's generated R classes, which this Maven build lacks. Only what the project
 * calls.
 */
package androidx.activity.result;

public interface ActivityResultCallback<O> {

    void onActivityResult(O result);
}
