/*
 * Single-hook contract delivering the batch of follow relations that changed together.
 */
package com.alibaba.wukong.im;

import java.util.List;

/**
 * 关注关系变化监听
 */
public interface FollowListener {

    void onChanged(List<Follow> follows);
}
