/*
 * Factory for unsent messages. Each build method wraps one kind of content, and the
 * appendAttributes overloads add a tag with extensions, a template id, push info or a creator type
 * to a message already built, returning a Message. A custom message is assembled in two steps:
 * build each part with buildCustomMessageContent, then pass the list to buildCustomMessage under
 * one content type.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.MessageContent.CustomMessageContent;

import java.util.List;
import java.util.Map;

/**
 * 消息构造器，构造的消息通过{@link Message#sendTo(Conversation, com.alibaba.wukong.Callback)}发送
 */
public interface MessageBuilder {

    Message buildTextMessage(String content);

    /**
     * @param atOpenIds 被@的用户，openId -> 名称
     */
    Message buildTextMessage(String content, Map<Long, String> atOpenIds);

    Message buildTextMessage(String content, String templateId, List<String> templateData);

    /**
     * The three image overloads add, in turn, size and picture type, then orientation.
     */
    Message buildImageMessage(String picPath);

    Message buildImageMessage(String picPath, long picSize, int picType);

    Message buildImageMessage(String picPath, long picSize, int picType, int orientation);

    /**
     * Audio overloads: plain url, url with the stream flag, or url with duration and the volume
     * samples that AudioContent.volumns() exposes.
     */
    Message buildAudioMessage(String audioUrl);

    /**
     * @param isStream 流式语音，录音中即开始上传，见{@link Message#getAudioStreamController()}
     */
    Message buildAudioMessage(String audioUrl, boolean isStream);

    Message buildAudioMessage(String audioUrl, long duration, List<Integer> volumns);

    Message buildLinkedMessage(String url, String title, String text, String picUrl);

    Message buildLinkedMessage(String url, String title, String text, String picUrl,
                               Map<String, String> extension);

    /**
     * Fills the url, size, name and type fields of FileContent.
     */
    Message buildFileMessage(String fileUrl, long fileSize, String fileName, String fileType);

    /**
     * Accepts any MessageContent, including one assembled by hand rather than through the typed
     * builders.
     */
    Message buildMessage(MessageContent messageContent);

    /**
     * contentType和type都须大于200
     */
    CustomMessageContent buildCustomMessageContent(int contentType, int type, String urlContent,
                                                   long intContent, Map<String, String> extension);

    /**
     * Each list item is a part made by buildCustomMessageContent; contentType is the content type
     * of the combined message.
     */
    Message buildCustomMessage(int contentType, List<CustomMessageContent> messageContents);

    Message appendAttributes(Message message, long tag, Map<String, String> extension);

    Message appendAttributes(Message message, int templateId);

    Message appendAttributes(Message message, XPNInfo xpnInfo);

    Message appendAttributes(Message message, Message.CreatorType creatorType);
}
