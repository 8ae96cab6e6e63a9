/*
 * These tests drive the AudioPlayer singleton against a real PlayerService that Robolectric builds
 * and binds, with the decoder's behaviour scripted through ShadowMediaPlayer. connect clears the
 * singleton, registers a 180-second track that fires a buffering update, captures each MediaPlayer
 * created, routes the bind to the built service, then inits the player and runs the main looper.
 * Each test calls the player and checks its boolean results, the strings the callback collects in
 * events, and the state of the captured MediaPlayer; destroy tears the service down after every
 * test.
 */
package com.peltario.sdk.audioplayersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric is the host: its ShadowMediaPlayer, with the track's media info registered, stands
 * in for the device's decoder, and its service binding for Android's.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * The media info is registered under this Uri only, so any other Uri, such as the missing
     * track later, has none, and the tests expect play to refuse it.
     */
    private static final Uri TRACK = Uri.parse("https://media.example/track.mp3");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every callback appends one string here in arrival order, so tests can check both membership
     * and which event came last.
     */
    private final List<String> events = new ArrayList<>();
    private final AudioPlayerEventCallback callback = new AudioPlayerEventCallback() {
        @Override
        public void onProgressChanged(int msec) {
            events.add("progress " + msec);
        }

        @Override
        public void onProgressCompletion() {
            events.add("completion");
        }

        @Override
        public void onBufferingUpdated(int percent) {
            events.add("buffering " + percent);
        }

        @Override
        public void onError(Exception exception) {
            events.add("error " + exception);
        }
    };
    /**
     * Set in connect; the service is created but its binder is handed to the shadow application
     * rather than bound through a real system.
     */
    private ServiceController<PlayerService> service;
    /**
     * Holds the most recent MediaPlayer constructed, captured by the create listener, so state()
     * reads the player the service made; it stays null until one is created.
     */
    private MediaPlayer mediaPlayer;
    private AudioPlayer player;

    @Before
    public void connect() throws Exception {
        // Clears the private static singleton so getInstance builds a fresh player for each test,
        // with no connection left over from the previous one.
        Field instance = AudioPlayer.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null); // a new process
        // A duration of 180000 ms and no preparation delay, so the track prepares at once and ends
        // three minutes in.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180000, 0);
        // The decoder reports buffering half a second into playback.
        info.scheduleEventAtOffset(30500, (mp, shadow) -> bufferingListener(mp).onBufferingUpdate(mp, 40));
        // The key is built from the same context and Uri that a setDataSource(context, uri) call
        // uses, so the player created for TRACK finds this info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TRACK), info);
        // Runs for every MediaPlayer constructed while the listener is set, keeping only the last.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> mediaPlayer = mp);

        // Robolectric then answers bindService for this component with the binder from onBind, so
        // the player's bind reaches this service instance.
        service = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.get().onBind(new Intent(app, PlayerService.class)));
        player = AudioPlayer.getInstance();
        player.init(app, callback);
        // Runs tasks already due on the main looper, where Robolectric delivers the service
        // connection that init requested.
        idle(Duration.ZERO);
    }

    @After
    public void destroy() {
        // Destroying the service after each test lets its MediaPlayer be released before the next
        // test builds a new one.
        service.destroy();
    }

    /**
     * Reads MediaPlayer's private mOnBufferingUpdateListener so the scheduled event can call
     * whatever listener AudioPlayer registered; a reflection failure becomes an AssertionError and
     * fails the test.
     */
    private static MediaPlayer.OnBufferingUpdateListener bufferingListener(MediaPlayer mp) {
        try {
            Field field = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
            field.setAccessible(true);
            return (MediaPlayer.OnBufferingUpdateListener) field.get(mp);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Moves the main looper's clock forward by duration and runs every task that falls due; with
     * Duration.ZERO it runs only tasks already due.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private ShadowMediaPlayer.State state() {
        return shadowOf(mediaPlayer).getState();
    }

    @Test
    public void initStartsAndBindsTheService() {
        // The start is checked as well as the bind, and exactly one connection is expected to be
        // bound.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void playReportsProgressBufferingAndCompletion() throws Exception {
        // The offset is in seconds: 30 gives a progress of 30 × 1000 = 30000 ms, and the buffering
        // event at 30500 falls half a second later.
        assertTrue(player.play(TRACK, 30));
        idle(Duration.ZERO);
        assertEquals(30000, player.getProgress());
        idle(Duration.ofSeconds(2));
        // Waits at most 50 × 100 ms = 5 s for the 32000 ms report, because progress arrives from
        // another thread rather than the looper.
        for (int i = 0; i < 50 && !events.contains("progress 32000"); i++) {
            Thread.sleep(100); // the progress thread polls once a second
            idle(Duration.ZERO);
        }
        assertTrue(events.toString(), events.contains("buffering 40") && events.contains("progress 32000"));

        // 32 s plus 150 s is past the 180 s duration, so completion must be the last event and the
        // player no longer active.
        idle(Duration.ofSeconds(150));
        assertEquals("completion", events.get(events.size() - 1));
        assertFalse(player.isActive());
        player.pause();
        player.resume(); // a finished track is not replayed
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, state());
    }

    @Test
    public void anOffsetPastTheEndPlaysFromTheStartAndAFailingSourceIsRefused() {
        // An offset of 181 s lies beyond the 180000 ms track, and the player is expected to start
        // from 0 instead.
        assertTrue(player.play(TRACK, 181));
        idle(Duration.ZERO);
        assertEquals(0, player.getProgress());
        // Both a Uri with no media info and a null Uri must return false and leave the player
        // inactive.
        assertFalse(player.play(Uri.parse("https://media.example/missing.mp3"), 0));
        assertFalse(player.isActive());
        assertFalse(player.play(null, 0));
        assertFalse(player.isActive());
    }

    @Test
    public void pauseResumeAndStop() {
        player.play(TRACK, 0);
        // A paused player still counts as active, and its progress stays at 0 while five seconds
        // pass.
        assertTrue(player.pause());
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
        assertTrue(player.isActive());
        idle(Duration.ofSeconds(5));
        assertEquals(0, player.getProgress());
        assertTrue(player.resume());
        assertEquals(ShadowMediaPlayer.State.STARTED, state());
        assertTrue(player.stop());
        assertFalse(player.isActive());
        // After stop, resume still returns true but the MediaPlayer stays STOPPED.
        assertTrue(player.resume());
        assertEquals(ShadowMediaPlayer.State.STOPPED, state());
    }

    @Test
    public void volumeProgressAndDuration() {
        player.play(TRACK, 0);
        // Volume is given in tenths: 7 sets a left volume of 0.7, while 11 and -1 are refused.
        assertTrue(player.setVolume(7));
        assertEquals(0.7f, shadowOf(mediaPlayer).getLeftVolume(), 0.001f);
        assertFalse(player.setVolume(11));
        assertFalse(player.setVolume(-1));
        // Progress is set in milliseconds here, unlike the seconds that play takes, and reads back
        // as 60000.
        assertTrue(player.setProgress(60000));
        idle(Duration.ZERO);
        assertEquals(60000, player.getProgress());
        assertEquals(180000, player.getDuration());
    }

    @Test
    public void beforeTheServiceIsConnectedCommandsFailAndQueriesAreZero() throws Exception {
        Field instance = AudioPlayer.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioPlayer unconnected = AudioPlayer.getInstance();
        assertFalse(unconnected.play(TRACK, 0) || unconnected.pause() || unconnected.resume() || unconnected.stop()
                || unconnected.setVolume(5) || unconnected.setProgress(0) || unconnected.isActive());
        assertEquals(0, unconnected.getDuration() + unconnected.getProgress());
    }

    @Test
    public void aCallPausesAndIdleResumes() {
        player.play(TRACK, 0);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Both ringing and off-hook pause playback, and a return to idle resumes it, unless the
        // user paused first.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(ShadowMediaPlayer.State.STARTED, state());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        player.pause(); // by the user, so the end of the next call leaves it paused
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
    }

    @Test
    public void unbindAndReleaseStopTheServiceWhichReleasesThePlayer() {
        player.play(TRACK, 0);
        player.unbind();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        player.release();
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(player.play(TRACK, 0));
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, state());
        assertFalse(player.isActive());
    }
}
