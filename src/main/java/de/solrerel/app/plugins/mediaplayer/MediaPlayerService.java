/*
 * Runs one android.media.MediaPlayer at a time for the plugin, driven by Messages that arrive on
 * the main looper through messenger and by actions from the notification, the MediaSession and
 * start intents. play builds a fresh player, and setState reports each state, rebuilds the
 * notification and restarts the per-second timeTick while playing. Callbacks go through send to
 * the client Messenger, which the init message must set first, or send drops them. The sleep timer
 * shares the same handler, and releasePlayer stops an on-demand timer whenever the player goes
 * away.
 */
package de.solrerel.app.plugins.mediaplayer;

import android.app.Service;
import android.content.Intent;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays live streams (stream type 0) and on-demand audio (stream type 1) for MediaPlayerPlugin, which
 * sends each call as a Message in its own codes; keeps the notification and MediaSession in step,
 * runs the sleep timer and reports back to the plugin's Messenger. Everything runs on the main thread.
 */
public class MediaPlayerService extends Service {

  /**
   * The plugin's Messenger, from the first message after connecting; every callback goes there.
   */
  Messenger client;
  /**
   * Sent as the User-Agent header of each data source; an empty value means no header is added.
   */
  String httpUserAgent = "";
  /**
   * 0 for a live stream, 1 for on-demand audio; set by play from the message code.
   */
  private int streamType = 0;
  android.media.MediaPlayer player;
  /**
   * The PlaybackState value last reported.
   */
  private int state = PlaybackState.STATE_NONE;
  MediaSession mediaSession;
  private MediaPlayerNotification notification;
  /**
   * Shared by timeTick and sleepTick; removeCallbacks on it is how setState, stopSleepTimer and
   * onDestroy cancel them.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * True while a sleep timer runs to the end of the on-demand audio.
   */
  private boolean sleepOnDemand;
  /**
   * Seconds left on a countdown timer; only used while sleepOnDemand is false.
   */
  private int sleepSeconds;

  /**
   * The codes reuse the plugin's constants: SOURCE_CHANGED plays a live stream, SOURCE_CHANGED + 1
   * plays on-demand audio, and the SLEEP_TIME_CHANGED offsets carry the handshake, the timer and
   * the skip buttons.
   */
  final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      MediaPlayerMessage message = (MediaPlayerMessage) msg.obj;
      switch (msg.what) {
        case MediaPlayerPlugin.SOURCE_CHANGED:
          play(message, 0);
          break;
        case MediaPlayerPlugin.SOURCE_CHANGED + 1:
          play(message, 1);
          break;
        case MediaPlayerPlugin.META_CHANGED:
          pause();
          break;
        case MediaPlayerPlugin.DURATION_CHANGED:
          // position arrives in seconds, so 20 becomes 20000 ms.
          seekTo(message.position * 1000L);
          break;
        case MediaPlayerPlugin.STATE_CHANGED:
          if (player != null) {
            // The speed goes to the current player only; the player that the next play creates
            // does not get it.
            player.setPlaybackParams(new PlaybackParams().setSpeed(message.speed));
          }
          break;
        case MediaPlayerPlugin.OPEN_PLAYER:
          notification.setMetaDataCover(message.cover);
          break;
        case MediaPlayerPlugin.SLEEP_TIME_CHANGED:
          // The handshake: until it arrives, send has no client and drops every report.
          client = msg.replyTo;
          httpUserAgent = message.httpUserAgent;
          break;
        case MediaPlayerPlugin.SLEEP_TIME_CHANGED + 1:
          startSleepTimer(message.seconds, message.onDemand);
          break;
        case MediaPlayerPlugin.SLEEP_TIME_CHANGED + 2:
          stopSleepTimer();
          break;
        case MediaPlayerPlugin.SLEEP_TIME_CHANGED + 3:
          notification.enablePrevious(message.enabled);
          // Rebuilt at once so the button change shows, keeping the current play or pause look.
          notification.buildNotification(isPlaying(), -1);
          break;
        case MediaPlayerPlugin.SLEEP_TIME_CHANGED + 4:
          notification.enableNext(message.enabled);
          notification.buildNotification(isPlaying(), -1);
          break;
        default:
          super.handleMessage(msg);
      }
    }
  });

  /**
   * Reports position and duration in seconds once a second and reposts itself until setState
   * removes it.
   */
  private final Runnable timeTick = new Runnable() {
    @Override
    public void run() {
      MediaPlayerMessage message = new MediaPlayerMessage();
      message.currentTime = player.getCurrentPosition() / 1000.0;
      message.duration = player.getDuration() / 1000.0;
      send(MediaPlayerPlugin.CURRENT_TIME_CHANGED, message);
      notification.setCurrentTime(player.getCurrentPosition(), true);
      handler.postDelayed(this, 1000);
    }
  };

  private final Runnable sleepTick = new Runnable() {
    @Override
    public void run() {
      MediaPlayerMessage message = new MediaPlayerMessage();
      // On-demand reports whole seconds left, e.g. (3500 - 1000) / 1000 = 2; the countdown
      // decrements first, so a start of 3 reports 2, 1, 0.
      message.seconds = sleepOnDemand
        ? (player.getDuration() - player.getCurrentPosition()) / 1000 : --sleepSeconds;
      send(MediaPlayerPlugin.SLEEP_TIME_CHANGED, message);
      // Only the countdown pauses here; an on-demand timer keeps ticking until the completion
      // listener or releasePlayer stops it.
      if (!sleepOnDemand && sleepSeconds <= 0) {
        pause();
        stopSleepTimer();
      } else {
        handler.postDelayed(this, 1000);
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    mediaSession = new MediaSession(this, "MediaPlayer");
    // System media controls reach handleAction, the same path as notification intents, so both
    // behave alike; only seeking goes to seekTo directly.
    mediaSession.setCallback(new MediaSession.Callback() {
      @Override
      public void onPlay() {
        handleAction(MediaPlayerNotification.ACTION_PLAY);
      }

      @Override
      public void onPause() {
        handleAction(MediaPlayerNotification.ACTION_PAUSE);
      }

      @Override
      public void onStop() {
        handleAction(MediaPlayerNotification.ACTION_STOP);
      }

      @Override
      public void onSeekTo(long pos) {
        seekTo(pos);
      }

      @Override
      public void onFastForward() {
        handleAction(MediaPlayerNotification.ACTION_FAST_FORWARD);
      }

      @Override
      public void onRewind() {
        handleAction(MediaPlayerNotification.ACTION_REWIND);
      }

      @Override
      public void onSkipToPrevious() {
        handleAction(MediaPlayerNotification.ACTION_PREVIOUS);
      }

      @Override
      public void onSkipToNext() {
        handleAction(MediaPlayerNotification.ACTION_NEXT);
      }
    });
    mediaSession.setActive(true);
    notification = new MediaPlayerNotification(this, this);
    notification.setMediaSession(mediaSession);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding hands the plugin a Messenger; calls arrive as Messages on its handler.
    return messenger.getBinder();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Notification PendingIntents start the service with an action; a null intent or one without
    // an action is ignored.
    if (intent != null && intent.getAction() != null) {
      handleAction(intent.getAction());
    }
    // If the process is killed, the system does not restart the service on its own.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Both ticks go before the player is released, since timeTick reads the player.
    handler.removeCallbacksAndMessages(null);
    releasePlayer();
    mediaSession.release();
    super.onDestroy();
  }

  public int getStreamType() {
    return streamType;
  }

  public boolean isPlaying() {
    return state == PlaybackState.STATE_PLAYING;
  }

  /**
   * Carries out one of MediaPlayerNotification's actions, from the notification or the session.
   */
  void handleAction(String action) {
    switch (action) {
      case MediaPlayerNotification.ACTION_PLAY:
        // Only resumes a paused player; after STOPPED or ERROR the plugin must send a new source.
        if (state == PlaybackState.STATE_PAUSED) {
          player.start();
          setState(PlaybackState.STATE_PLAYING);
        }
        break;
      case MediaPlayerNotification.ACTION_PAUSE:
        pause();
        break;
      case MediaPlayerNotification.ACTION_STOP:
        // setState reads player only for PLAYING and PAUSED, so STOPPED can follow a released
        // player.
        releasePlayer();
        setState(PlaybackState.STATE_STOPPED);
        notification.stopService();
        break;
      case MediaPlayerNotification.ACTION_FAST_FORWARD:
      case MediaPlayerNotification.ACTION_REWIND:
        if (player != null) {
          // Steps 30 s: at 20000 ms forward gives 50000, and rewind at 10000 gives max(0, -20000)
          // = 0.
          int delta = MediaPlayerNotification.ACTION_REWIND.equals(action) ? -30000 : 30000;
          seekTo(Math.max(0, player.getCurrentPosition() + delta));
        }
        break;
      case MediaPlayerNotification.ACTION_PREVIOUS:
      case MediaPlayerNotification.ACTION_NEXT:
        MediaPlayerMessage message = new MediaPlayerMessage();
        // The plugin learns of skips as a source change with url "next" or "previous".
        message.url = MediaPlayerNotification.ACTION_NEXT.equals(action) ? "next" : "previous";
        send(MediaPlayerPlugin.SOURCE_CHANGED, message);
        break;
      case MediaPlayerNotification.ACTION_OPEN:
        send(MediaPlayerPlugin.OPEN_PLAYER, new MediaPlayerMessage());
        break;
      default:
        Log.w("MediaPlayerService", "Unknown action " + action);
    }
  }

  private void play(MediaPlayerMessage message, int type) {
    // Drops the old player, and with it any on-demand sleep timer, before the new source.
    releasePlayer();
    streamType = type;
    player = new android.media.MediaPlayer();
    // Listeners go on before prepareAsync; the prepared callback comes later on the looper, so
    // BUFFERING is reported before PLAYING.
    player.setOnPreparedListener(mp -> {
      // position is in seconds: 10 seeks to 10000 ms, and a negative value skips the seek.
      if (type > 0 && message.position >= 0) {
        mp.seekTo(message.position * 1000);
      }
      mp.start();
      setState(PlaybackState.STATE_PLAYING);
      if (type > 0) {
        MediaPlayerMessage duration = new MediaPlayerMessage();
        // Seconds for the plugin, milliseconds for the notification: 60000 ms is reported as 60.0.
        duration.duration = mp.getDuration() / 1000.0;
        send(MediaPlayerPlugin.DURATION_CHANGED, duration);
        notification.setMetaDataDuration(mp.getDuration());
      }
    });
    player.setOnCompletionListener(mp -> {
      setState(PlaybackState.STATE_STOPPED);
      // An on-demand sleep timer ends with the audio.
      if (sleepOnDemand) {
        stopSleepTimer();
      }
    });
    player.setOnErrorListener((mp, what, extra) -> {
      setState(PlaybackState.STATE_ERROR);
      // Returning true marks the error handled, so MediaPlayer does not also call the completion
      // listener.
      return true;
    });
    if (type > 0) {
      // The plugin gets back what the notification stored, which can differ from what was sent:
      // "Song - Artist" comes back as title Song, interpret Artist.
      notification.setMetaData(message.title, message.interpret);
      MediaPlayerMessage meta = new MediaPlayerMessage();
      meta.title = notification.getMetaDataTitle();
      meta.interpret = notification.getMetaDataInterpret();
      send(MediaPlayerPlugin.META_CHANGED, meta);
    }
    try {
      Map<String, String> headers = new HashMap<>();
      if (!TextUtils.isEmpty(httpUserAgent)) {
        headers.put("User-Agent", httpUserAgent);
      }
      // If setDataSource throws, the state goes straight to ERROR and BUFFERING is never reported.
      player.setDataSource(this, Uri.parse(message.url), headers);
      player.prepareAsync();
      setState(PlaybackState.STATE_BUFFERING);
    } catch (Exception e) {
      Log.e("MediaPlayerService", "Cannot play " + message.url, e);
      setState(PlaybackState.STATE_ERROR);
    }
    // Runs even when the source failed, so the notification still gets the cover.
    if (!TextUtils.isEmpty(message.cover)) {
      notification.setMetaDataCover(message.cover);
    }
  }

  private void pause() {
    // Does nothing unless PLAYING, so a pause during BUFFERING or with no player is ignored.
    if (isPlaying()) {
      player.pause();
      setState(PlaybackState.STATE_PAUSED);
    }
  }

  private void seekTo(long milliseconds) {
    if (player != null) {
      player.seekTo((int) milliseconds);
    }
  }

  private void releasePlayer() {
    // An on-demand timer reads the player's position, so it cannot outlive the player; a countdown
    // keeps running.
    if (sleepOnDemand) {
      stopSleepTimer();
    }
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /**
   * Reports the state, puts it into the session, rebuilds the notification and keeps the
   * once-a-second time updates running while playing.
   */
  private void setState(int state) {
    this.state = state;
    MediaPlayerMessage message = new MediaPlayerMessage();
    message.state = state;
    send(MediaPlayerPlugin.STATE_CHANGED, message);
    boolean playing = state == PlaybackState.STATE_PLAYING;
    // Removing before reposting keeps at most one timeTick queued.
    handler.removeCallbacks(timeTick);
    if (playing) {
      handler.postDelayed(timeTick, 1000);
    }
    if (playing || state == PlaybackState.STATE_PAUSED) {
      // player is read only for PLAYING and PAUSED, which are set only while a player exists.
      notification.setCurrentTime(player.getCurrentPosition(), playing);
    }
    notification.buildNotification(playing, -1);
  }

  private void startSleepTimer(int seconds, boolean onDemand) {
    handler.removeCallbacks(sleepTick);
    // On-demand needs a player to measure against, a countdown needs seconds > 0; otherwise the
    // call acts as a stop and reports sleep state 0.
    if (onDemand ? player == null : seconds <= 0) {
      stopSleepTimer();
      return;
    }
    sleepOnDemand = onDemand;
    sleepSeconds = seconds;
    // Sleep state 1 means running, 0 stopped; the first tick comes one second later.
    sendSleepState(1);
    handler.postDelayed(sleepTick, 1000);
  }

  private void stopSleepTimer() {
    handler.removeCallbacks(sleepTick);
    // Cleared so releasePlayer and the completion listener no longer stop a timer that has ended.
    sleepOnDemand = false;
    sendSleepState(0);
  }

  private void sendSleepState(int sleepState) {
    MediaPlayerMessage message = new MediaPlayerMessage();
    message.state = sleepState;
    send(MediaPlayerPlugin.SLEEP_STATE_CHANGED, message);
  }

  private void send(int what, MediaPlayerMessage message) {
    // Reports before the init handshake are dropped, not queued.
    if (client == null) {
      return;
    }
    Message msg = Message.obtain(null, what);
    msg.obj = message;
    try {
      client.send(msg);
    } catch (RemoteException e) {
      // A gone plugin costs only this report; playback goes on.
      Log.w("MediaPlayerService", "The plugin is gone", e);
    }
  }
}
