package com.alibaba.wukong.im;

import java.util.Map;

/**
 * 消息的离线推送设置，参见{@link MessageBuilder#appendAttributes(Message, XPNInfo)}
 */
public interface XPNInfo {

    /**
     * 推送参数
     */
    Map<String, String> getParams();

    /**
     * 推送铃声
     */
    String getSound();

    /**
     * 是否关闭推送
     */
    Boolean getIsXpnOff();

    /**
     * 推送文案
     */
    String getAlertContent();
}
