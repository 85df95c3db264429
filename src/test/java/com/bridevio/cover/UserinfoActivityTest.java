/*
 * Checks that the profile screen shows a new user's data and that the edit screen saves a changed
 * nickname, sex, birthday, job and photo. Before the profile opens, the server profile is seeded
 * through EDIT_INFO and the phone is stored locally under "phone". The screen then fills in
 * asynchronously. For the job, the edit screen opens the job list for a result, a row is clicked,
 * and the list's result is handed back by hand. After saving, the profile is read back from the
 * server. Date picking and the photo come from UserInfoCompleteTest's helpers.
 */
package com.bridevio.cover;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravirel.assembly.util.ConfiguRation;
import com.bravirel.assembly.util.PikerPhotoUtils;
import com.bridevio.cover.util.ApiConfig;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UserinfoActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheUserThenEditsNicknameSexBirthdayJobAndPhoto() throws Exception {
        TestUser user = TestUser.register();
        TestUser.post(ApiConfig.EDIT_INFO, "nickname", "小王", "sex", "1", "birthday", "1988-3-4");
        // The phone number shown comes from local settings, so it is written there before the
        // screen starts.
        new ConfiguRation(RuntimeEnvironment.getApplication()).shardString("phone", user.mobile);
        final UserinfoActivity profile = Robolectric.setupActivity(UserinfoActivity.class);
        // The nickname appears only once the profile request answers, so a non-empty nickname
        // marks the screen as loaded.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) profile.findViewById(R.id.tx_nikeNmae)).getText().length() > 0;
            }
        });
        assertEquals("小王", ((TextView) profile.findViewById(R.id.tx_nikeNmae)).getText().toString());
        assertEquals(user.mobile, ((TextView) profile.findViewById(R.id.tx_phone_number)).getText().toString());
        assertEquals("1988-3-4", ((TextView) profile.findViewById(R.id.birthday)).getText().toString());
        // Sex 1 must show the boy_3x drawable in the view with id sex_girl; the check reads which
        // resource the drawable was created from.
        assertEquals(R.drawable.boy_3x,
                shadowOf(((ImageView) profile.findViewById(R.id.sex_girl)).getDrawable()).getCreatedFromResId());

        profile.findViewById(R.id.btn_edit_info).performClick();
        final UserinfoEditActivity edit = Robolectric.buildActivity(UserinfoEditActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.sex_girl).performClick();
        edit.findViewById(R.id.edit_birthday).performClick();
        UserInfoCompleteTest.pickDate(1991, 2, 3);

        edit.findViewById(R.id.li_curr_version).performClick();
        // The same intent serves to build JobList and later to match the result back to this
        // request.
        ShadowActivity.IntentForResult toJobs = shadowOf(edit).getNextStartedActivityForResult();
        JobList jobs = Robolectric.buildActivity(JobList.class, toJobs.intent).setup().get();
        final ListView list = (ListView) jobs.findViewById(R.id.list_info);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // Clicking position 2 picks the job that then shows as "医生" and is saved as career_id "3".
        list.performItemClick(null, 2, 0);
        // The job list's result code and intent are passed to the edit screen by hand, keyed by
        // the intent that started the list.
        shadowOf(edit).receiveResult(toJobs.intent, shadowOf(jobs).getResultCode(), shadowOf(jobs).getResultIntent());
        assertEquals("医生", ((TextView) edit.findViewById(R.id.zhiye)).getText().toString());
        edit.onActivityResult(PikerPhotoUtils.REQUEST_ALBUM, Activity.RESULT_OK, UserInfoCompleteTest.pickedPhoto(tmp));

        ((TextView) edit.findViewById(R.id.edt_nikeNmae)).setText("小张");
        edit.findViewById(R.id.btn_save).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        JSONObject info = TestUser.info();
        assertEquals("小张", info.getString("nickname"));
        // Choosing sex_girl is saved as sex 2.
        assertEquals(2, info.getInt("sex"));
        assertEquals("1991-2-3", info.getString("birthday"));
        assertEquals("3", info.getString("career_id"));
        assertTrue(info.getString("headpic").contains("/photo/"));
    }
}
