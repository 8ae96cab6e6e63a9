package com.peltario.sdk.audioplayersdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Process-wide player facade. It reaches PlayerService through a bound binder, so every command
 * returns false, or 0 for queries, until onServiceConnected has run after init, and again after
 * release.
 */
public class AudioPlayer implements PlayerIF{
    private static final String TAG = "AudioPlayer";
    private WeakReference<Context> mContextRef;
    private PlayerService.PlayerBinder mBinder;
    private AudioPlayerEventCallback mEventCallBack;
    private PhoneStateListener mPhoneStateListener;
    private static AudioPlayer sInstance;

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "----- onServiceConnected");
            // The callback is handed over only here. A callback passed to a later init does not
            // reach an already connected binder.
            mBinder = (PlayerService.PlayerBinder) iBinder;
            mBinder.setEventCallBack(mEventCallBack);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };


    private AudioPlayer(){
    }

    /**
     * Lazy and unsynchronized, so two threads calling this at the same time could each create an
     * instance. Call it from one thread.
     */
    public static AudioPlayer getInstance() {
        if (null == sInstance) {
            sInstance = new AudioPlayer();
        }
        return sInstance;
    }

    /**
     * 解绑定
     *
     */
    public void unbind() {
        // Throws NullPointerException if init has not run, because mContextRef is only assigned
        // there.
        Context context = mContextRef.get();
        if (context != null) {
            try {
                context.unbindService(conn);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Stops listening for calls, stops the started service and drops the binding and its binder.
     * The service needs both gone before it is destroyed. The null check covers only the context,
     * so mContextRef must already be set by init.
     */
    public void release() {
        Context context = mContextRef.get();
        if (context != null) {
            Intent intent = new Intent(context, PlayerService.class);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                context.stopService(intent);
                context.unbindService(conn);
            } catch (Exception e) {
            }
            mBinder = null;
        }
    }

    /**
     * 初始化，这个方法必须调用
     * @param context 用于绑定服务，服务发现的Intent就依赖于context
     * @param callback 回调函数接口
     */
    public void init(Context context,AudioPlayerEventCallback callback) {
        // Held weakly, so if the caller's context is collected, unbind and release silently do
        // nothing.
        mContextRef = new WeakReference<>(context);
        mEventCallBack = callback;

        // 监听来电状态
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each init registers another listener and release unregisters only the last one, so
        // calling init repeatedly stacks call-state handlers.
        mPhoneStateListener = new MobliePhoneStateListener();
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // 启动播放器 Service
        Intent intent = new Intent(context, PlayerService.class);
        // Starting the service as well as binding it keeps the service alive after unbind. Only
        // release ends it.
        context.startService(intent);
        // 连接 Service 获得 mBinder
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean isActive() {
        if (null != mBinder ) {
            return mBinder.isActive();
        }
        return false;
    }

    @Override
    public synchronized boolean play(Uri uri, int progress) {
        Log.i(TAG, "play: " + uri +"progress = "+progress);
        if (null != mBinder ) {
            return mBinder.play(uri, progress);
        }
        return false;
    }

    @Override
    public synchronized boolean stop() {
        if (null != mBinder ) {
            return mBinder.stop();
        }
        return false;
    }

    @Override
    public synchronized boolean pause() {
        if (null != mBinder ) {
            return mBinder.pause();
        }
        return false;
    }

    @Override
    public synchronized boolean resume() {
        if (null != mBinder ) {
            return mBinder.resume();
        }
        return false;
    }

    @Override
    public synchronized boolean setVolume(int percentage) {
        if (null != mBinder ) {
            return mBinder.setVolume(percentage);
        }
        return false;
    }

    @Override
    public synchronized boolean setProgress(int progress) {
        if (null != mBinder ) {
            return mBinder.setProgress(progress);
        }
        return false;
    }

    @Override
    public synchronized int getDuration() {
        return (null != mBinder )?mBinder.getDuration():0;
    }

    @Override
    public synchronized int getProgress() {
        return (null != mBinder )?mBinder.getProgress():0;
    }

    /**
     * 监听电话状态
     *
     */
    private class MobliePhoneStateListener extends PhoneStateListener{
        // Set only when a call paused playback, so a track that the user paused stays paused.
        private boolean mPausedByCall;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Call ended or idle. Binder resume only restarts playback from the PAUSE state,
                // so this never starts a stopped or finished track.
                case TelephonyManager.CALL_STATE_IDLE: // 空闲
                    if (mPausedByCall) {
                        mPausedByCall = false;
                        resume();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING: // 响铃
                case TelephonyManager.CALL_STATE_OFFHOOK: // 通话
                    if (null != mBinder && mBinder.isPlaying()) {
                        mPausedByCall = pause();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
