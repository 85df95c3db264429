/*
 * Builds outgoing Message objects from raw inputs such as text, image paths, audio and file URLs,
 * links and custom contents. Each public overload checks its input, wraps it in a matching content
 * implementation and passes it to the private buildMessage. That method fills in a MessageImpl
 * with common type, self creator, an id pair derived from one sequence value, sender, timestamps,
 * read flag and @ ids, and for streams a controller. The appendAttributes overloads then change an
 * already built message in place. A single shared instance is created lazily through a nested
 * holder class.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.idl.im.models.XpnPushModel;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.Message.CreatorType;
import com.alibaba.wukong.im.Message.MessageType;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageContent.AudioContent;
import com.alibaba.wukong.im.MessageContent.CustomMessageContent;
import com.alibaba.wukong.im.MessageContent.ImageContent;
import com.alibaba.wukong.im.MessageContent.LinkedContent;
import com.alibaba.wukong.im.MessageContent.TextContent;
import com.alibaba.wukong.im.XPNInfo;
import com.alibaba.wukong.im.base.IMUtils;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.message.MessageContentImpl.AudioContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.CustomMessageContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.FileContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.ImageContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.LinkedContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.MultiMessageContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.TextContentImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageBuilderImpl implements MessageBuilder {

    private MessageBuilderImpl() {}

    /**
     * The holder's static field is created when InstanceHandler is first used, and JVM class
     * initialization runs that only once even under concurrent calls.
     */
    public static MessageBuilder getInstance() {
        return InstanceHandler.sInstance;
    }

    @Override
    public Message buildTextMessage(String content) {
        return buildTextMessage(content, null);
    }

    @Override
    public Message buildTextMessage(String content, Map<Long, String> atOpenIds) {
        // Only this overload rejects empty text; the template overload below passes content
        // straight through without a check.
        if (TextUtils.isEmpty(content)) {
            throw new RuntimeException("Text must not be empty for TextMessage");
        }

        MessageContent textContent = buildTextMessageContent(content, null, null);
        return buildMessage(textContent, atOpenIds, false);
    }

    @Override
    public Message buildTextMessage(String content, String templateId, List<String> templateData) {
        MessageContent textContent = buildTextMessageContent(content, templateId, templateData);
        return buildMessage(textContent, null, false);
    }

    private TextContent buildTextMessageContent(String content, String templateId, List<String> templateData) {
        return new TextContentImpl(content, templateId, templateData);
    }

    @Override
    public Message buildImageMessage(String picPath) {
        // Size, type and orientation all default to 0 along the overload chain.
        return buildImageMessage(picPath, 0, 0);
    }

    @Override
    public Message buildImageMessage(String picPath, long picSize, int picType) {
        return buildImageMessage(picPath, picSize, picType, 0);
    }

    @Override
    public Message buildImageMessage(String picPath, long picSize, int picType, int orientation) {
        MessageContent imageContent = buildImageMessageContent(picPath, picSize, picType, orientation);
        return buildMessage(imageContent);
    }

    private ImageContent buildImageMessageContent(String picPath, long picSize, int picType, int orientation) {
        // Checking here rather than in the public overloads means every image path goes through
        // the same empty check.
        if (TextUtils.isEmpty(picPath)) {
            throw new RuntimeException("Pic url must not be empty for ImageMessage");
        }

        return new ImageContentImpl(picPath, picSize, picType, orientation);
    }

    @Override
    public Message buildAudioMessage(String audioUrl) {
        return buildAudioMessage(audioUrl, 0, null);
    }

    @Override
    public Message buildAudioMessage(String audioUrl, boolean isStream) {
        // A stream message starts with duration 0 and no volumes; the attached
        // AudioStreamControllerImpl's finish fills them in later.
        MessageContent audioContent = buildAudioMessageContent(audioUrl, 0, null);
        return buildMessage(audioContent, null, isStream);
    }

    @Override
    public Message buildAudioMessage(String audioUrl, long duration, List<Integer> volumns) {
        MessageContent audioContent = buildAudioMessageContent(audioUrl, duration, volumns);
        return buildMessage(audioContent);
    }

    private AudioContent buildAudioMessageContent(String audioUrl, long duration, List<Integer> volumns) {
        if (TextUtils.isEmpty(audioUrl)) {
            throw new RuntimeException("Audio url must not be empty for AudioMessage");
        }

        return new AudioContentImpl(audioUrl, duration, volumns);
    }

    @Override
    public Message buildLinkedMessage(String url, String title, String text, String picUrl) {
        return buildLinkedMessage(url, title, text, picUrl, null);
    }

    @Override
    public Message buildLinkedMessage(String url, String title, String text, String picUrl,
                                      Map<String, String> extension) {
        MessageContent linkedContent = buildLinkedMessageContent(url, title, text, picUrl, extension);
        return buildMessage(linkedContent, null, false);
    }

    private LinkedContent buildLinkedMessageContent(String url, String title, String text, String picUrl,
                                                    Map<String, String> extension) {
        return new LinkedContentImpl(url, title, text, picUrl, extension);
    }

    @Override
    public Message buildMessage(MessageContent messageContent) {
        return buildMessage(messageContent, null, false);
    }

    private MessageImpl buildMessage(MessageContent messageContent, Map<Long, String> atOpenIds, boolean isStream) {
        // A null content gives back null instead of throwing, so buildMessage(null) returns null
        // too.
        if (messageContent == null) {
            return null;
        }

        MessageImpl msg = MessageImpl.newInstance();
        // A custom content is never stored bare: it goes into a new multi container that takes its
        // type, e.g. one custom content of type 201 becomes a 201-typed multi content holding that
        // single entry.
        if (messageContent instanceof CustomMessageContent) {
            MultiMessageContentImpl multiMsgContent = new MultiMessageContentImpl(messageContent.type());
            multiMsgContent.add(messageContent);
            msg.mMessageContent = multiMsgContent;
        } else {
            msg.mMessageContent = messageContent;
        }


        msg.mMessageType = MessageType.COMMON;
        msg.mCreatorType = CreatorType.SELF;

        // message id
        long sid = IMUtils.seqId();
        // Both ids come from the same sequence value: if seqId returns 42, mMid is -42 and
        // mLocalId is built from 42.
        msg.mMid = -sid;
        msg.mLocalId = IMUtils.uuid(sid);

        // uid/timestamp
        msg.mSenderId = IMContext.getInstance().getUid();
        msg.mCreatedAt = System.currentTimeMillis();
        // A new message starts with its last-modified time equal to its creation time.
        msg.mLastModify = msg.mCreatedAt;

        // already read
        msg.mIsRead = true;

        // May be null; only the text overload with @ ids passes a non-null map.
        msg.mAtOpenIds = atOpenIds;

        if (isStream) {
            // The controller keeps a reference back to this message so its finish can update the
            // content and cache it.
            msg.mController = new AudioStreamControllerImpl(msg);
        }

        return msg;
    }

    @Override
    public CustomMessageContent buildCustomMessageContent(int contentType, int type,
                                                          String urlContent,
                                                          long intContent,
                                                          Map<String, String> extension) {
        // Both values must be strictly above 200: 200 is rejected, 201 is accepted.
        if (contentType <= 200 || type <= 200) {
            throw new RuntimeException("Invalid contentType or customType, both must greater than 200");
        }

        return new CustomMessageContentImpl(contentType, type, urlContent, intContent, extension);
    }

    @Override
    public Message buildCustomMessage(int contentType, List<CustomMessageContent> messageContents) {
        if (contentType <= 200) {
            throw new RuntimeException("Invalid contentType, must greater than 200");
        }

        // Null is rejected but an empty list passes, giving a multi content with no entries.
        if (messageContents == null) {
            throw new RuntimeException("Message content must not be empty");
        }

        MultiMessageContentImpl multiMessageContent
        	= new MultiMessageContentImpl(contentType, new ArrayList<MessageContent>(messageContents));
        return buildMessage(multiMessageContent);
    }

    @Override
    public Message appendAttributes(Message message, long tag, Map<String, String> extension) {
        if (message == null) {
            return null;
        }

        // The cast assumes the message was made by this builder; any other Message implementation
        // throws ClassCastException.
        MessageImpl msg = (MessageImpl)message;
        msg.mTag = tag;
        // The extension map is replaced as a whole, not merged with any existing one.
        msg.mExtension = extension;
        return msg;
    }

    @Override
    public Message appendAttributes(Message message, int templateId) {
        if (message == null) {
            return null;
        }

        MessageImpl msg = (MessageImpl)message;
        msg.mTemplateId = templateId;
        return msg;
    }

    @Override
    public Message appendAttributes(Message message, XPNInfo xpnInfo) {
        if (message == null) {
            return null;
        }

        MessageImpl msg = (MessageImpl)message;
        // Passing null clears any push model already set, since toXPNPushModel returns null for
        // it.
        msg.mXPNPushModel = toXPNPushModel(xpnInfo);
        return msg;
    }

    @Override
    public Message buildFileMessage(String fileUrl, long fileSize, String fileName, String fileType) {
        // The URL is checked here directly because file content has no separate helper; size, name
        // and type are not checked.
        if (TextUtils.isEmpty(fileUrl)) {
            throw new RuntimeException("File url must not be empty for FileMessage");
        }

        FileContentImpl fileContent = new FileContentImpl(fileUrl, fileSize, fileName, fileType);
        return buildMessage(fileContent);
    }

    private XpnPushModel toXPNPushModel(XPNInfo xpnInfo) {
        if (xpnInfo == null) {
            return null;
        }

        // Copies the four XPNInfo fields one for one into the push model.
        XpnPushModel xpnPush = new XpnPushModel();
        xpnPush.params = xpnInfo.getParams();
        xpnPush.sound = xpnInfo.getSound();
        xpnPush.isXpnOff = xpnInfo.getIsXpnOff();
        xpnPush.alertContent = xpnInfo.getAlertContent();
        return xpnPush;
    }

    @Override
    public Message appendAttributes(Message message, CreatorType creatorType) {
        // Unlike the other overloads, a null creatorType leaves the message unchanged and returns
        // it instead of returning null.
        if (message == null || creatorType == null) {
            return message;
        }

        MessageImpl msg = (MessageImpl)message;
        msg.mCreatorType = creatorType;
        return msg;
    }

    static class InstanceHandler {
        public static MessageBuilderImpl sInstance = new MessageBuilderImpl();

        private InstanceHandler() {}
    }
}
