/*
 * Writes a blank 2000×1000 PNG into a temporary folder and checks that BitmapUtil.zoomIamge fits
 * it into a 576×1024 box without changing its 2:1 shape. The width is the limiting side, so 576
 * wide gives 576 / 2 = 288 high. The static isCamrea flag is set to false before the call, and
 * because it is static it stays false for later tests in the same JVM.
 */
package com.bravirel.assembly.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zoomFitsTheBoxKeepingTheShape() throws Exception {
        File file = tmp.newFile("photo.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        BitmapUtil.isCamrea = false;
        Bitmap bm = BitmapUtil.zoomIamge(file.getAbsolutePath(), 576, 1024);
        assertEquals(576, bm.getWidth());
        assertEquals(288, bm.getHeight());
    }
}
