/*
 * Declares one callback, onChanged, which receives a List of Blacklist entries.
 */
package com.alibaba.wukong.im;

import java.util.List;

/**
 * 黑名单变化监听
 */
public interface BlacklistListener {

    void onChanged(List<Blacklist> blacklists);
}
