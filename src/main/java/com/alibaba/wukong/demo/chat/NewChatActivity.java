/*
 * Creates a conversation from the form. onClick splits the openId field on ASCII commas,
 * full-width commas or whitespace and parses each piece as a long. It stops with a toast if any
 * piece is not a number or if none remain. The conversation service is then asked to create a
 * conversation with the title, an icon string, an initial text message, the type and the ids. On
 * success the chat screen opens with it and this screen finishes.
 */
package com.alibaba.wukong.demo.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.base.activity.BaseActivity;
import com.alibaba.wukong.demo.imkit.chat.controller.ChatActivity;
import com.alibaba.wukong.demo.util.AndTools;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 新建会话：输入对方的 openId（多个用逗号分隔）和标题。一个 openId 建单聊，多个建群聊，
 * 建好后打开聊天窗口。
 */
public class NewChatActivity extends BaseActivity implements View.OnClickListener {
    private EditText mOpenIdsView;
    private EditText mTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newchat_layout);
        mOpenIdsView = (EditText) findViewById(R.id.et_create_chat);
        mTitleView = (EditText) findViewById(R.id.edt_conversation_title);
        findViewById(R.id.btn_create_chat).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        List<Long> ids = new ArrayList<Long>();
        // For example "1001, 1002，1003" yields 1001, 1002 and 1003. A leading separator gives an
        // empty first piece, which the emptiness check skips.
        for (String id : mOpenIdsView.getText().toString().split("[,，\\s]+")) {
            if (!TextUtils.isEmpty(id)) {
                try {
                    ids.add(Long.valueOf(id));
                } catch (NumberFormatException e) {
                    AndTools.showToast(this, getString(R.string.chat_create_invalid_openId));
                    return;
                }
            }
        }
        if (ids.isEmpty()) {
            AndTools.showToast(this, getString(R.string.chat_create_invalid_openId));
            return;
        }
        String title = mTitleView.getText().toString();
        // One id gives type 1; two or more give type 2.
        int type = ids.size() == 1 ? 1 : 2;
        // The icon is the ids joined with colons, for example "1001:1002:1003".
        String icon = TextUtils.join(":", ids);
        // The initial message text is the chat_create_sysmsg string formatted with the title.
        Message message = IMEngine.getIMService(MessageBuilder.class)
                .buildTextMessage(getString(R.string.chat_create_sysmsg, title));
        IMEngine.getIMService(ConversationService.class).createConversation(new Callback<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                Intent intent = new Intent(NewChatActivity.this, ChatActivity.class);
                intent.putExtra(ChatActivity.EXTRA_CONVERSATION, conversation);
                startActivity(intent);
                finish();
            }

            @Override
            public void onException(String code, String reason) {
                // On failure the service's reason is shown and the form stays open for another
                // try.
                AndTools.showToast(NewChatActivity.this, reason);
            }

            @Override
            public void onProgress(Conversation data, int progress) {
            }
        }, title, icon, message, type, ids.toArray(new Long[ids.size()]));
    }
}
