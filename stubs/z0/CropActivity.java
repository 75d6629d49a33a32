/*
 * Stand-in for the image-crop library's crop screen (the library is not served). It cuts the
 * centred region of the asked aspect ratio out of the source, scales it down to fit the largest
 * size, writes it as JPEG to the destination and returns RESULT_OK with the destination as data;
 * RESULT_CANCELED when the source can't be read or the destination written.
 */
package z0;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows no screen and lets the user choose nothing: the crop is always the centred region, made at
 * once in onCreate.
 */
public class CropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(i_2.SOURCE);
        Uri destination = intent.getParcelableExtra(i_2.DESTINATION);
        setResult(RESULT_CANCELED);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                Bitmap cropped = crop(bitmap, intent.getFloatExtra(i_2.RATIO_X, 1), intent.getFloatExtra(i_2.RATIO_Y, 1),
                        intent.getIntExtra(i_2.MAX_WIDTH, bitmap.getWidth()), intent.getIntExtra(i_2.MAX_HEIGHT, bitmap.getHeight()));
                try (OutputStream out = getContentResolver().openOutputStream(destination)) {
                    // Quality is fixed at 90 whatever the caller wants.
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                setResult(RESULT_OK, new Intent().setData(destination));
            }
        } catch (Exception e) {
            // Failures give RESULT_CANCELED with no error attached.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static Bitmap crop(Bitmap bitmap, float x, float y, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int w = width;
        int h = height;
        if (width * y > height * x) {
            w = Math.round(height * x / y);
        } else {
            h = Math.round(width * y / x);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - w) / 2, (height - h) / 2, w, h);
        float scale = Math.min(1f, Math.min(maxWidth / (float) w, maxHeight / (float) h));
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        }
        return cropped;
    }
}
