package com.bravirel.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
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
        assertEquals(2, ShadowToast.shownToastCount());

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
