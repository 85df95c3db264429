/*
 * Shows a user's avatar in an ImageView. The view is tagged with the openId and given the default
 * image. The user is then fetched from the IM UserService, and on success Picasso loads the user's
 * avatar URL into the view. Failures leave the default image.
 */
package com.alibaba.wukong.demo.base.avatar.impl;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;
import com.squareup.picasso.Picasso;

/**
 * 按 openId 显示用户头像：先显示默认头像，取到用户资料后下载其头像。
 */
public class AvatarMagicianImpl {
    private static final AvatarMagicianImpl sInstance = new AvatarMagicianImpl();

    public static AvatarMagicianImpl getInstance() {
        return sInstance;
    }

    /**
     * @param listView 头像所在的列表，行会被复用：回调到达时该 ImageView 已换了用户就不再设置
     */
    public void setUserAvatar(final ImageView imageView, final long openId, ListView listView) {
        // The tag records which user the view should show. A reused row is retagged before an
        // earlier request for it returns.
        imageView.setTag(openId);
        imageView.setImageResource(R.drawable.default_avatar);
        IMEngine.getIMService(UserService.class).getUser(new Callback<User>() {
            @Override
            public void onSuccess(User user) {
                // Skips the load if the view now carries another openId, or if the user has no
                // avatar. The tag holds a boxed Long, which is why openId is boxed before equals.
                if (!Long.valueOf(openId).equals(imageView.getTag()) || TextUtils.isEmpty(user.avatar())) {
                    return;
                }
                Picasso.with(imageView.getContext()).load(user.avatar()).placeholder(R.drawable.default_avatar)
                        .into(imageView);
            }

            @Override
            public void onException(String code, String reason) {
            }

            @Override
            public void onProgress(User data, int progress) {
            }
        }, openId);
    }
}
