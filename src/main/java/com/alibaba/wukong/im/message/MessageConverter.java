/*
 * Converts messages between the local MessageImpl form and the wire models, in both directions.
 * Outgoing, buildMessageModel and buildContentModel turn a message and its content into a
 * SendMessageModel, replacing content URLs with media ids and turning Long-keyed at-mention maps
 * into String-keyed ones. Incoming, getMessageFromModel and getContentFromModel read a
 * MessageModel back, turning media ids into HTTP URLs, mapping content type codes to content
 * implementations and turning mention keys back into longs. The rest builds forward models and
 * copies or forks MessageImpl instances. Every method is static, and the only fields are string
 * constants.
 */
package com.alibaba.wukong.im.message;

import android.text.TextUtils;

import com.alibaba.wukong.idl.im.models.AttachmentModel;
import com.alibaba.wukong.idl.im.models.AudioContentModel;
import com.alibaba.wukong.idl.im.models.BaseMessageModel;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.FileContentModel;
import com.alibaba.wukong.idl.im.models.ForwardMessageModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.alibaba.wukong.idl.im.models.PhotoContentModel;
import com.alibaba.wukong.idl.im.models.ReceiverMessageStatusModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.idl.im.models.SenderMessageStatusModel;
import com.alibaba.wukong.idl.im.models.TextContentModel;
import com.alibaba.wukong.idl.im.models.XpnPushModel;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.conversation.ConversationImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.AudioContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.CustomMessageContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.FileContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.ImageContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.LinkedContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.MultiMessageContentImpl;
import com.alibaba.wukong.im.message.MessageContentImpl.TextContentImpl;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.protocol.media.MediaIdEncodingException;
import com.selrovel.protocol.media.MediaIdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageConverter {

    /**
     * Keys under which a linked content's title, text and picture media id are stored in its
     * attachment's extension map. getContentFromModel removes the same keys again when it reads
     * linked content back.
     */
    private static final String LINK_TITLE = "title";
    private static final String LINK_TEXT = "text";
    private static final String LINK_PICURL = "picUrl";

    /**
     * Returns null for a null message. A positive mTemplateId takes precedence over any stored
     * push model. For example, mTemplateId 3 sends a new XpnPushModel with templateId 3 and
     * ignores mXPNPushModel. A template id of zero or less falls back to mXPNPushModel, and if
     * that is null the model has no push model.
     */
    public static SendMessageModel buildMessageModel(MessageImpl msg, String nickName) {
        SendMessageModel model = null;
        if (msg != null) {
            model = new SendMessageModel();
            model.uuid = msg.mLocalId;

            ConversationImpl cb = msg.mConversation;
            // A message not yet attached to a conversation is sent with a null conversation id.
            model.conversationId = (cb == null) ? null : cb.conversationId();

            model.type = msg.mMessageType.typeValue();
            model.creatorType = msg.mCreatorType.typeValue();
            model.tag = msg.mTag;
            model.extension = msg.mExtension;
            // Mention keys are converted to strings for the wire model, and getMessageFromModel
            // converts them back through stringKeyToLong.
            model.content = buildContentModel(msg.mMessageContent, longKeyToString(msg.mAtOpenIds));
            model.nickName = nickName;

            if (msg.mTemplateId > 0) {
                XpnPushModel pushModel = new XpnPushModel();
                pushModel.templateId = msg.mTemplateId;
                model.xpnModel = pushModel;

            } else if (msg.mXPNPushModel != null) {
                model.xpnModel = msg.mXPNPushModel;
            }
        }
        return model;
    }

    /**
     * A null source gives null, not an empty map, so "no mentions" stays distinguishable from
     * "empty mentions". Entries with a null key are dropped. For example, {12345L -> "v", null ->
     * "w"} becomes {"12345" -> "v"}.
     */
    private static Map<String, String> longKeyToString(Map<Long, String> source) {
        Map<String, String> target = null;
        if (source != null) {
            target = new HashMap<String, String>();
            Set<Map.Entry<Long, String>> entrys = source.entrySet();
            for (Map.Entry<Long, String> entry : entrys) {
                Long key = entry.getKey();
                if (key != null) {
                    target.put(key.toString(), entry.getValue());
                }
            }
        }
        return target;
    }

    /**
     * Returns null for null content. The switch uses codes 1 text, 2 image, 3 audio, 4 file and
     * 102 linked. Each case casts to the matching interface, so content whose type() does not
     * match its class throws ClassCastException. Any other code yields attachments only for
     * multi-message content.
     */
    private static ContentModel buildContentModel(MessageContent mc, Map<String, String> atOpenIds) {
        ContentModel model = null;
        if (mc != null) {
            model = new ContentModel();
            // contentType and atOpenIds are set for every content, even when no case below fills a
            // payload.
            model.contentType = mc.type();
            model.atOpenIds = atOpenIds;

            switch (mc.type()) {
            case 1: {
                MessageContent.TextContent content = (MessageContent.TextContent) mc;
                TextContentModel text = new TextContentModel();
                text.text = content.text();
                text.templateId = content.templateId();
                text.templateData = content.templateData();

                model.textContent = text;
                break;
            }

            case 2: {
                MessageContent.ImageContent content = (MessageContent.ImageContent) mc;
                PhotoContentModel image = new PhotoContentModel();
                // The URL is sent as a media id. A null URL stays null, because toMediaId checks
                // for null before calling MediaIdManager.
                image.mediaId = toMediaId(content.url());
                image.picSize = content.size();
                image.type = content.picType();
                image.orientation = content.getOrientation();

                model.photoContent = image;
                break;
            }

            case 3: {
                MessageContent.AudioContent content = (MessageContent.AudioContent) mc;
                AudioContentModel audio = new AudioContentModel();
                audio.mediaId = toMediaId(content.url());
                audio.duration = content.duration();
                audio.audioVolumns = content.volumns();

                model.audioContent = audio;
                break;
            }

            case 4: {
                MessageContent.FileContent content = (MessageContent.FileContent) mc;
                FileContentModel file = new FileContentModel();
                file.mediaId = toMediaId(content.url());
                file.fileSize = content.size();
                file.fileName = content.fileName();
                file.fileType = content.fileType();

                model.fileContent = file;
                break;
            }

            case 102: {
                MessageContent.LinkedContent content = (MessageContent.LinkedContent) mc;
                List<AttachmentModel> list = new ArrayList<AttachmentModel>();
                // The links are put into a fresh map, so the content's own extension map is not
                // modified. The three link keys are written after putAll, so they override any
                // extension entries of the same name.
                HashMap<String, String> extension = new HashMap<String, String>();
                if (content.extension() != null) {
                    extension.putAll(content.extension());
                }
                extension.put(LINK_TITLE, content.title());
                extension.put(LINK_TEXT, content.text());
                extension.put(LINK_PICURL, toMediaId(content.picUrl()));

                // linked content travels as a single attachment of type 16
                AttachmentModel linked = buildAttachment(16,
                        toMediaId(content.url()),
                        content.size(), false, extension);
                list.add(linked);
                model.attachments = list;
                break;
            }

            default:
                // Only multi-message content produces attachments here. Any other content with an
                // unlisted code is sent with only contentType and atOpenIds set.
                if ( mc instanceof MessageContent.MultiMessageContent) {
                    MessageContent.MultiMessageContent content = (MessageContent.MultiMessageContent) mc;

                    List<MessageContent> contents = content.contents();
                    // A null or empty contents list leaves attachments null.
                    if (contents != null && !contents.isEmpty()) {
                        List<AttachmentModel> list = new ArrayList<AttachmentModel>();

                        for (MessageContent c : contents) {
                            // Only CustomMessageContent entries become attachments, and other
                            // entries are skipped. If none are custom, attachments is an empty
                            // list rather than null.
                            if (c instanceof MessageContent.CustomMessageContent) {
                                MessageContent.CustomMessageContent mcc = (MessageContent.CustomMessageContent) c;
                                AttachmentModel attachment = buildAttachment(mcc.customType(),
                                        toMediaId(mcc.url()),
                                        mcc.size(), false, mcc.extension());
                                list.add(attachment);
                            }
                        }
                        model.attachments = list;
                    }
                }
                break;
            }
        }
        return model;
    }

    /**
     * Null passes through as null without reaching MediaIdManager. Any other URL goes through
     * MediaIdManager.transferToMediaIdFromUrl, and getContentFromModel reverses it with
     * transferToHttpUrl.
     */
    public static String toMediaId(String url) {
        if (url == null) return null;
        return MediaIdManager.transferToMediaIdFromUrl(url);
    }

    /**
     * Both callers in this class pass false for isPreload. The extension map is stored by
     * reference.
     */
    private static AttachmentModel buildAttachment(int type, String url, long size, boolean isPreload, Map<String, String> extension) {
        AttachmentModel attachment = new AttachmentModel();
        attachment.type = type;
        attachment.url = url;
        attachment.size = size;
        attachment.isPreload = isPreload;
        attachment.extension = extension;

        return attachment;
    }

    /**
     * Same as the overload below, with no push model.
     */
    public static ForwardMessageModel buildForwardModel(String uuid, long messageId, String toConversationId, String nickName, int templateId) {
        return buildForwardModel(uuid, messageId, toConversationId, nickName, templateId, null);
    }

    /**
     * Uses the same push precedence as buildMessageModel. A positive templateId builds a fresh
     * XpnPushModel and ignores pushModel. Otherwise a non-null pushModel is used as is.
     */
    public static ForwardMessageModel buildForwardModel(String uuid, long messageId, String toConversationId, String nickName,
                                                        int templateId, XpnPushModel pushModel) {
        ForwardMessageModel model = new ForwardMessageModel();
        model.uuid = uuid;
        model.messageId = messageId;
        model.toConversationId = toConversationId;
        model.nickName = nickName;

        if (templateId > 0) {
            XpnPushModel xpnPushModel = new XpnPushModel();
            xpnPushModel.templateId = templateId;
            model.xpnModel = xpnPushModel;

        } else if (pushModel != null) {
            model.xpnModel = pushModel;
        }

        return model;
    }

    /**
     * Returns null when mm or its baseMessage is null. Every converted message is marked SENT,
     * whatever its origin. uid is the current user's id and decides the read state and which
     * sender statistics apply. cb becomes the message's conversation.
     */
    public static MessageImpl getMessageFromModel(MessageModel mm, long uid, ConversationImpl cb) {
        MessageImpl msg = null;
        if (mm != null && mm.baseMessage != null) {
            BaseMessageModel bm = mm.baseMessage;
            msg = MessageImpl.newInstance();
            msg.mConversation = cb;
            msg.mMid = Utils.longValue(bm.messageId);
            msg.mMessageType = Message.MessageType.fromValue(Utils.intValue(bm.type));
            msg.mCreatorType = Message.CreatorType.fromValue(Utils.intValue(bm.creatorType));
            msg.mMessageStatus = Message.MessageStatus.SENT;
            msg.mRecallStatus = Utils.intValue(bm.recallStatus);
            // Without a server timestamp, the current local time is used for both creation and
            // last-modify time, so the two are always equal after conversion.
            if (bm.createdAt != null) {
                msg.mCreatedAt = bm.createdAt;
                msg.mLastModify = bm.createdAt;
            } else {
                msg.mLastModify = System.currentTimeMillis();
                msg.mCreatedAt = msg.mLastModify;
            }

            // The sender id is only assigned when openIdEx is present. The read and sender-status
            // checks below compare uid against mSenderId, so they depend on this step running
            // first.
            if (bm.openIdEx != null) {
                msg.mSenderId = Utils.longValue(bm.openIdEx.openId);
            }
            msg.mMessageContent = getContentFromModel(bm.content);

            ReceiverMessageStatusModel receiverModel = mm.receiverMessageStatus;
            if (receiverModel != null) {
                int readStatus = Utils.intValue(receiverModel.readStatus);
                // A message from another user counts as read only if its readStatus equals READ's
                // value. The current user's own messages are always read. Without a receiver
                // status model, mIsRead is not assigned here.
                if (uid != msg.mSenderId) {
                    msg.mIsRead = (readStatus == Message.ReadStatus.READ.typeValue());
                } else {
                    msg.mIsRead = true; // 默认自己的消息已读
                }
            }

            SenderMessageStatusModel senderModel = mm.senderMessageStatus;
            // Unread and total counts describe recipients of the current user's own messages, so
            // they are taken only when uid is the sender. In that case mSentLocalTime is set to
            // the creation time.
            if (senderModel != null && uid == msg.mSenderId) {
                msg.mUnreadCount = Utils.intValue(senderModel.unReadCount);
                msg.mTotalCount = Utils.intValue(senderModel.totalCount);
                msg.mSentLocalTime = msg.mCreatedAt;
            }

            msg.mTag = Utils.longValue(bm.tag);
            msg.mExtension = bm.extension;
            msg.mPrivateTag = Utils.longValue(bm.memberTag);
            msg.mPrivateExtension = bm.memberExtension;
            // A model without content yields null mentions. Otherwise the String-keyed wire map is
            // converted back to Long keys.
            msg.mAtOpenIds = bm.content == null ? null : stringKeyToLong(bm.content.atOpenIds);

            // doAfter runs only after every field above has been assigned.
            msg.doAfter();
        }

        return msg;
    }

    /**
     * A null source gives null. Entries with a null key are skipped, and the other keys are
     * converted with Utils.toLong.
     */
    private static Map<Long, String> stringKeyToLong(Map<String, String> source) {
        Map<Long, String> target = null;
        if (source != null) {
            target = new HashMap<Long, String>();
            Set<Map.Entry<String, String>> entrys = source.entrySet();
            for (Map.Entry<String, String> entry : entrys) {
                String key = entry.getKey();
                if (key != null) {
                    target.put(Utils.toLong(key), entry.getValue());
                }
            }
        }
        return target;
    }

    /**
     * Parses a JSON object into a map with Long keys. A null or empty string gives null. Keys that
     * are not decimal longs are skipped after printing the stack trace. For example,
     * {"42":"a","x":"b"} gives {42L -> "a"}. If a JSONException occurs, the map built so far is
     * returned, possibly empty but not null.
     */
    static Map<Long, String> stringToLongKeyMap(String jsonStr) {
        Map<Long, String> map = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            map = new HashMap<Long, String>();
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                Iterator<?> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Long lKey = null;
                    try {
                        lKey = Long.parseLong(key);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (lKey != null) {
                        String value = jsonObject.getString(key);
                        map.put(lKey, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * A null model gives placeholder content of type -1. For codes 1 to 4, a missing sub-model
     * gives null content. Each media id is converted to an HTTP URL. If MediaIdEncodingException
     * is thrown, the stack trace is printed and the raw media id is kept as the URL.
     */
    private static MessageContent getContentFromModel(ContentModel cm) {
        MessageContent mc = null;

        if (cm == null) {
            mc = new MessageContentImpl(-1);
        } else {
            int type = Utils.intValue(cm.contentType);
            if (type == 1) {
                TextContentModel tcm = cm.textContent;
                if (tcm != null) {
                    mc = new TextContentImpl(tcm.text, tcm.templateId, tcm.templateData);
                }
            } else if (type == 2) {
                PhotoContentModel pcm = cm.photoContent;
                if (pcm != null) {
                    String imageUrl = pcm.mediaId;
                    try {
                        imageUrl = MediaIdManager.transferToHttpUrl(imageUrl);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    mc = new ImageContentImpl(imageUrl, 
                            Utils.longValue(pcm.picSize), 
                            Utils.intValue(pcm.type), 
                            Utils.intValue(pcm.fileType), 
                            pcm.picBytes, 
                            Utils.intValue(pcm.orientation));
                }
            } else if (type == 3) {
                AudioContentModel acm = cm.audioContent;
                if (acm != null) {
                    String audioUrl = acm.mediaId;
                    try {
                        audioUrl = MediaIdManager.transferToHttpUrl(audioUrl);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    mc = new AudioContentImpl(audioUrl, Utils.longValue(acm.duration), acm.audioVolumns, acm.audioBytes);
                }
            } else if (type == 4) {
                FileContentModel fcm = cm.fileContent;
                if (fcm != null) {
                    String fileUrl = fcm.mediaId;
                    try {
                        fileUrl = MediaIdManager.transferToHttpUrl(fileUrl);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    mc = new FileContentImpl(fileUrl, 
                            Utils.longValue(fcm.fileSize), 
                            fcm.fileName, 
                            fcm.fileType);
                }
            } else if (type == 5) {
                // Code 5 combines an optional photo and an optional audio into one multi content.
                // If both are missing, the result is an empty multi content rather than null.
                MultiMessageContentImpl multi = new MultiMessageContentImpl(type);
                PhotoContentModel pcm = cm.photoContent;
                if (pcm != null) {
                    String imageUrl = pcm.mediaId;
                    try {
                        imageUrl = MediaIdManager.transferToHttpUrl(imageUrl);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    multi.add(new ImageContentImpl(imageUrl, 
                            Utils.longValue(pcm.picSize), 
                            Utils.intValue(pcm.type),
                            Utils.intValue(pcm.fileType),
                            pcm.picBytes, 
                            Utils.intValue(pcm.orientation)));
                }
                AudioContentModel acm = cm.audioContent;
                if (acm != null) {
                    String audioUrl = acm.mediaId;
                    try {
                        audioUrl = MediaIdManager.transferToHttpUrl(audioUrl);
                    } catch (MediaIdEncodingException e) {
                        e.printStackTrace();
                    }
                    multi.add(new AudioContentImpl(audioUrl, Utils.longValue(acm.duration), acm.audioVolumns));
                }
                mc = multi;
            } else if (type == 102) {
                // Only the first attachment is read, and any further ones are ignored. A null or
                // empty list, or a null first item, leaves mc null.
                List<AttachmentModel> list = cm.attachments;
                if (list != null && !list.isEmpty()) {
                    AttachmentModel item = list.get(0);
                    if (item != null) {
                        String linkedImageUrl = item.url;
                        try {
                            linkedImageUrl = MediaIdManager.transferToHttpUrl(linkedImageUrl);
                        } catch (MediaIdEncodingException e) {
                            e.printStackTrace();
                        }

                        Map<String, String> extension = item.extension;

                        // The link keys are removed rather than only read, so the map handed to
                        // LinkedContentImpl keeps only the entries buildContentModel copied in
                        // besides title, text and picUrl. This also changes the model's own
                        // extension map.
                        String title = extension == null ? null : extension.remove(LINK_TITLE);
                        String text = extension == null ? null : extension.remove(LINK_TEXT);
                        String picUrl = extension == null ? null : extension.remove(LINK_PICURL);
                        try {
                            picUrl = MediaIdManager.transferToHttpUrl(picUrl);
                        } catch (MediaIdEncodingException e) {
                            e.printStackTrace();
                        }
                        mc = new LinkedContentImpl(linkedImageUrl, title, text, picUrl, extension);
                    }
                }
            } else {
                // Any other code becomes placeholder content of type -1 when there are no
                // attachments. Otherwise each attachment becomes an entry of a multi content
                // tagged with the outer code. Null attachments are skipped.
                List<AttachmentModel> list = cm.attachments;
                if (list == null) {
                    mc = new MessageContentImpl(-1);

                } else {
                    MultiMessageContentImpl multi = new MultiMessageContentImpl(type);
                    for (AttachmentModel item : list) {
                        if (item != null) {
                            int customType = Utils.intValue(item.type);

                            MessageContent custom = null;
                            // attachments of type 102 or 16 carry linked content
                            if ( customType == 102 ||
                                    customType == 16){
                                String linkedImageUrl = item.url;
                                try {
                                    linkedImageUrl = MediaIdManager.transferToHttpUrl(linkedImageUrl);
                                } catch (MediaIdEncodingException e) {
                                    e.printStackTrace();
                                }

                                Map<String, String> extension = item.extension;

                                String title = extension == null ? null : extension.remove(LINK_TITLE);
                                String text = extension == null ? null : extension.remove(LINK_TEXT);
                                String picUrl = extension == null ? null : extension.remove(LINK_PICURL);
                                try {
                                    picUrl = MediaIdManager.transferToHttpUrl(picUrl);
                                } catch (MediaIdEncodingException e) {
                                    e.printStackTrace();
                                }

                                custom = new LinkedContentImpl(linkedImageUrl, title, text, picUrl, extension);

                            } else {
                                // The outer content code and the attachment's own type are both
                                // kept. For example, code 200 with an attachment of type 7 gives
                                // CustomMessageContentImpl(200, 7, url, size, extension).
                                long size = Utils.longValue(item.size);

                                custom = new CustomMessageContentImpl(type, customType, item.url, size, item.extension);
                            }
                            multi.add(custom);
                        }
                    }
                    mc = multi;
                }
            }
        }
        return mc;
    }

    /**
     * Copies fields by assignment, so content, extension and mention maps are shared between the
     * two messages, not duplicated. Nothing happens if either argument is null. The private tag
     * and private extension are copied only when isCopyIds is true. mXPNPushModel is not among the
     * copied fields.
     */
    public static void copyMessage(MessageImpl from, MessageImpl dest, boolean isCopyIds) {
        if (from != null && dest != null) {
            dest.mConversation = from.mConversation;
            dest.mLocalId = from.mLocalId;
            dest.mMid = from.mMid;
            dest.mSenderId = from.mSenderId;
            dest.mMessageType = from.mMessageType;
            dest.mCreatorType = from.mCreatorType;
            dest.mCreatedAt = from.mCreatedAt;
            dest.mLastModify = from.mLastModify;
            dest.mMessageStatus = from.mMessageStatus;
            dest.mUnreadCount = from.mUnreadCount;
            dest.mTotalCount = from.mTotalCount;
            dest.mMessageContent = from.mMessageContent;
            if (isCopyIds) {
                dest.mPrivateTag = from.mPrivateTag;
                dest.mPrivateExtension = from.mPrivateExtension;
            }
            dest.mTag = from.mTag;
            dest.mExtension = from.mExtension;

            dest.mIsRead = from.mIsRead;
            dest.mAtOpenIds = from.mAtOpenIds;
            dest.mLocalExtras = from.mLocalExtras;
            dest.mTemplateId = from.mTemplateId;
            dest.mFlag = from.mFlag;
            dest.mRecallStatus = from.mRecallStatus;
            dest.mSentLocalTime = from.mSentLocalTime;
        }
    }

    /**
     * Does nothing for a null message. A null conversation is stored as given.
     */
    public static void setConversation(MessageImpl msg, ConversationImpl cb) {
        if (msg != null) {
            msg.mConversation = cb;
        }
    }

    /**
     * Does nothing for a null message.
     */
    public static void setCreatorType(MessageImpl msg, Message.CreatorType type) {
        if (msg != null) {
            msg.mCreatorType = type;
        }
    }

    /**
     * Returns a new message carrying all fields of newMsg, including the private ones, but placed
     * in conversation cb. A null input gives null. setConversation runs after copyMessage because
     * the copy would otherwise overwrite the new conversation. doAfter runs last.
     */
    public static MessageImpl forkChildMsg(MessageImpl newMsg, ConversationImpl cb) {
        MessageImpl msg = null;
        if (newMsg != null) {
            msg = MessageImpl.newInstance();
            copyMessage(newMsg, msg, true);
            setConversation(msg, cb);
            msg.doAfter();
        }
        return msg;
    }

}
