package com.cocos.game;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import z0.i_2;

/**
 * Transient activity. It opens the image picker as soon as it is created, passes the chosen image
 * on, and finishes in every case.
 */
public class PhotoPickerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The launcher must be registered before the activity reaches STARTED, which is why this
        // happens in onCreate.
        super.onCreate(savedInstanceState);
        // Registers a photo picker activity launcher in single-select mode.
        ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
                registerForActivityResult(new PickVisualMedia(), uri -> {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    if (uri != null) {
                        Log.e("PhotoPicker", "Selected URI: " + uri+", w="+Tools.CROP_WIDTH+", h="+Tools.CROP_HEIGHT);

                        // The output goes to the single cache file "cropped", overwritten on each
                        // pick.
                        i_2 uCrop = i_2.c(uri, Uri.fromFile(new File(getCacheDir(),"cropped")));
                        // The arguments are CROP_WIDTH/CROP_WIDTH (always 1) and
                        // CROP_HEIGHT/CROP_WIDTH. For 400×300 they are 1.0 and 0.75.
                        uCrop.f(Tools.CROP_WIDTH/(float)Tools.CROP_WIDTH, Tools.CROP_HEIGHT/(float)Tools.CROP_WIDTH)
                                .g(Tools.CROP_WIDTH,Tools.CROP_HEIGHT)
                                .d(AppActivity.instance);


                    } else {
                        Log.e("PhotoPicker", "No media selected");
                    }
                    // Runs for both a pick and a cancel, so the activity never stays on screen
                    // after the picker closes.
                    finish();
                });

// Launch the photo picker and let the user choose only images. A recreated activity gets the
// pending result through the launcher registered above, so it does not launch again.
        if (savedInstanceState == null) {
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ImageOnly.INSTANCE)
                    .build());
        }
    }
}
