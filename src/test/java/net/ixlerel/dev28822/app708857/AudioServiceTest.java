/*
 * Builds AudioService or SoundboardService directly, gives it a playlist of asset tracks, sends
 * start intents through onStartCommand and advances the paused main looper in virtual time, so
 * ShadowMediaPlayer plays, sends position broadcasts and reaches track ends without real waiting.
 * A receiver registered in setUp records every broadcast; last() returns an extra of the latest
 * one with a given action as a string, which most assertions compare. With every track 10 s long,
 * idling 10500 ms passes one track end with 500 ms to spare.
 */
package net.ixlerel.dev28822.app708857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService and SoundboardService playing the placeholder tracks, as a device plays any file. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the actions, broadcasts and extras the services use.
     */
    private static final String PKG = "net.ixlerel.dev28822.app708857.";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts 10 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Takes the first tracks entries of three asset tracks, e.g. playlist(2) holds track_1.wav and
     * track_2.wav; the third array passed is all nulls.
     */
    private static Playlist playlist(int tracks) {
        String[] files = {"track_1.wav", "track_2.wav", "track_3.wav"};
        String[] titles = {"Track 1", "Track 2", "Track 3"};
        String[] types = {"asset", "asset", "asset"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + "Test", "Test");
        return expander.expand(java.util.Arrays.copyOf(files, tracks), java.util.Arrays.copyOf(titles, tracks),
                new String[tracks], java.util.Arrays.copyOf(types, tracks)).build();
    }

    private static void idle(long millis) {
        // Advances the virtual clock and runs what falls due; idle(0) runs only tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The track index is added only when given, so a play without one resumes instead of choosing
     * a track; idle(0) delivers the resulting broadcasts before the caller asserts.
     */
    private void send(AudioService service, String action, Integer track) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (track != null) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", track.intValue());
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /** The extra of the last broadcast with this action. */
    private String last(String broadcast, String extra) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((PKG + "broadcast." + broadcast).equals(broadcasts.get(i).getAction())) {
                Object value = broadcasts.get(i).getExtras().get(PKG + "extra." + extra);
                return String.valueOf(value);
            }
        }
        return null;
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist(2));

        // Index 1 is the second track, track_2.wav.
        send(service, service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("track_2.wav", service.getCurrentItem().uri);
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertEquals("Track 2", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        idle(2000);
        assertEquals("2000", last("POSITION_CHANGED", "SEEK_POSITION"));

        send(service, service.getPauseAction(), null);
        assertEquals("Paused", last("STATE_CHANGED", "STATE"));
        // Three paused seconds leave the position at 2000, and resuming continues from there.
        idle(3000);
        assertEquals(2000, service.getCurrentPosition());
        send(service, service.getPlayAction(), null);
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertEquals(2000, service.getCurrentPosition());

        service.seekTo(7000);
        idle(0);
        assertEquals(7000, service.getCurrentPosition());
        assertEquals("7000", last("POSITION_CHANGED", "SEEK_POSITION"));

        // Next from the last of the two tracks gives Track 1, starting at position 0.
        send(service, service.getNextAction(), null);
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(0, service.getCurrentPosition());
        send(service, service.getPreviousAction(), null);
        assertEquals("track_2.wav", service.getCurrentItem().uri);

        send(service, service.getStopAction(), null);
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());

        // A pause while the track is still preparing holds once it is prepared.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 500));
        // With a 500 ms prepare delay the play is still Preparing; the pause sent now takes effect
        // once preparation ends, leaving the track paused at 0.
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        send(service, service.getPauseAction(), null);
        idle(1000);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(0, service.getCurrentPosition());
        send(service, service.getPlayAction(), null);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void repeatAndShuffleChooseTheTrackAfterTheEnd() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = playlist(3);
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        // Repeat one track: after the end of track_2.wav the same track plays again.
        idle(10500);
        assertEquals("track_2.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 2);
        // Repeat all: the end of the last track (index 2) wraps to track_1.wav.
        idle(10500);
        assertEquals("track_1.wav", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 2);
        idle(10500);
        // Repeat off: the end of the last track stops playback.
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));

        // Shuffled, the three tracks play once each, in the list's shuffled order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        // Reshuffles from index 0 so the shuffled order applies to the play that follows.
        playlist.shuffle();
        send(service, service.getPlayAction(), 0);
        Set<String> played = new HashSet<>();
        played.add(service.getCurrentItem().uri);
        idle(10500);
        played.add(service.getCurrentItem().uri);
        idle(10500);
        played.add(service.getCurrentItem().uri);
        // Three distinct URIs after two track ends means no track repeated; the third end stops.
        assertEquals(3, played.size());
        idle(10500);
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlayWhilePlayingStartsTheSoundAgainAndAnEndedSoundStops() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist(3));

        // Index 2 is track_3.wav.
        send(service, PKG + "soundboard.action.PLAY", 2);
        assertTrue(service.isPlaying());
        assertEquals("track_3.wav", service.getCurrentItem().uri);
        idle(4000);
        assertEquals(4000, service.getCurrentPosition());

        // A play of the sound already playing restarts it from 0 rather than continuing at 4000.
        send(service, PKG + "soundboard.action.PLAY", 2);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
        idle(1000);
        assertEquals(1000, service.getCurrentPosition());

        // The sound ends: the soundboard goes on to no other sound and stops, out of the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // 1000 + 9500 = 10500 ms, past the 10 s end of the sound.
        idle(9500);
        assertTrue(service.isStopped());
        assertFalse(service.isPlaying());
        assertEquals("track_3.wav", service.getCurrentItem().uri);
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        assertNull(shadowOf(service).getLastForegroundNotification());

        send(service, PKG + "soundboard.action.PLAY", 0);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // An explicit STOP likewise leaves the foreground.
        send(service, PKG + "soundboard.action.STOP", null);
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
