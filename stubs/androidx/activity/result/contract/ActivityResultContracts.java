/*
 * Stand-in for AndroidX activity results (androidx.activity.result): the served AARs need the
 * Android Gradle build's generated R classes, which this Maven build lacks. Only what the project
 * calls.
 */
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.PickVisualMediaRequest;

public class ActivityResultContracts {

    /** The system photo picker, single pick; its result is the picked Uri, null when cancelled. */
    public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {

        public interface VisualMediaType {
        }

        // The only media type here, so every pick asks for images.
        public static class ImageOnly implements VisualMediaType {
            public static final ImageOnly INSTANCE = new ImageOnly();

            private ImageOnly() {
            }
        }

        @Override
        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            // Ignores the request and always uses ACTION_PICK_IMAGES, unlike AndroidX, which reads
            // the media type and falls back on older devices.
            return new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
        }

        @Override
        public Uri parseResult(int resultCode, Intent intent) {
            return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        }
    }
}
