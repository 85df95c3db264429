/*
 * Runs one chat window for the conversation passed in the intent. onCreate records it as the
 * current chat in ChatWindowManager, registers a message listener with MessageService, and loads
 * up to PAGE_SIZE earlier messages into the ChatAdapter. The listener and successful text sends
 * feed the same adapter, which drops repeated message ids. onDestroy removes the listener and
 * clears the current chat, undoing what onCreate set up.
 */
package com.alibaba.wukong.demo.imkit.chat.controller;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.base.activity.BaseActivity;
import com.alibaba.wukong.demo.util.AndTools;
import com.alibaba.wukong.demo.util.DemoUtil;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天窗口：extra "conversation" 为要打开的会话。进入时拉最近的消息，之后收到的新消息实时加入；
 * 输入框里的文本点发送发到会话。
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_CONVERSATION = "conversation";
    private static final int PAGE_SIZE = 20;

    private Conversation mConversation;
    private ChatAdapter mAdapter;
    private EditText mInput;

    /**
     * The listener receives messages of every conversation. onAdded keeps only those whose
     * conversation id equals this window's, and drops messages with no conversation. Removals and
     * changes are not reflected in the list.
     */
    private final MessageListener mMessageListener = new MessageListener() {
        @Override
        public void onAdded(List<Message> messages, DataType type) {
            List<Message> mine = new ArrayList<Message>();
            for (Message message : messages) {
                if (message.conversation() != null
                        && mConversation.conversationId().equals(message.conversation().conversationId())) {
                    mine.add(message);
                }
            }
            mAdapter.addMessages(mine);
        }

        @Override
        public void onRemoved(List<Message> messages) {
        }

        @Override
        public void onChanged(List<Message> messages) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_layout);
        // The extra is required: without it mConversation is null and the next line throws.
        mConversation = (Conversation) getIntent().getSerializableExtra(EXTRA_CONVERSATION);
        setTitle(mConversation.title());
        ChatWindowManager.getInstance().setCurrentChatCid(mConversation.conversationId());

        mAdapter = new ChatAdapter(this, DemoUtil.currentOpenId());
        ((ListView) findViewById(R.id.chat_list)).setAdapter(mAdapter);
        mInput = (EditText) findViewById(R.id.et_sendmessage);
        findViewById(R.id.btn_send).setOnClickListener(this);

        // The listener is registered before history is requested, so messages arriving during the
        // load are not missed. Any overlap is removed by the adapter's id check.
        IMEngine.getIMService(MessageService.class).addMessageListener(mMessageListener);
        mConversation.listPreviousMessages(null, PAGE_SIZE, new Callback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                mAdapter.addMessages(messages);
            }

            @Override
            public void onException(String code, String reason) {
                // On a history error only the reason is shown; the list keeps whatever it already
                // holds.
                AndTools.showToast(ChatActivity.this, reason);
            }

            @Override
            public void onProgress(List<Message> data, int progress) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        String text = mInput.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The input is cleared before the result arrives, so a failed send shows a toast and the
        // text is not restored.
        mInput.setText("");
        Message message = IMEngine.getIMService(MessageBuilder.class).buildTextMessage(text);
        message.sendTo(mConversation, new Callback<Message>() {
            @Override
            public void onSuccess(Message message) {
                List<Message> sent = new ArrayList<Message>();
                sent.add(message);
                // The sent message is added here too. If the listener also reports it, the adapter
                // skips it by message id.
                mAdapter.addMessages(sent);
            }

            @Override
            public void onException(String code, String reason) {
                AndTools.showToast(ChatActivity.this, reason);
            }

            @Override
            public void onProgress(Message data, int progress) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        IMEngine.getIMService(MessageService.class).removeMessageListener(mMessageListener);
        ChatWindowManager.getInstance().setCurrentChatCid(null);
        super.onDestroy();
    }
}
