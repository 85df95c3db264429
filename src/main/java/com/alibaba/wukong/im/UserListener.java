package com.alibaba.wukong.im;

import java.util.List;

/**
 * 用户资料变化监听，参见{@link UserService#addUserListener(UserListener)}
 */
public interface UserListener {

    /**
     * 新增用户
     */
    void onAdded(List<User> users);

    /**
     * 用户资料变化
     */
    void onChanged(List<User> users);

    /**
     * 用户备注变化
     */
    void onRemarkChanged(List<User> users);
}
