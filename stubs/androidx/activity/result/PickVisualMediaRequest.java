/*
 * Stand-in for AndroidX activity results (androidx.activity.result): the served AARs need the
 * Android Gradle build's generated R classes, which this Maven build lacks. Only what the project
 * calls.
 */
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VisualMediaType;

public class PickVisualMediaRequest {

    private PickVisualMediaRequest() {
    }

    public static class Builder {

        /**
         * Ignores the media type, unlike AndroidX, which keeps it in the built request.
         */
        public Builder setMediaType(VisualMediaType mediaType) {
            return this;
        }

        public PickVisualMediaRequest build() {
            return new PickVisualMediaRequest();
        }
    }
}
