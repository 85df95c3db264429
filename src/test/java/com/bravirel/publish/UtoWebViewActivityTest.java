/*
 * Opens the web-view screen once for each type extra from 1 to 5. For each, it checks the URL the
 * web view last loaded, the title text, and that the page at that URL answers. Each expected URL
 * is the system property cover.carapp.base followed by a path. The property is read after
 * StandIns.start(), and a server at that base must return 200 with the expected text in the body.
 */
package com.bravirel.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UtoWebViewActivityTest {

    @Test
    public void eachTypeLoadsItsPageOfTheSite() throws Exception {
        StandIns.start();
        // Row type-1 holds the expected path, the title the screen shows and a phrase the served
        // page must contain. For example, type 3 expects /passenger.html under the base.
        String[][] pages = {{"/informationService.html", "法律条款", "乘客法律条款"},
                {"/platformService.html", "法律条款", "司机法律条款"},
                {"/passenger.html", "使用帮助", "乘客使用帮助"},
                {"/driver.html", "使用帮助", "司机使用帮助"}, {"/", "畅行官网", "畅行官网"}};
        for (int type = 1; type <= 5; type++) {
            Intent intent = new Intent().putExtra("type", type);
            UtoWebViewActivity activity = Robolectric.buildActivity(UtoWebViewActivity.class, intent)
                    .setup().get();
            String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
            String title = ((TextView) activity.findViewById(R.id.tx_title_name)).getText().toString();
            assertEquals(System.getProperty("cover.carapp.base") + pages[type - 1][0], url);
            assertEquals(pages[type - 1][1], title);
            // the stand-in site serves that page
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, conn.getResponseCode());
            InputStream in = conn.getInputStream();
            // The \A delimiter makes the Scanner return the whole body as one token, so contains
            // searches the full page rather than one line.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains(pages[type - 1][2]));
            in.close();
        }
    }
}
