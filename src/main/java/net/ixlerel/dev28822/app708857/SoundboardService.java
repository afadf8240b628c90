/*
 * Runs soundboard playback on top of AudioService: onStartCommand maps action strings to the base
 * class's playback methods, and the getXAction methods return those same strings. A receiver
 * registered in onCreate and unregistered in onDestroy turns the audio-becoming-noisy broadcast
 * into a PAUSE through the same dispatch. Playing while already playing seeks back to zero first.
 * Audio focus goes through a cached AudioFocusRequest on API 26 and later, and through the music
 * stream type before that.
 */
package net.ixlerel.dev28822.app708857;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
	@Override
	public final void onReceive(final Context context, final Intent intent) {
	    String action = intent.getAction();
	    if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
		// The intent is passed straight to this instance's onStartCommand rather than sent, so it
		// takes the PAUSE branch here.
		Intent pauseIntent = new Intent("net.ixlerel.dev28822.app708857.soundboard.action.PAUSE", null, context, AudioService.class);
		pauseIntent.putExtra("net.ixlerel.dev28822.app708857.extra.IGNORE_PAUSE_IF_STOPPED", true);
		onStartCommand(pauseIntent, 0, 0);
	    }
	}
    };
    
    @Override
    public IBinder onBind(final Intent intent) {
	// Each bind returns a new binder wrapping this service instance.
	return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
	super.onCreate();

	try {
	    // Registered on the application context, which onDestroy also uses to unregister; a
	    // failure is swallowed so service creation goes on.
	    getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	} catch(Exception x) {
	}
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	
	try {
	    // unregisterReceiver throws if the receiver was never registered, so swallowing it keeps a
	    // failed registration from breaking destruction.
	    getApplicationContext().unregisterReceiver(noisyReceiver);
	} catch(Exception x) {
	}
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
	// A null intent dispatches nothing, and an unknown action falls through every branch, leaving
	// playback as it is.
	if (intent != null) {
	    String action = intent.getAction();
	    
	    if("net.ixlerel.dev28822.app708857.soundboard.action.PLAY".equals(action)) {
		play(intent);
	    } else if("net.ixlerel.dev28822.app708857.soundboard.action.PAUSE".equals(action)) {
		pause(true);
	    } else if("net.ixlerel.dev28822.app708857.soundboard.action.SKIP".equals(action)) {
		skip();
	    } else if("net.ixlerel.dev28822.app708857.soundboard.action.STOP".equals(action)) {
		stop();
	    } else if("net.ixlerel.dev28822.app708857.soundboard.action.REWIND".equals(action)) {
		rewind();
	    } else if("net.ixlerel.dev28822.app708857.soundboard.action.URL".equals(action)) {
		playUrl(intent);
	    } else if("net.ixlerel.dev28822.app708857.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
		pauseIfPlaying();
	    } else if("net.ixlerel.dev28822.app708857.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
		playIfPaused(intent);
	    }
	}
	
	// The system does not recreate the service after killing it unless start intents are still
	// pending.
	return START_NOT_STICKY;
    }

    @Override
    final void play(final Intent intent) {
	// Restart the sound from the beginning if it is already playing
	if(playbackState == PlaybackState.Playing) {
	    // The restart only happens when a helper exists and supports SEEK_TO; otherwise super.play
	    // runs without rewinding.
	    if (adHelper != null && adHelper.supports(PlaybackControls.Action.SEEK_TO)) {
		adHelper.seekTo(0);
	    }
	}

	super.play(intent);
    }

    /**
     * These strings must match the ones onStartCommand compares against, or actions built from
     * them will be ignored.
     */
    @Override
    public final String getPlayAction() {
	return "net.ixlerel.dev28822.app708857.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
	return "net.ixlerel.dev28822.app708857.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
	return "net.ixlerel.dev28822.app708857.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
	return "net.ixlerel.dev28822.app708857.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
	return "net.ixlerel.dev28822.app708857.soundboard.action.REWIND";
    }
    
    /**
     * These base-class hooks do nothing here, so playback events need no extra handling in this
     * subclass.
     */
    @Override
    protected final void onStopped() { }
    
    @Override
    protected final void onPaused() { }
    
    @Override
    protected final void onResumed() { }

    @Override
    public void onPrepared(final MediaPlayer player) {
	// The notification shows the now-playing text followed by the playing label in parentheses,
	// then progress is refreshed.
	setPlaybackState(PlaybackState.Playing);
	updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
	updateProgress();
    }

    @Override
    protected final void onCompleted() { }
    
    @Override
    protected final void onProgressChanged(String id, long progress) { }

    @Override
    final int getPlayerType() {
	return 1;
    }

    @Override
    final int getPlayerKind() {
	return 2;
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached so that requesting and abandoning focus use the same request
        // object, which the API 26 abandon call needs.
        if(audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.STREAM_MUSIC)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // Focus is requested only when not already held and a listener exists, and the state
        // becomes Focused only if the request succeeds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if((audioFocusState != AudioFocus.Focused) && audioFocusListener != null && audioFocusListener.requestFocus(getAudioFocusRequest())) {
                audioFocusState = AudioFocus.Focused;
            }
        } else {
            if((audioFocusState != AudioFocus.Focused) && audioFocusListener != null && audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocusState = AudioFocus.Focused;
            }
        }
    }

    @Override
    final void onAudioFocusGained() {
        // When focus is held, it is abandoned through the matching API path, and the state becomes
        // NoFocus only if abandoning succeeds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if((audioFocusState == AudioFocus.Focused) && audioFocusListener != null) {
                if (audioFocusListener.abandonFocus(getAudioFocusRequest())) {
                    audioFocusState = AudioFocus.NoFocus;
                }
            }
        } else {
            if((audioFocusState == AudioFocus.Focused) && audioFocusListener != null) {
                if (audioFocusListener.abandonFocus()) {
                    audioFocusState = AudioFocus.NoFocus;
                }
            }
        }
    }

    @Override
    protected final void onSourceChanged(String url) {

    }
}
