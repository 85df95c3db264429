/*
 * Shows each dialog on a Robolectric activity that has been set up. LoadingDialog must show the
 * expected wait text in txt_wait and stop showing once dismissed. IsOkDialog must route its ok
 * button to isOk and its other button to onCancel.
 */
package com.bravirel.assembly.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.bravirel.assemblyl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void loadingDialogShowsItsMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals("提交中...", ((TextView) dialog.findViewById(R.id.txt_wait)).getText().toString());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void isOkDialogAnswersEachButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder calls = new StringBuilder();
        IsOkDialog dialog = new IsOkDialog(activity, new IsOkDialog.OnIsOkListener() {
            public void onCancel() { calls.append("cancel;"); }
            public void isOk() { calls.append("ok;"); }
        });
        dialog.show();
        dialog.findViewById(R.id.text_btu_ok).performClick();
        dialog.findViewById(R.id.text_btu_cance).performClick();
        // The recorded order shows each click reached only its own listener method, exactly once.
        assertEquals("ok;cancel;", calls.toString());
        // The dialog is still showing after both button clicks.
        assertTrue(dialog.isShowing());
    }
}
