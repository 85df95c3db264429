/*
 * Type hierarchy for message payloads, in which type() is the discriminator and each subinterface
 * adds the fields of its kind. MediaContent adds the url and size shared by image, audio, file,
 * link and custom content. MultiMessageContent holds a list of parts, edited through add and
 * remove, so one message can carry several contents.
 */
package com.alibaba.wukong.im;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 消息内容，type取值：1 文本，2 图片，3 语音，4 文件，5 图片+语音，102 链接，大于200 自定义
 */
public interface MessageContent extends Serializable {

    int type();

    /**
     * 带url的媒体内容
     */
    public interface MediaContent extends MessageContent {

        String url();

        long size();
    }

    public interface TextContent extends MessageContent {

        String text();

        String templateId();

        List<String> templateData();
    }

    public interface ImageContent extends MediaContent {

        int picType();

        int getWidth();

        int getHeight();

        int fileType();

        byte[] getData();

        int getOrientation();
    }

    public interface AudioContent extends MediaContent {

        /**
         * 时长
         */
        long duration();

        /**
         * 音量
         */
        List<Integer> volumns();

        byte[] getData();
    }

    public interface FileContent extends MediaContent {

        String fileName();

        String fileType();
    }

    public interface LinkedContent extends MediaContent {

        String title();

        String text();

        String picUrl();

        Map<String, String> extension();
    }

    /**
     * Instances come from MessageBuilder.buildCustomMessageContent and are combined into one
     * message with buildCustomMessage.
     */
    public interface CustomMessageContent extends MediaContent {

        int customType();

        Map<String, String> extension();
    }

    /**
     * 多个内容组成的消息，如自定义消息
     */
    public interface MultiMessageContent extends MessageContent {

        void add(MessageContent content);

        void remove(MessageContent content);

        List<MessageContent> contents();

        /**
         * Counts parts. MultiMessageContent does not extend MediaContent, so this size has nothing
         * to do with the media size.
         */
        int size();
    }
}
