/*
 * Shows the photo picker popup on a plain activity. It checks that the camera and album buttons
 * each call their listener method once and leave the popup open, and that cancel dismisses it. The
 * counts sit in a final int array so the anonymous listener can change them.
 */
package com.bravirel.publish.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.PopupWindow;

import com.bravirel.publish.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowFactoryTest {

    @Test
    public void showsPickerButtonsAndCancelDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] calls = new int[2];
        PopupWindowFactory factory = new PopupWindowFactory();
        factory.showPhotoPiker(activity, new PopupWindowFactory.onPhotoPickerListener() {
            public void onCamere() { calls[0]++; }
            public void onChoose() { calls[1]++; }
        });
        // mPopPhotoPiker is read directly, so the test needs showPhotoPiker to have stored the
        // shown popup in that field.
        PopupWindow popup = factory.mPopPhotoPiker;
        assertTrue(popup.isShowing());
        ((Button) popup.getContentView().findViewById(R.id.camere)).performClick();
        ((Button) popup.getContentView().findViewById(R.id.xiangce)).performClick();
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
        assertTrue(popup.isShowing());
        ((Button) popup.getContentView().findViewById(R.id.cancel)).performClick();
        assertFalse(popup.isShowing());
    }
}
