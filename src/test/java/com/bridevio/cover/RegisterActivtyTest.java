/*
 * Walks the registration screen through a full sign-up against the server that StandIns.start()
 * brings up. It types a random phone number, asks for a code, and waits until the screen stores a
 * session_id. It then checks the send button's countdown, enters the code last texted to that
 * number with a password, and registers. It waits for a stored uid, and expects UserInfoComplete
 * to be started and AppConfig.UID to match that uid.
 */
package com.bridevio.cover;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.bravirel.assembly.util.ConfiguRation;
import com.bridevio.cover.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivtyTest {

    @Test
    public void registersWithTheTextedCodeThenCompletesTheProfile() throws Exception {
        StandIns.start();
        // nextInt(900000000) gives 0 to 899999999, so the suffix runs from 100000000 to 999999999
        // and the number always has eleven digits, e.g. "15" + "123456789".
        final String phone = "15" + (100000000 + new Random().nextInt(900000000));
        final RegisterActivty screen = Robolectric.setupActivity(RegisterActivty.class);
        ((EditText) screen.findViewById(R.id.edit_username)).setText(phone);
        screen.findViewById(R.id.btn_sendcode).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return new ConfiguRation(screen).getShardString("session_id", null) != null;
            }
        });
        // One simulated second after the code is requested, the button must read "60s".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("60s", ((Button) screen.findViewById(R.id.btn_sendcode)).getText().toString());
        ((EditText) screen.findViewById(R.id.edit_code)).setText(StandIns.app().lastSmsCode(phone));
        ((EditText) screen.findViewById(R.id.edit_password)).setText("secret1");
        screen.findViewById(R.id.btn_register).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return new ConfiguRation(screen).getShardString("uid", null) != null;
            }
        });
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserInfoComplete.class.getName(), next.getComponent().getClassName());
        assertEquals(AppConfig.UID, new ConfiguRation(screen).getShardString("uid", null));
    }
}
