/*
 * Drives the two notice screens under Robolectric for a newly registered user and checks what
 * their pull-to-refresh lists show. rows() waits until the list's adapter holds more than its
 * header and footer views, then builds each data row's view straight from the adapter, skipping
 * the headers. text() reads the text of a TextView inside such a row. The system-notice test also
 * pulls the list up, waits for the footer to fold away again, and follows a row's click to the
 * page it opens.
 */
package com.bridevio.cover;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravirel.assembly.refresh.PullToRefreshListView;
import com.bravirel.assembly.refresh.PullToRefreshListViewTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NoticeListsTest {

    @Before
    public void signIn() throws Exception {
        // Runs before each test, so each test starts signed in as a new user with AppConfig.UID
        // and Token set.
        TestUser.register();
    }

    /** Waits for the screen's list to fill and returns its rows' views. */
    private static View[] rows(BaseActivity screen) throws Exception {
        final ListView list = ((PullToRefreshListView) screen.findViewById(R.id.list_shanghu)).getRefreshableView();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Header and footer views count in the adapter's total, so the list holds data
                // only once the count exceeds them; with one header and one footer, a count of 3
                // means one row.
                return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
            }
        });
        View[] rows = new View[list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount()];
        for (int i = 0; i < rows.length; i++) {
            // Adapter positions begin with the header views, so data row i sits at the header
            // count plus i; passing null as the convertView builds each row view afresh.
            rows[i] = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void remindersShowTheWelcomeSentToday() throws Exception {
        View[] rows = rows(Robolectric.setupActivity(PushMessageList.class));
        assertEquals(1, rows.length);
        assertTrue(text(rows[0], R.id.tx_msg).startsWith("欢迎注册"));
        // A message sent today shows a half-day marker then hour and minute, for example "下午
        // 3:07".
        assertTrue(text(rows[0], R.id.tx_time).matches("(上午|下午) \\d{1,2}:\\d\\d"));
    }

    @Test
    public void systemNoticesShowAndOpenTheirPage() throws Exception {
        SysMessageList screen = Robolectric.setupActivity(SysMessageList.class);
        View[] rows = rows(screen);
        assertEquals("欢迎使用", text(rows[0], R.id.tx_title));
        assertEquals("系统维护通知", text(rows[1], R.id.tx_title));
        // A notice from the day before shows "昨天" and a two-digit time instead.
        assertTrue(text(rows[1], R.id.tx_time).matches("昨天 \\d\\d:\\d\\d"));
        // a pull-up reloads the notices and folds its footer away again
        final PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.list_shanghu);
        ListView list = pull.getRefreshableView();
        // Selecting the last item scrolls the list to its end, and idling the main looper lets
        // that settle, so the drag below counts as a pull-up from the bottom.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        PullToRefreshListViewTest.drag(pull, 900, 100);
        // Right after the drag, child 2 of the pull view (the footer) has a positive height; the
        // wait below needs it back at 0 once the reload is done.
        assertTrue(pull.getChildAt(2).getLayoutParams().height > 0);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return pull.getChildAt(2).getLayoutParams().height == 0;
            }
        });
        // Clicking the second notice's R.id.lic view must start HtmlPage with a "link" extra
        // ending in that notice's id, here 2.
        rows[1].findViewById(R.id.lic).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(HtmlPage.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("link").endsWith("/notice?id=2"));
    }
}
