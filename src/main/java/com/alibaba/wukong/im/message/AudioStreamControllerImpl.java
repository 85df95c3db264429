/*
 * Tracks whether a streamed audio message was finished or canceled, and asks an upload controller
 * to commit once either happens. finish hands its work to the IM executor. There it copies
 * duration and volume data into the audio content, calls doAfter on the message, inserts the
 * message into the message cache and sets it as the conversation's last message. In its finally
 * block it records the finished state and commits. cancel records the canceled state and commits
 * right away on the caller's thread. The upload controller can be attached later through
 * setUploadController, so either order of attach and finish or cancel still ends in a commit.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.im.AudioStreamController;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.WKException;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.message.MessageContentImpl.AudioContentImpl;
import com.alibaba.wukong.upload.UploadController;

import java.util.List;

public class AudioStreamControllerImpl implements AudioStreamController {
    public final static int STATE_DEFAULT = 0;
    public final static int STATE_FINISHED = 1;
    public final static int STATE_CANCELED = 2;

    /**
     * Starts at STATE_DEFAULT and is only ever set to STATE_FINISHED or STATE_CANCELED here;
     * nothing in this class resets it.
     */
    private int mState = STATE_DEFAULT;
    private MessageImpl mMessage;
    /**
     * Stays null until setUploadController runs, and until then commit() does nothing.
     */
    private UploadController ctl;

    AudioStreamControllerImpl(MessageImpl msg) {
        mMessage = msg;
    }

    void setUploadController(UploadController controller) {
        ctl = controller;
        // finish or cancel may have run before the upload started
        if (mState != STATE_DEFAULT) {
            commit();
        }
    }

    @Override
    public void finish() {
        // The no-argument form overwrites the audio content's duration with 0 and its volume list
        // with null.
        finish(0, null);
    }

    @Override
    public void finish(final long duration, final List<Integer> volumns) {
        IMContext.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                TraceWrapper trace = null;
                try {
                    trace = TraceUtil.startTrace("[TAG] AudioStream");

                    // These early returns still pass through the finally block, so a message
                    // without content or conversation is still marked finished and committed.
                    if (mMessage == null || mMessage.mMessageContent == null) {
                        return;
                    }

                    trace.info("[API] Finish stream upload");
                    if (mMessage.mMessageContent instanceof AudioContentImpl) {
                        // Non-audio content skips the duration and volume update but still
                        // continues to caching.
                        AudioContentImpl content = (AudioContentImpl)mMessage.mMessageContent;
                        content.mDuration = duration;
                        content.mVolumns = volumns;
                    }

                    Conversation conv = mMessage.mConversation;
                    if (conv == null || TextUtils.isEmpty(conv.conversationId())) {
                        return;
                    }

                    String cid = conv.conversationId();

                    // doAfter runs only once the message has a non-empty conversation id, and
                    // before the message reaches either cache.
                    mMessage.doAfter();

                    IMModule.getInstance().getMessageCache().insert(cid, mMessage);
                    IMModule.getInstance().getConversationCache().updateLastMessage(cid, mMessage);
                } catch (WKException e) {
                    // A cache failure is only logged; the state change and commit in the finally
                    // block still happen.
                    trace.error("[API] stream save msg err");
                } finally {
                    mState = STATE_FINISHED;
                    commit();

                    TraceUtil.endTrace(trace);
                }
            }
        });
    }

    @Override
    public void cancel() {
        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] AudioStream");
            trace.info("[API] Cancel stream upload");
            mState = STATE_CANCELED;
            // Unlike finish, this runs on the calling thread, so the commit (if a controller is
            // attached) happens before cancel returns.
            commit();
        } finally {
            TraceUtil.endTrace(trace);
        }
    }

    private void commit() {
        if (ctl != null) {
            ctl.commit();
        }
    }

    public int getState() {
    	return mState;
    }
}
