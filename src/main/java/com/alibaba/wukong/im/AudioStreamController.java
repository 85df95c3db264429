package com.alibaba.wukong.im;

import java.util.List;

/**
 * 流式语音消息的控制器，边录边传，参见{@link MessageBuilder#buildAudioMessage(String, boolean)}
 */
public interface AudioStreamController {

    /**
     * 录音结束
     */
    void finish();

    /**
     * 录音结束
     *
     * @param duration 时长
     * @param volumns  音量
     */
    void finish(long duration, List<Integer> volumns);

    /**
     * 取消发送
     */
    void cancel();
}
