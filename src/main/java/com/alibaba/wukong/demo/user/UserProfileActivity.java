/*
 * Shows a user's avatar and nickname for the openId passed in the intent. The avatar is set right
 * away through AvatarMagicianImpl, while the nickname arrives later from UserService.getUser and
 * is written into tv_nick in the callback.
 */
package com.alibaba.wukong.demo.user;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.base.activity.BaseActivity;
import com.alibaba.wukong.demo.base.avatar.impl.AvatarMagicianImpl;
import com.alibaba.wukong.demo.util.AndTools;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;

/**
 * 用户资料：extra "user_open_id" 为要看的用户，显示头像和昵称。
 */
public class UserProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // A missing extra reads as openId 0, and that value is still passed to both lookups.
        long openId = getIntent().getLongExtra("user_open_id", 0);
        AvatarMagicianImpl.getInstance().setUserAvatar((ImageView) findViewById(R.id.user_avatar), openId, null);
        IMEngine.getIMService(UserService.class).getUser(new Callback<User>() {
            @Override
            public void onSuccess(User user) {
                ((TextView) findViewById(R.id.tv_nick)).setText(user.nickname());
            }

            @Override
            public void onException(String code, String reason) {
                // On failure only a toast appears; tv_nick keeps whatever text the layout gave it.
                AndTools.showToast(UserProfileActivity.this, reason);
            }

            @Override
            public void onProgress(User data, int progress) {
            }
        }, openId);
    }
}
