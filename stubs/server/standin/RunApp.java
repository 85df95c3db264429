/*
 * Runs the app in Robolectric from its launcher, InitActivity, against the stand-in servers, as a
 * person would: the splash opens login, a new user registers with the texted code, completes the
 * profile, binds merchant M1001 on the scanner screen, and reaches the home screen, whose three
 * tabs are opened in turn; a chat that another IM user opens is then read from the messages tab.
 * Every screen reached is printed with the texts it shows (lists row by row).
 * Run with: mvn -q -o test -Dtest=RunApp
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridevio.cover.InitActivity;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.bravirel.assembly.refresh.PullToRefreshListView;
import com.bridevio.cover.R;
import com.bridevio.cover.util.AppConfig;
import com.fentero.datepicker.wheelview.WheelView;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import standin.im.MessagingServices;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    private static final long PEER = 90001;

    @Test
    public void tour() throws Exception {
        StandIns.start();
        Activity splash = Robolectric.setupActivity(InitActivity.class);
        show(splash);
        Activity login = next(splash, 3000);

        login.findViewById(R.id.btn_register).performClick();
        Activity register = next(login, 0);
        String phone = "17" + (100000000 + new Random().nextInt(900000000));
        ((EditText) register.findViewById(R.id.edit_username)).setText(phone);
        register.findViewById(R.id.btn_sendcode).performClick();
        settle(1000);
        ((EditText) register.findViewById(R.id.edit_code)).setText(StandIns.app().lastSmsCode(phone));
        ((EditText) register.findViewById(R.id.edit_password)).setText("secret1");
        register.findViewById(R.id.btn_register).performClick();
        Activity complete = next(register, 1000);

        ((EditText) complete.findViewById(R.id.edit_name)).setText("小李");
        complete.findViewById(R.id.sex_girl).performClick();
        complete.findViewById(R.id.birth_select).performClick();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(1990 - 1950);
        picker.findViewById(R.id.ok).performClick();
        complete.findViewById(R.id.btn_cmp).performClick();
        Activity first = next(complete, 1000);

        first.findViewById(R.id.btn_to_sys).performClick();
        Activity scanner = next(first, 0);
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("M1001");
        form.getChildAt(1).performClick();
        Activity home = next(scanner, 1500);

        // another IM user (who has no client here) opens a chat with the new user
        CreateConversationModel chat = new CreateConversationModel();
        chat.type = 1;
        chat.title = String.valueOf(PEER);
        chat.openIds = Arrays.asList(Long.valueOf(AppConfig.UID));
        String cid = (String) MessagingServices.call(PEER, "IDLConversation/create", chat, null);
        MessagingServices.sendText(StandIns.im(), PEER, cid, "你好，欢迎光临");

        for (int tab : new int[] {R.id.frag2, R.id.frag3}) {
            home.findViewById(tab).performClick();
            settle(1500);
            show(home);
        }
        home.findViewById(R.id.frag2).performClick();
        settle(1500);
        ListView conversations = ((PullToRefreshListView) home.findViewById(R.id.list_shanghu)).getRefreshableView();
        conversations.performItemClick(null, conversations.getHeaderViewsCount(), 0);
        next(home, 0);
    }

    /** Runs the main looper for a while, then takes and shows the screen the activity started. */
    private static Activity next(Activity from, long ms) throws Exception {
        settle(ms);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(screen == CaptureActivity.class ? 0 : 1500);
        show(activity);
        return activity;
    }

    private static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "row " + i + ":");
                print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        } else if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (text.length() > 0) {
                System.out.println(indent + (view instanceof EditText ? "[" + text + "]" : text));
            }
        }
    }
}
