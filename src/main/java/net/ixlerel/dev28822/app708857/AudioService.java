/*
 * Plays a playlist's tracks through one MediaPlayer at a time; playCurrent makes a new player for
 * each track after releasing the old one. Commands come as start intents through onStartCommand or
 * as direct calls from bound clients. Every state change, track change, position tick and error
 * goes out as a local broadcast with the default category. A play request for a list the service
 * does not hold fires that list's load PendingIntent and waits; the static hooks onPlaylistLoaded
 * and onPlaylistExpanded reach the running instance through runningService on the main thread.
 * Audio focus is requested when a track prepares or resumes and given up on stop.
 */
package net.ixlerel.dev28822.app708857;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, keeps its repeat and shuffle modes, holds
 * audio focus while playing, shows a playing notification and reports every change to the
 * players as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * The state goes out by name() in EXTRA_STATE, so renaming a constant changes what receivers
     * see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocus { Focused, NoFocus }

    /**
     * The actions, broadcasts and extras all share this prefix, and the players must use the very
     * same strings.
     */
    private static final String PREFIX = "net.ixlerel.dev28822.app708857.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * On Android O and later this channel is created in onCreate, before any notification uses it.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The running service, for the playlist managers' hooks; null when none runs. */
    private static AudioService runningService;

    /**
     * Index of the track to play when a list arrives from its manager (see {@link #play}); the
     * players reset it when they hand over their own list.
     */
    public int startIndex;

    /**
     * The state changes only through setPlaybackState, which also announces it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Holds the current track's MediaPlayer; it is null before the first play and after
     * releasePlayer, which is why callers check it.
     */
    PlaybackControls adHelper;
    AudioFocusHelper audioFocusListener;
    /**
     * This flag keeps requestAudioFocus and onAudioFocusGained from requesting or giving up focus
     * twice.
     */
    AudioFocus audioFocusState = AudioFocus.NoFocus;

    private Playlist playlist;
    private AudioItem currentItem;
    /** Waiting for the list with this id from its manager, to play it at startIndex. */
    private String pendingPlaylistId;
    /**
     * True only while waiting for a list that was asked for in play.
     */
    private boolean autoPlay;
    /**
     * Set by bind and by play, and sent along with each state broadcast.
     */
    private int playerType;
    /**
     * Built once and reused, so the same request object that was granted is the one passed when
     * focus is given up on O and later.
     */
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so progress ticks and the playlist hooks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Wraps the MediaPlayer: starts it once prepared, and tells which controls its state allows.
     */
    static class PlaybackControls implements MediaPlayer.OnPreparedListener {
        /**
         * SEEK_TO is the only action, and supports answers from prepared alone.
         */
        enum Action { SEEK_TO }

        final MediaPlayer player = new MediaPlayer();
        private final MediaPlayer.OnPreparedListener listener;
        boolean prepared;

        PlaybackControls(MediaPlayer.OnPreparedListener listener) {
            this.listener = listener;
            // This wrapper takes the prepared callback so it can mark the player prepared and
            // start it before passing the callback on.
            player.setOnPreparedListener(this);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // prepared is set first so that the service's onPrepared already sees isPrepared as
            // true.
            prepared = true;
            mp.start();
            listener.onPrepared(mp);
        }

        boolean supports(Action action) {
            return prepared;
        }

        void seekTo(int msec) {
            if (supports(Action.SEEK_TO)) {
                player.seekTo(msec);
            }
        }
    }

    /** Requests and gives up audio focus; pauses the player when another app takes it. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * The initializer calls the outer service's getSystemService, so the helper must be
         * created after the service has its context; onCreate does this.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Before Android O, the legacy call on the music stream with this listener is used.
         */
        boolean requestFocus(int focusGain) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a full or transient loss is handled; ducking and regaining focus are ignored,
            // so playback does not restart by itself after a transient loss.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                audioFocusState = AudioFocus.NoFocus;
                pauseIfPlaying();
            }
        }
    }

    /** A manager has read a fresh list from its file: a service waiting for it plays it. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Managers may call from any thread, so the check runs on the main thread, and
        // runningService is read only when the posted code runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // The list must be the awaited one; a list with another id, or any list when
                // nothing waits, is ignored.
                if (service != null && service.autoPlay && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    // The wait is cleared before playing, so a second arrival of the same list
                    // does not restart the track.
                    service.autoPlay = false;
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.playTrack(service.startIndex);
                }
            }
        });
    }

    /**
     * A manager replaces this list with its expanded one: a service waiting for the list drops
     * its wait, since the player that expands it hands the new list over.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // Unlike onPlaylistLoaded, this drops the wait whether or not autoPlay is set.
                if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.autoPlay = false;
                    service.pendingPlaylistId = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this instance for the static playlist hooks.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusListener = new AudioFocusHelper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTask);
        releasePlayer();
        // The field is cleared only if it still points here, so a newer instance stays registered.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding without the extra sets the player type to 0.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            }
        }
        // With START_NOT_STICKY the system does not restart the service after killing it; the null
        // check still guards the intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_SKIP;
    }

    public String getPreviousAction() {
        return ACTION_REWIND;
    }

    /**
     * Plays the track at the intent's TRACK_INDEX (or the current one, resuming it when paused).
     * When the intent names a list the service does not hold, its manager is asked to load it
     * and the track plays once the list arrives.
     */
    void play(Intent intent) {
        // Without the extra, the last known player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The load path is taken when both an id and a load intent are given and the held list is
        // missing or has another id. Example: the service holds list "a", the intent names "b"
        // with index -1, so startIndex becomes 0 and the load intent fires. The track plays later,
        // in onPlaylistLoaded.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            startIndex = Math.max(index, 0);
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // If the PendingIntent was cancelled, nothing will arrive, so autoPlay is cleared;
                // pendingPlaylistId stays set.
                autoPlay = false;
            }
            return;
        }
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // Example: a current index of 3 gives 3; with no current track (-1), startIndex is
            // used.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : startIndex;
        }
        // For the same track, a paused player resumes from its position, and a player that is
        // really playing is left alone so a repeated tap does not restart it. A player in
        // Preparing or Stopped falls through and the track starts again.
        if (index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            if (playbackState == PlaybackState.Paused) {
                resume();
                return;
            }
            if (playbackState == PlaybackState.Playing && adHelper != null && adHelper.player.isPlaying()) {
                return;
            }
        }
        playTrack(index);
    }

    void playTrack(int index) {
        // An out-of-range index reports an error and leaves the current track and state as they
        // were.
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /** Prepares the playlist's current track; the player starts once it is prepared. */
    private void playCurrent() {
        // The old player is released first, so only one MediaPlayer exists and its callbacks stop.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        adHelper = new PlaybackControls(this);
        MediaPlayer player = adHelper.player;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onCompleted();
                // onCompleted may already have started the next track and replaced adHelper. So
                // stop runs only when mp is still the current player, meaning no track followed,
                // for example the last track with repeat off.
                if (adHelper != null && adHelper.player == mp) {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                sendError(getString(R.string.unable_to_play_track, currentItem.uri));
                stop();
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener afterwards.
                return true;
            }
        });
        // Attributes must be set before the data source and prepare.
        player.setAudioAttributes(getAudioAttributes());
        try {
            if (currentItem.isAsset()) {
                // Asset names are relative to the playlist's folder when it has one; for example,
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closing right after setDataSource is allowed, because MediaPlayer does not need
                // the caller's descriptor once that call returns.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            sendError(getString(R.string.unable_to_play_track, currentItem.uri));
            stop();
            return;
        }
        // Preparing and the track-changed broadcasts go out before prepareAsync, so onPrepared
        // always comes after them.
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(currentItem.uri);
        requestAudioFocus();
        player.prepareAsync();
    }

    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(url, url);
            // The URL fills one-element arrays, so the built list has a single track, which
            // playTrack(0) starts at once.
            setPlaylist(expander.expand(new String[]{url}, new String[]{url}, new String[]{""}, new String[]{"url"}).build());
            playTrack(0);
        }
    }

    private void resume() {
        // A player paused while still preparing goes back to Preparing here, so that onPrepared
        // plays it instead of pausing it.
        if (!adHelper.prepared) {
            setPlaybackState(PlaybackState.Preparing);
            return;
        }
        adHelper.player.start();
        requestAudioFocus();
        setPlaybackState(PlaybackState.Playing);
        onResumed();
        updateProgress();
    }

    /** Pauses playback; with nothing playing, re-announces the stopped state unless told not to. */
    void pause(boolean ignoreIfStopped) {
        // A player can be paused while preparing: it is not yet pausable, so only the state
        // becomes Paused, and onPrepared pauses it once ready.
        if ((playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) && adHelper != null) {
            if (adHelper.prepared) {
                adHelper.player.pause();
            }
            setPlaybackState(PlaybackState.Paused);
            onPaused();
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void stop() {
        // The order is: release the player, give up focus, announce Stopped, leave the foreground
        // and remove the notification, then run the onStopped hook.
        releasePlayer();
        onAudioFocusGained();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        onStopped();
    }

    void skip() {
        // When Playlist.next reports no following track, nothing changes and the current player
        // stays as it is.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        }
    }

    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            // previous is called without checking its result, and the resulting current track is
            // prepared again.
            playlist.previous();
            playCurrent();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTask);
        if (adHelper != null) {
            adHelper.player.release();
            adHelper = null;
        }
    }

    /**
     * The end of a track: plays the next one as the repeat and shuffle modes say. A track that no
     * other follows stops the service (see {@link #playCurrent}).
     */
    protected void onCompleted() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        }
    }

    protected void onStopped() {
    }

    protected void onPaused() {
        stopForeground(false);
        // While paused, the notification shows the plain now-playing text.
        updateNotification(getNowPlayingText());
    }

    protected void onResumed() {
        // While playing, the now-playing text is followed by the playing label in parentheses.
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    protected void onProgressChanged(String id, long progress) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        // The position is sent in milliseconds as an int.
        intent.putExtra(EXTRA_SEEK_POSITION, (int) progress);
        broadcastManager.sendBroadcast(intent);
    }

    protected void onSourceChanged(String url) {
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // PlaybackControls has already started the player, so a pause that came during preparation
        // is applied at once and the state stays Paused.
        if (playbackState == PlaybackState.Paused) {
            player.pause();
            return;
        }
        setPlaybackState(PlaybackState.Playing);
        onResumed();
        updateProgress();
    }

    /** While playing, reports the position every second. */
    void updateProgress() {
        // Removing the pending tick first keeps a single one queued even when resume or onPrepared
        // also call this; ticks stop once the state leaves Playing.
        handler.removeCallbacks(progressTask);
        if (isPlaying() && currentItem != null) {
            onProgressChanged(currentItem.uri, getCurrentPosition());
            handler.postDelayed(progressTask, 1000);
        }
    }

    void updateNotification(String text) {
        PendingIntent contentIntent = null;
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // Without a launch intent, the notification has no tap action.
            contentIntent = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(isPlaying());
        // Each call uses the same id from getPlayerKind, so it replaces the one notification
        // rather than adding another.
        startForeground(getPlayerKind(), builder.build());
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The state is mirrored on the playlist, so code reading the list sees it too.
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers' filters must include CATEGORY_DEFAULT, since an intent matches a filter only
        // if the filter lists each of the intent's categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The player type of the last client (0 for the playlist players). */
    int getPlayerType() {
        return playerType;
    }

    /** The kind of service; also the id of its notification. */
    int getPlayerKind() {
        return 1;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Focus is requested only when not already held: the builder request on O and later, the
        // legacy gain call before. The state becomes Focused only when the request is granted, and
        // a refusal does not stop playback.
        if (audioFocusState != AudioFocus.Focused && audioFocusListener != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusListener.requestFocus(getAudioFocusRequest())
                : audioFocusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            audioFocusState = AudioFocus.Focused;
        }
    }

    /** Gives up audio focus (when playback stops). */
    void onAudioFocusGained() {
        // Focus is given up only when held, and the state flips to NoFocus only when the system
        // accepts.
        if (audioFocusState == AudioFocus.Focused && audioFocusListener != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusListener.abandonFocus(getAudioFocusRequest())
                : audioFocusListener.abandonFocus())) {
            audioFocusState = AudioFocus.NoFocus;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swapping the list does not touch currentItem or the player; the change takes effect at
        // the next playCurrent.
        this.playlist = playlist;
    }

    /** Whether a list that arrives from its manager starts playing (see {@link #play}). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // True only while a STREAM track is in the Playing state.
        return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean isPrepared() {
        return adHelper != null && adHelper.prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public int getCurrentPosition() {
        // Returns -1 before the player is prepared and after it is released.
        return isPrepared() ? adHelper.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? adHelper.player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (adHelper != null && adHelper.supports(PlaybackControls.Action.SEEK_TO)) {
            // supports is true only once the player is prepared, and the new position is broadcast
            // right away instead of waiting for the next tick.
            adHelper.seekTo(msec);
            onProgressChanged(currentItem.uri, msec);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The modes live on the playlist, so with no list loaded they read as OFF and SEQUENTIAL,
        // and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
