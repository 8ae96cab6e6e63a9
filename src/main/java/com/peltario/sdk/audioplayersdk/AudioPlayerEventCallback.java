package com.peltario.sdk.audioplayersdk;

/**
 * 回调接口 APP具体实现
 * 
 */
public interface AudioPlayerEventCallback {

    /**
     * 播放进度发生改变
     * 
     * @param msec
     *            已经播放了多少毫秒
     */
    void onProgressChanged(int msec);

    /**
     * 播放完成事件调用
     */
    void onProgressCompletion();
    
    /**
     * 网络缓冲进度
     * @param percent 缓冲百分比
     */
    void onBufferingUpdated(int percent);

    /**
     * 播放错误 
     */
    void onError(Exception exception);
}
