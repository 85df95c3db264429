/*
 * Covers the profile-completion screen in two runs: one fills in sex, name, birthday and photo and
 * then sends them, the other presses send too early. pickedPhoto() writes a small PNG into the
 * temporary folder and returns an intent carrying its file URI, as an album pick would. pickDate()
 * turns the wheels in the latest popup and confirms. The full run registers a user, waits for the
 * screen to finish, and reads the saved profile back from the server. It then follows the started
 * FirstRegister screen on to the scanner. Both helpers are package-level, so UserinfoActivityTest
 * can reuse them.
 */
package com.bridevio.cover;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravirel.assembly.util.PikerPhotoUtils;
import com.fentero.datepicker.wheelview.WheelView;
import com.zbar.lib.CaptureActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UserInfoCompleteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A picture file as the album returns it. */
    static Intent pickedPhoto(TemporaryFolder tmp) throws Exception {
        File file = tmp.newFile("photo.png");
        FileOutputStream out = new FileOutputStream(file);
        // A 60 by 40 ARGB bitmap compressed as PNG at quality 100 gives a real image file for the
        // screen to read.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Turns the date picker's wheels to the date and presses 确定. */
    static void pickDate(int year, int month, int day) {
        // The picker opens as a popup window, so it is found through the application's latest
        // popup and not through the activity; call this only after the click that opens it. The
        // year wheel starts at 1950, and the month and day wheels start at 1, so 1990-5-20 means
        // items 40, 4 and 19.
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(year - 1950);
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(month - 1);
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(day - 1);
        // Confirming writes the date to the screen without zero padding, as in "1990-5-20".
        picker.findViewById(R.id.ok).performClick();
    }

    @Test
    public void completesTheProfileThenOffersTheScanner() throws Exception {
        TestUser.register();
        UserInfoComplete screen = Robolectric.setupActivity(UserInfoComplete.class);
        screen.findViewById(R.id.sex_boy).performClick();
        ((EditText) screen.findViewById(R.id.edit_name)).setText("小李");
        screen.findViewById(R.id.birth_select).performClick();
        pickDate(1990, 5, 20);
        assertEquals("1990-5-20", ((TextView) screen.findViewById(R.id.edit_birthday)).getText().toString());
        // No album runs here, so the pick is passed straight to onActivityResult; REQUEST_ALBUM
        // with RESULT_OK routes the intent as a chosen photo.
        screen.onActivityResult(PikerPhotoUtils.REQUEST_ALBUM, Activity.RESULT_OK, pickedPhoto(tmp));
        screen.findViewById(R.id.btn_cmp).performClick();

        final UserInfoComplete done = screen;
        // Sending happens asynchronously, and the screen finishing marks that the save has
        // completed.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return done.isFinishing();
            }
        });
        JSONObject info = TestUser.info();
        assertEquals("小李", info.getString("nickname"));
        // Choosing sex_boy is saved as sex 1.
        assertEquals(1, info.getInt("sex"));
        assertEquals("1990-5-20", info.getString("birthday"));
        assertTrue(info.getString("headpic").contains("/photo/"));

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FirstRegister.class.getName(), next.getComponent().getClassName());
        // FirstRegister is built from the very intent that was started, so it sees the same
        // extras.
        FirstRegister first = Robolectric.buildActivity(FirstRegister.class, next).setup().get();
        first.findViewById(R.id.btn_to_sys).performClick();
        Intent scan = shadowOf(first).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("isFirst", false));
    }

    @Test
    public void asksForTheNameThenTheBirthdayBeforeSending() throws Exception {
        // No user is registered in this test, because validation fails before any request is sent.
        UserInfoComplete screen = Robolectric.setupActivity(UserInfoComplete.class);
        screen.findViewById(R.id.btn_cmp).performClick();
        // With the name empty the first toast asks for it; once a name is set, the birthday is
        // checked next, and no screen is started while either is missing.
        assertEquals("输入姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edit_name)).setText("小李");
        screen.findViewById(R.id.btn_cmp).performClick();
        assertEquals("出生日期呢", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
