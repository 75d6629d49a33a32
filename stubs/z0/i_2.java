/*
 * Stand-in for the image-crop library's builder, kept under the obfuscated names the project
 * calls (the library is not served): c(source, destination) makes it, f(x, y) sets the aspect
 * ratio, g(maxWidth, maxHeight) the largest result, d(activity) starts CropActivity for result
 * with request code 69.
 */
package z0;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Offers only these four calls; the builder's other options are absent.
 */
public class i_2 {

    static final String SOURCE = "source";
    static final String DESTINATION = "destination";
    static final String RATIO_X = "ratioX";
    static final String RATIO_Y = "ratioY";
    static final String MAX_WIDTH = "maxWidth";
    static final String MAX_HEIGHT = "maxHeight";

    private final Intent intent = new Intent();

    private i_2(Uri source, Uri destination) {
        intent.putExtra(SOURCE, source).putExtra(DESTINATION, destination);
    }

    public static i_2 c(Uri source, Uri destination) {
        return new i_2(source, destination);
    }

    public i_2 f(float x, float y) {
        intent.putExtra(RATIO_X, x).putExtra(RATIO_Y, y);
        return this;
    }

    public i_2 g(int maxWidth, int maxHeight) {
        intent.putExtra(MAX_WIDTH, maxWidth).putExtra(MAX_HEIGHT, maxHeight);
        return this;
    }

    /**
     * Starts this CropActivity, so no crop screen is ever shown.
     */
    public void d(Activity activity) {
        activity.startActivityForResult(intent.setClass(activity, CropActivity.class), 69);
    }
}
