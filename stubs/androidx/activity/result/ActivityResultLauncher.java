/*
 * Stand-in for AndroidX activity results (androidx.activity.result): the served AARs need the
 * Android Gradle build's generated R classes, which this Maven build lacks. Only what the project
 * calls.
 */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {

    public abstract void launch(I input);
}
