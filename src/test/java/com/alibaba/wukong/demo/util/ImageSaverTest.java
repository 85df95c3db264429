/*
 * Checks ImageSaver writing bitmaps under the external storage root. A 4x3 red image is saved as
 * PNG and decoded back with the same width and pixel colour. When a directory already sits at the
 * target path, savePicture returns null.
 */
package com.alibaba.wukong.demo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {

    @Test
    public void savesThePictureUnderTheStorageRoot() {
        Bitmap bm = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        // The directory is relative to the storage root and ends with a slash so that the name can
        // be appended. The format passed is PNG even though the method name says JPEG.
        String path = ImageSaver.saveJPEGBasedSDRoot(bm, "wukong/pics/", "a.png", Bitmap.CompressFormat.PNG);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "wukong/pics/a.png").getPath(), path);
        Bitmap read = BitmapFactory.decodeFile(path);
        assertNotNull(read);
        assertEquals(4, read.getWidth());
        // PNG is lossless, so pixel (1,1), inside the 4x3 image, comes back exactly red.
        assertEquals(Color.RED, read.getPixel(1, 1));
    }

    @Test
    public void aDirectoryInTheWayGivesNull() {
        File dir = new File(Environment.getExternalStorageDirectory(), "taken/");
        // mkdirs creates "a.png" itself as a directory, so no file can be written at that path.
        new File(dir, "a.png").mkdirs();
        Bitmap bm = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        assertNull(ImageSaver.savePicture(bm, dir.getPath() + "/", "a.png", Bitmap.CompressFormat.PNG));
    }
}
