/*
 * Drives the avatar flow through Robolectric from both entry points. In the first, Tools.openAlbum
 * starts PhotoPickerActivity, which opens the system image picker. In the second, AppActivity
 * receives a PICK_IMAGE_REQUEST result directly. Both paths then start the crop screen with
 * request code 69, and its result makes AppActivity send onAlbumResult. image writes a real PNG so
 * the crop screen has something to decode. crop plays the system's part and returns the crop
 * screen's result to the activity.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import z0.CropActivity;

/** The avatar from the album: picker, crop screen and the result to the game. */
public class AlbumTest extends GameTest {

    private static Uri image(File dir, int width, int height) throws Exception {
        // The fixed name means each call overwrites the previous picture.
        File file = new File(dir, "picked.png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    /** Runs the crop screen from the intent AppActivity started and hands its result back. */
    private static CropActivity crop(AppActivity activity) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 69 is AppActivity's private CROP_REQUEST, so the test repeats the number.
        assertEquals(69, started.requestCode);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, started.intent).setup().get();
        // The result code is passed back even when it is a cancel, so AppActivity's RESULT_OK
        // check is part of what gets tested.
        shadowOf(activity).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        return crop;
    }

    @Test
    public void pickedImageIsCroppedAndItsPathReachesTheGame() throws Exception {
        AppActivity activity = start();

        Tools.openAlbum(400, 300);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        PhotoPickerActivity pickerActivity = Robolectric.buildActivity(PhotoPickerActivity.class, opened).setup().get();
        Intent picker = shadowOf(pickerActivity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        // The 800 by 400 source differs from the requested 400 by 300, so the size checked below
        // must come from the crop and not from the picked file.
        shadowOf(pickerActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image(activity.getCacheDir(), 800, 400)));
        assertTrue(pickerActivity.isFinishing());
        crop(activity);

        File cropped = new File(activity.getCacheDir(), "cropped");
        // The cache path holds no quote or backslash, so the escaping in callJSonAlbumResult
        // leaves it as it is.
        assertEquals("window.NativeAPIMgr.onAlbumResult(\"" + cropped.getAbsolutePath() + "\")", lastJs());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped.getAbsolutePath(), size);
        assertEquals(400, size.outWidth);
        assertEquals(300, size.outHeight);
    }

    @Test
    public void oldAlbumPickIsCroppedTheSameWay() throws Exception {
        AppActivity activity = start();
        Tools.openAlbum(100, 100);

        // Skips the picker and hands AppActivity the result as the album returns it below API 33.
        activity.onActivityResult(AppActivity.PICK_IMAGE_REQUEST, Activity.RESULT_OK, new Intent().setData(image(activity.getCacheDir(), 300, 200)));
        crop(activity);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(activity.getCacheDir(), "cropped").getAbsolutePath(), size);
        assertEquals(100, size.outWidth);
        assertEquals(100, size.outHeight);
    }

    @Test
    public void unreadableImageSendsNothing() {
        AppActivity activity = start();
        int before = js().size();

        activity.onActivityResult(AppActivity.PICK_IMAGE_REQUEST, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.png"))));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop(activity)).getResultCode());
        assertEquals(before, js().size());
    }
}
