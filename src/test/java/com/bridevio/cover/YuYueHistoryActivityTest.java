/*
 * Checks that the history screen loads into its WebView a page under the cover.wap.base system
 * property, carrying the registered user's uid and token, and that the page answers an HTTP
 * request.
 */
package com.bridevio.cover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.bridevio.cover.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class YuYueHistoryActivityTest {

    @Test
    public void opensTheHistoryPageOfTheUser() throws Exception {
        TestUser.register();
        YuYueHistoryActivity screen = Robolectric.setupActivity(YuYueHistoryActivity.class);
        String url = shadowOf((WebView) screen.findViewById(R.id.web_info)).getLastLoadedUrl();
        assertEquals(System.getProperty("cover.wap.base") + "/h5/html/history.php?&uid=" + AppConfig.UID
                + "&token=" + AppConfig.Token, url);
        // A real connection proves the page exists and is not just a correctly built URL string.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }
}
