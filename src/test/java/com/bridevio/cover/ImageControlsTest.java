/*
 * Draws controls and drawables with native graphics and checks that each shows a visible word on
 * its face. faceWithWord draws a view into a bitmap and takes the most frequent fully opaque
 * colour as the face. It then counts opaque pixels whose contrast ratio with that face is at least
 * 3, and these must be at least 4 percent of all opaque pixels. Controls come from layouts
 * inflated and laid out at 320 by 470. Drawables are wrapped in an ImageView at their own size,
 * and each selected and unselected pair must differ in face colour.
 */
package com.bridevio.cover;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

/** Each clickable control whose only face is an image shows its word, drawn as the screen draws it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageControlsTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own activity to inflate
     * layouts and host the ImageViews.
     */
    private final Activity host = Robolectric.setupActivity(Activity.class);

    /** Draws the control, checks that a word stands out from its face, and returns the face's most common colour. */
    private static int faceWithWord(View v, String what) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        int face = 0, best = 0, opaque = 0, word = 0;
        for (int c : pixels) {
            // Pixels with any transparency are left out of both the face count and the total, so
            // empty margins never become the face.
            if (Color.alpha(c) < 255) continue;
            opaque++;
            Integer n = counts.get(c);
            counts.put(c, n = n == null ? 1 : n + 1);
            // On a tie, the colour that reached the count first stays the face. If no pixel is
            // opaque, face stays 0 and the assertion fails on opaque > 0.
            if (n > best) { best = n; face = c; }
        }
        for (int c : pixels) {
            if (Color.alpha(c) == 255 && contrast(c, face) >= 3) word++;
        }
        // Integer division: 30 contrasting pixels out of 1000 opaque gives 3 and fails, while 40
        // gives 4 and passes.
        assertTrue(what + " shows no word", opaque > 0 && word * 100 / opaque >= 4);
        return face;
    }

    private static double contrast(int a, int b) {
        double la = Color.luminance(a), lb = Color.luminance(b);
        // The ratio of lighter to darker luminance, each plus 0.05, runs from 1 to 21; white on
        // black gives 1.05 / 0.05 = 21, and 3 means the word is clearly lighter or darker than the
        // face.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private View screen(int layout) {
        View root = host.getLayoutInflater().inflate(layout, null);
        // Exact specs give every child a real size. Without measure and layout, getWidth would be
        // 0 and createBitmap would throw.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
        return root;
    }

    private int face(int drawable) {
        ImageView v = new ImageView(host);
        v.setImageResource(drawable);
        // Unspecified specs (0) let the ImageView take the drawable's own size.
        v.measure(0, 0);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        return faceWithWord(v, host.getResources().getResourceEntryName(drawable));
    }

    @Test
    public void eachImageOnlyControlShowsItsWord() {
        int[][] controls = {
                {R.layout.activity_login, R.id.btn_forget_password},
                {R.layout.activity_main, R.id.frag1}, {R.layout.activity_main, R.id.frag2},
                {R.layout.activity_main, R.id.frag3},
                {R.layout.activity_mine_info, R.id.btn_i_back}, {R.layout.activity_mine_info, R.id.btn_edit_info},
                {R.layout.activity_register, R.id.btn_i_back}, {R.layout.activity_sys_message, R.id.btn_i_back},
                {R.layout.activity_push_message, R.id.btn_i_back}, {R.layout.activity_edit_mine_info, R.id.btn_n_back},
                {R.layout.activity_edit_mine_info, R.id.sex_boy}, {R.layout.activity_edit_mine_info, R.id.sex_girl},
                {R.layout.activity_userinfo_complete, R.id.sex_boy}, {R.layout.activity_userinfo_complete, R.id.sex_girl},
                {R.layout.activity_userinfo_complete, R.id.birth_select},
                {R.layout.activity_first_register, R.id.btn_to_sys},
                {R.layout.city_list_view, R.id.img_clear_input},
                {R.layout.activity_message, R.id.btn_i_back}, {R.layout.activity_message, R.id.btn_sendaudio},
                {R.layout.activity_message, R.id.btn_sendPic},
        };
        for (int[] c : controls) {
            // The failure message names the layout and id entries, such as activity_main/frag2, so
            // a failing control can be found.
            faceWithWord(screen(c[0]).findViewById(c[1]), host.getResources().getResourceEntryName(c[0]) + "/"
                    + host.getResources().getResourceEntryName(c[1]));
        }
    }

    @Test
    public void selectedAndUnselectedFacesDiffer() {
        assertNotEquals(face(R.drawable.homedown), face(R.drawable.homex));
        assertNotEquals(face(R.drawable.newsdownx), face(R.drawable.news));
        assertNotEquals(face(R.drawable.medown), face(R.drawable.me_txs));
        assertNotEquals(face(R.drawable.boy_3x), face(R.drawable.boy_noselect));
    }
}
