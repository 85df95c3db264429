/*
 * Wraps ConversationService.listConversations so callers receive Session objects. Each returned
 * conversation becomes one Session in the same order. Errors pass through with their code and
 * reason, and progress updates are dropped.
 */
package com.alibaba.wukong.demo.imkit.business;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.demo.imkit.session.model.Session;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表的业务入口：把 IM 的会话包装成界面用的 Session
 */
public class SessionServiceFacade {

    /**
     * 拉取最近的会话
     *
     * @param count    最多多少个
     * @param callback 会话列表，顺序与 IM 返回的一致
     */
    public void listSessions(int count, final Callback<List<Session>> callback) {
        // count is passed unchanged as the limit.
        IMEngine.getIMService(ConversationService.class).listConversations(new Callback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                List<Session> sessions = new ArrayList<Session>();
                // A null list from the service is reported as an empty list, so the caller's
                // onSuccess gets a non-null list.
                if (conversations != null) {
                    for (Conversation conversation : conversations) {
                        sessions.add(new Session(conversation));
                    }
                }
                callback.onSuccess(sessions);
            }

            @Override
            public void onException(String code, String reason) {
                callback.onException(code, reason);
            }

            @Override
            public void onProgress(List<Conversation> data, int progress) {
            }
        }, count);
    }
}
