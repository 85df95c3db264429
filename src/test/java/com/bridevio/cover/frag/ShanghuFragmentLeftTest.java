/*
 * Robolectric tests of the merchants list fragment. Each test first binds a merchant code through
 * the CaptureActivity scanner screen, then hosts ShanghuFragmentLeft in a bare Activity and waits
 * for the list to show the bound rows. The helpers share the host, list and none fields, so
 * openTab must run before rowTitle, awaitRows or any use of none. Rows are counted and addressed
 * past the ListView's header views.
 */
package com.bridevio.cover.frag;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravirel.assembly.refresh.PullToRefreshListViewLeft;
import com.bravirel.assembly.refresh.PullToRefreshListViewTest;
import com.bridevio.cover.HtmlPage;
import com.bridevio.cover.R;
import com.bridevio.cover.TestUser;
import com.bridevio.cover.util.AppConfig;
import com.zbar.lib.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShanghuFragmentLeftTest {

    /**
     * Set by openTab and null until it runs; the tests read the started activities from this host.
     */
    private Activity host;
    private ListView list;
    private View none;

    @Before
    public void signIn() throws Exception {
        TestUser.register();
    }

    /** The merchants tab as MainActivity hosts it. */
    private void openTab() {
        // A plain Activity hosts the fragment in place of the app's main screen. commitNow
        // attaches it synchronously, so its mView exists before the lookups below.
        host = Robolectric.setupActivity(Activity.class);
        ShanghuFragmentLeft fragment = new ShanghuFragmentLeft();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // getRefreshableView gives the inner ListView that holds the adapter and any header and
        // footer views.
        list = ((PullToRefreshListViewLeft) fragment.mView.findViewById(R.id.list_shanghu)).getRefreshableView();
        none = fragment.mView.findViewById(R.id.none_shanghu);
    }

    /** Binds a merchant code typed into the scanner screen, as FirstRegister or the scan button open it. */
    private void scan(String code) throws Exception {
        // The scanner layout is reached by position: the text field is the first child of the
        // content root's first child, and the confirm button is the second. Reordering that layout
        // breaks this helper.
        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
                new Intent().putExtra("isFirst", false)).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(code);
        ((Button) root.getChildAt(1)).performClick();
        // Binding counts as done once the capture screen finishes itself, so the helper polls
        // isFinishing.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return capture.isFinishing();
            }
        });
    }

    private String rowTitle(int position) {
        // The header count is added so that position 0 means the first merchant row rather than a
        // header. Passing a null convertView makes the adapter build a fresh row.
        View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private void awaitRows(final int count) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter count includes header and footer views, so they are subtracted to
                // leave only merchant rows; for example, 1 header, 1 row and 1 footer give 3 - 1 -
                // 1 = 1.
                return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count;
            }
        });
    }

    @Test
    public void scannedMerchantIsListed() throws Exception {
        scan("M1001");
        openTab();
        awaitRows(1);
        assertEquals("城东汽车美容店", rowTitle(0));
        // The empty view is hidden once at least one row is listed.
        assertEquals(View.GONE, none.getVisibility());

        // a reload the server refuses (the token was replaced) keeps the row, which still opens
        AppConfig.Token = "replaced";
        // The pull container's first child is its header. A drag from y 100 to y 900 must give it
        // a positive height, and the test then waits until the header collapses back to 0, which
        // marks the end of the refresh.
        final ViewGroup pull = (ViewGroup) host.findViewById(R.id.list_shanghu);
        PullToRefreshListViewTest.drag(pull, 100, 900);
        assertTrue(pull.getChildAt(0).getLayoutParams().height > 0);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return pull.getChildAt(0).getLayoutParams().height == 0;
            }
        });
        // Clicking at the header count selects the first merchant row, which must still start
        // HtmlPage after the refused reload.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals(HtmlPage.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowOpensTheMerchantPageAndUnbindsAfterConfirming() throws Exception {
        scan("M1002");
        openTab();
        awaitRows(1);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(HtmlPage.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("link").endsWith("/shop?id=2"));
        WebView web = (WebView) Robolectric.buildActivity(HtmlPage.class, page).setup().get().findViewById(R.id.web_info);
        // HtmlPage appends uid and then token to the link before loading it. The link already
        // holds "?id=2", so both are added with "&". The expected URL is built from AppConfig as
        // it stands at this point.
        assertEquals(page.getStringExtra("link") + "&uid=" + AppConfig.UID + "&token=" + AppConfig.Token,
                shadowOf(web).getLastLoadedUrl());

        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // The row's right-side text opens a confirm dialog. The list drops to zero rows and shows
        // the empty view only after that dialog's OK button is clicked.
        row.findViewById(R.id.item_right_txt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_btu_ok).performClick();
        awaitRows(0);
        assertEquals(View.VISIBLE, none.getVisibility());
    }
}
