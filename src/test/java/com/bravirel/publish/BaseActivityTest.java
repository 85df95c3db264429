/*
 * Checks behaviour shared by the publish screens after StandIns.start(). The first test shows both
 * the activity's showToast and Toasts.showToast put their text into the R.id.infos view of a
 * custom toast. The activity toast is centred, and the back button finishes the activity. The
 * second test builds each of three screens, finds the tint strip added as the decor's last child,
 * gives the window a top inset equal to the strip's height and lays it out at 320×480. It then
 * checks the strip sits at the top with that height and the title bar starts at or below it.
 */
package com.bravirel.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;
import android.widget.Toast;

import com.bravirel.publish.utils.Toasts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void customToastShowsTheTextAndBackFinishes() {
        StandIns.start();
        UtoWebViewActivity activity = Robolectric.buildActivity(UtoWebViewActivity.class).setup().get();
        activity.showToast("已保存");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("已保存", ((TextView) toast.getView().findViewById(R.id.infos)).getText().toString());
        assertEquals(Gravity.CENTER, toast.getGravity());

        Toasts.showToast("已复制", activity);
        assertEquals("已复制", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.infos)).getText().toString());
        // Both toasts count, so the utility path shows a real toast too.
        assertEquals(2, ShadowToast.shownToastCount());

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** With the status-bar inset a device gives, each publish screen's title bar shows wholly below the tint strip. */
    @Test
    public void titleBarSitsBelowTheStatusBarTint() {
        StandIns.start();
        Intent intent = new Intent().putExtra("type", ActivityCityTarget.TYPE_START_ADD);
        // The same intent, carrying the start-site type, is passed to all three screens.
        for (Class<? extends Activity> screen : new Class[] {CityListActivity.class, ActivityCityTarget.class,
                UtoWebViewActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // The strip's preset height h must be positive for the inset and the position checks
            // to mean anything.
            View strip = decor.getChildAt(decor.getChildCount() - 1);
            int h = strip.getLayoutParams().height;
            assertTrue(screen.getSimpleName(), h > 0);
            // Applying a top inset of h stands for the status bar a device reports.
            decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, h, 0, 0)).build());
            // Locations are only real after an explicit measure and layout.
            decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 320, 480);
            int[] stripAt = new int[2];
            int[] titleAt = new int[2];
            strip.getLocationInWindow(stripAt);
            ((View) activity.findViewById(R.id.btn_back).getParent()).getLocationInWindow(titleAt);
            assertEquals(screen.getSimpleName(), 0, stripAt[1]);
            assertEquals(screen.getSimpleName(), h, strip.getHeight());
            // A title top below h would mean the strip covers part of the bar.
            assertTrue(screen.getSimpleName() + " title at " + titleAt[1], titleAt[1] >= h);
        }
    }
}
