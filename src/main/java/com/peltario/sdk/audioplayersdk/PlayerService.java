/*
 * Runs playback on one MediaPlayer inside a service that is both started and bound, and exposes it
 * through PlayerBinder, which the AudioPlayer facade casts and calls directly. A play call
 * rebuilds the player, attaches its listeners, prepares and starts it, then starts a Worker thread
 * that polls the position once a second. Worker and listener events are posted as messages to
 * handler, which calls the app's AudioPlayerEventCallback. mCurrentState is shared by the binder
 * methods, the listeners, the Worker and the handler. stop, pause and resume need a prior play;
 * before one, the missing player throws and they return false.
 */
package com.peltario.sdk.audioplayersdk;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

/**
 * 播放服务
 * 
 */
public class PlayerService extends Service {
    private static final String TAG = "PlayerService";
    /**
     * 不同的状态
     */
    private enum Status {
        /**
         * NONE after a rebuild or destroy, PLAYING after playAudio or resume, PAUSE and STOP from
         * the binder, PLAYDONE from the completion listener; isActive counts only PLAYING and
         * PAUSE.
         */
        NONE, STOP, PLAYING, PAUSE, PLAYDONE
    };

    

    private static final int ACTION_CALLBACK = 1;
    private static final int ERROR_CALLBACK = 2;
    
    /**
     * Codes carried in Message.what and dispatched by handler; arg1 holds the position in
     * milliseconds or the buffering percent.
     */
    private static final int BUFFERING_UPDATE = 3;
    private static final int PROGRESS_COMPLETION = 4;
    private static final int PROGRESS_UPDATE = 0;
    private MediaPlayer mMediaPlayer;
    private Status mCurrentState = Status.NONE;
    private Worker mWorker;
    private AudioPlayerEventCallback mEventCallback;

    
    
    /**
     * Cached once per play from the prepared player, so the Worker can drop positions outside the
     * track without querying the duration every second.
     */
    private int mDuration;
    private final IBinder mBinder = new PlayerBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "----onBind");
        return mBinder;
    }

    /**
     * Ends progress polling when clients unbind; because mWorker becomes null, the next successful
     * play starts a fresh Worker.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (mWorker != null) {
            mWorker.interrupt();
            mWorker = null;
        }
        return super.onUnbind(intent);
    }
    @Override
    public void onCreate() {
        Log.d(TAG, "------ service onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "------ onStartCommand");
        // The system may recreate the service after killing it, but the player is only rebuilt by
        // the next play.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and interrupts the Worker so neither outlives the service.
        Log.d(TAG, "---- service onDestroy");
        if(mMediaPlayer!=null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = Status.NONE;
        if(mWorker != null){
            mWorker.interrupt();
            mWorker = null;
        }
    }

    /**
     * Sends a progress update only while PLAYING and only for 0 <= position < mDuration; with
     * mDuration 180000, a position of 180000 is not sent. An interrupt ends the loop, since sleep
     * throws even if the flag was set earlier; other exceptions are logged and polling continues.
     */
    private class Worker extends Thread {
        @Override
        public void run() {
            do {
                try {
                    if (mCurrentState == Status.PLAYING && mMediaPlayer != null
                            && handler != null) {
                        int curr = mMediaPlayer.getCurrentPosition();
                        if (curr < mDuration && mDuration > 0 && curr >= 0) {
                            sendMessage(PROGRESS_UPDATE, curr, null);
                        }
                    }
                    sleep(1000);
                } catch (InterruptedException ie) {
                    Log.d(TAG, "Player unbounded");
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Exception happened in update progress");
                }

            } while (true);
        }
    }

    /**
     * Created with the service, so its messages are handled on the thread that built it rather
     * than the Worker. Progress and buffering are checked against PLAYING again on delivery, so
     * messages queued before a pause or stop are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case ERROR_CALLBACK:
                if (mEventCallback != null) {
                    mEventCallback.onError((Exception) msg.obj);
                }
                break;
            case BUFFERING_UPDATE:
                if(mEventCallback != null && mCurrentState == Status.PLAYING){
                    mEventCallback.onBufferingUpdated(msg.arg1);
                }
                break;
            case PROGRESS_UPDATE:
                if (mEventCallback != null && mCurrentState == Status.PLAYING) {
                    mEventCallback.onProgressChanged(msg.arg1);
                }
                break;
            case PROGRESS_COMPLETION:
                if (mEventCallback != null) {
                    mEventCallback.onProgressCompletion();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * obj is set only when given, so progress and buffering messages carry just arg1.
     */
    private void sendMessage(int what, int arg1, Object obj) {
        Message m = handler.obtainMessage();
        m.what = what;
        m.arg1 = arg1;
        if (obj != null) {
            m.obj = obj;
        }
        handler.sendMessage(m);
    }

    /**
     * 根据URL播放音乐
     * @param progress 播放偏移 单位秒
     */
    private boolean playAudio(Uri uri, int progress) {
        // prepare is synchronous, so this blocks the binder caller until the source is ready. Any
        // throwable returns false and leaves the state NONE.
        try {
            mMediaPlayer.setDataSource(getApplicationContext(), uri);
            mMediaPlayer.prepare();
            mDuration = mMediaPlayer.getDuration();
            mMediaPlayer.start();
            // progress is in seconds: with a 125000 ms track the limit is 125, so 30 seeks to
            // 30000 ms while 200 is ignored and playback starts at 0.
            if (progress >= 0 && progress <= (mDuration / 1000)) {
                mMediaPlayer.seekTo(progress * 1000);
            }
            mCurrentState = Status.PLAYING;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (Throwable t) {
            return false;
        }
        return true;
    }
    /**
     * Each call replaces the player. The previous one is released first, so a new play abandons
     * the current track and its listeners, and the state starts again at NONE.
     */
    private boolean initMediaPlayers(){
        if(mMediaPlayer!=null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = Status.NONE;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();
        try {
            // An exception from either setter makes play fail before any data source is set.
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A local binder, so it is usable only by callers in this process. mUri and mProgress keep the
     * last play request.
     */
    public class PlayerBinder extends Binder implements PlayerIF {
        private Uri mUri;
        private int mProgress;
        public PlayerService getService() {
            return PlayerService.this;
        }

        public void setEventCallBack(AudioPlayerEventCallback callback) {
            mEventCallback = callback;
        }


        @Override
        public boolean isActive() {
            return (mCurrentState == Status.PLAYING)
                    || (mCurrentState == Status.PAUSE);
        }

        /**
         * True only while PLAYING, so unlike isActive it tells playback from a pause.
         */
        public boolean isPlaying() {
            return mCurrentState == Status.PLAYING;
        }


        @Override
        public boolean play(Uri uri, int progress) {
            if (!initMediaPlayers()){
                return false;
            }

            mUri = uri;
            mProgress = progress;
            // Listeners are attached to each new player, since initMediaPlayers discarded the old
            // one with its listeners.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "-----------MediaPlayer onCompletion!");
                    // The state changes before posting, so the Worker stops sending progress for
                    // the finished track.
                    mCurrentState = Status.PLAYDONE;
                    sendMessage(PROGRESS_COMPLETION, 0, null);
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "-----------MediaPlayer onError!");
                    // Returning false makes MediaPlayer call the completion listener next, so an
                    // error ends as PLAYDONE with onProgressCompletion.
                    return false;
                }
            });
            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    sendMessage(BUFFERING_UPDATE,percent,null);
                }
            });

            boolean result = playAudio(mUri, mProgress);
            // One Worker serves every later play; it is replaced only after onUnbind or onDestroy
            // clears it.
            if(mWorker == null && result){
                mWorker = new Worker();
                mWorker.start();
            }
            return result;
        }

        @Override
        public boolean stop() {
            try{
                mMediaPlayer.stop();
                // Reached only if stop succeeded, so a failed stop keeps the previous state.
                mCurrentState = Status.STOP;
            } catch (IllegalStateException e) {
                return false;
            } catch (Exception ex) {
                return false;
            } catch (Throwable t) {
            }
            return true;
        }
        @Override
        public boolean pause() {
            try{
                // A finished track stays PLAYDONE, so a later resume does not replay it.
                if (mCurrentState != Status.PLAYDONE) {
                    mMediaPlayer.pause();
                    mCurrentState = Status.PAUSE;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            } catch (Throwable t) {
            }
            return true;
        }
        @Override
        public boolean resume() {
            try{
                // Resumes only from PAUSE; in any other state nothing happens and true is still
                // returned.
                if (mCurrentState == Status.PAUSE) {
                    mMediaPlayer.start();
                    mCurrentState = Status.PLAYING;
                }
            } catch (IllegalStateException e) {
                return false;
            } catch (Exception ex) {
                return false;
            } catch (Throwable t) {
            }
            return true;
        }

        @Override
        public boolean setProgress(int progress) {
            try{
                if (mMediaPlayer != null) {
                    // Unlike play, the position is in milliseconds. Out-of-range values are
                    // ignored but still return true: with a 60000 ms track, 70000 does not seek.
                    if(progress >=0 && progress <= getDuration()){
                        mMediaPlayer.seekTo(progress);
                    }
                }
            } catch (IllegalStateException e) {
                return false;
            } catch (Exception ex) {
                return false;
            } catch (Throwable t) {
            }
            return true;
        }

        @Override
        public int getDuration() {
            if (mMediaPlayer != null) {
                try {
                    return mMediaPlayer.getDuration();
                } catch (IllegalStateException e) {
                } catch (Exception ex) {
                }
            }
            return 0;
        }

        @Override
        public int getProgress() {
            if (mMediaPlayer != null) {
                try {
                    return mMediaPlayer.getCurrentPosition();
                } catch (IllegalStateException e) {
                } catch (Exception ex) {
                }
            }
            return 0;
        }

        @Override
        public boolean setVolume(int percentage) {
            // Levels 0 to 10 map linearly onto both channels, so 7 becomes 0.7f; values outside
            // that range, or no player, return false.
            if(mMediaPlayer != null && percentage >= 0 && percentage <=10){
                mMediaPlayer.setVolume(percentage/10.f, percentage/10.f);
                return true;
            }
            return false;
        }

    }
}
