package com.alibaba.doraemon.audio;

/**
 * 语音播放组件（Doraemon.getArtifact("AUDIO")）；调用方目前只持有它，不调用任何方法
 */
public class AudioMagician {
}
