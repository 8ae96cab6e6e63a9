package com.peltario.sdk.audioplayersdk;

import android.net.Uri;

/**
 * 播放解码的接口
 * 
 *
 */
public interface PlayerIF {
    /**
     * True while the service state is PLAYING or PAUSE.
     */
    boolean isActive();
    /**
     * progress is an offset in seconds, while setProgress takes milliseconds.
     */
    boolean play(Uri uri, int progress);
    boolean stop();
    /**
     * Each command returns false when it could not be applied.
     */
    boolean pause();
    boolean resume();

    /**
     * 设置播放音量
     * @param percent   音量等级，0到10
     * @return  true-设置成功；false-设置失败
     */
    boolean setVolume(int percent);

    /**
     * 设置当前要播放的位置
     * @param msec  音频的位置，单位为毫秒
     * @return  true-设置成功；false-设置失败
     */
    boolean setProgress(int msec);

    /**
     * 获取播放总时长
     *
     * @return 时长，单位为毫秒
     */
    int getDuration();

    /**
     * 获取当前播放进度
     *
     * @return 进度，单位为毫秒
     */
    int getProgress();
}
