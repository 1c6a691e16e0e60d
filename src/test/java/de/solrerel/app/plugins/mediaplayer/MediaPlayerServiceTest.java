/*
 * Drives MediaPlayerService through the plugin's calls and notification intents under Robolectric,
 * with ShadowMediaPlayer media infos registered for the two URLs. setUp sends init so the service
 * has a client and listens for stateChanged, so each test sees every state from its first play.
 * Assertions read the bridge results, the last foreground notification's actions and the shadows
 * that keep session state, player headers and speed.
 */
package de.solrerel.app.plugins.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
  static final String STREAM = "https://media.test/live.mp3";
  static final String AUDIO = "https://media.test/episode.mp3";

  AppHost host;
  String states;

  @Before
  public void setUp() {
    // MediaInfo takes duration and preparation delay in ms: the stream lasts 600 s and prepares
    // after 500 ms, the audio lasts 60 s and prepares at once.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(600000, 500));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new MediaInfo(60000, 0));
    host = new AppHost();
    host.call("init", "{}");
    states = host.listen("stateChanged");
  }

  void playAudio() {
    // position 10 makes the service seek to 10000 ms once prepared.
    host.call("playAudio", "{\"mediaFile\":\"" + AUDIO
      + "\",\"metaTitle\":\"Song - Artist\",\"metaInterpret\":\"Other\",\"metaCover\":\"\",\"position\":10}");
    // One second runs the prepare, the seek and the first time tick.
    host.advance(1);
  }

  Notification notification() {
    return shadowOf(host.service).getLastForegroundNotification();
  }

  List<String> actions() {
    List<String> titles = new ArrayList<>();
    for (Notification.Action action : notification().actions) {
      titles.add(action.title.toString());
    }
    return titles;
  }

  HostShadows.Session session() {
    return Shadow.extract(host.service.mediaSession);
  }

  HostShadows.Player player() {
    return Shadow.extract(host.service.player);
  }

  @Test
  public void playStreamsWithTheUserAgentAndReportsStateAndTime() throws Exception {
    String times = host.listen("currentTimeChanged");
    host.call("play", "{\"mediaFile\":\"" + STREAM + "\",\"metaCover\":\"\"}");
    // The stream needs 500 ms to prepare, so right after the call only BUFFERING is reported.
    assertEquals(List.of(PlaybackState.STATE_BUFFERING), host.values(states, "state"));
    assertEquals("MediaPlayer/1.0 (Android)", player().headers.get("User-Agent"));

    host.advance(3);
    assertEquals(List.of(PlaybackState.STATE_BUFFERING, PlaybackState.STATE_PLAYING),
      host.values(states, "state"));
    // PLAYING comes at 0.5 s, ticks at 1.5 s and 2.5 s fall within 3 s, the one at 3.5 s does not:
    // two time events.
    assertEquals(2, host.results(times).size());
    // A live stream shows no previous or next button.
    assertEquals(List.of("Pause"), actions());
    assertEquals(PlaybackState.STATE_PLAYING, session().playbackState.getState());
  }

  @Test
  public void playAudioSplitsTheTitleSeeksAndReportsTheDuration() throws Exception {
    String meta = host.listen("metaDataChanged");
    String durations = host.listen("durationChanged");
    playAudio();

    assertEquals("Song", host.results(meta).get(0).getString("title"));
    assertEquals("Artist", host.results(meta).get(0).getString("interpret"));
    assertEquals(1, host.results(durations).size());
    assertEquals(60.0, host.results(durations).get(0).getDouble("duration"), 0);
    // At least 10000 because playback moved on after the seek to 10 s.
    assertTrue(host.service.player.getCurrentPosition() >= 10000);
    assertEquals(List.of("Previous", "Pause", "Next"), actions());
    // Index 1 is Pause among Previous, Pause, Next.
    assertArrayEquals(new int[] {1}, notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
    MediaMetadata metadata = session().metadata;
    assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
    assertEquals(60000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
  }

  @Test
  public void pauseSeekSpeedAndSkipsControlThePlayer() throws Exception {
    playAudio();
    host.call("seek", "{\"seconds\":20}");
    assertEquals(20000, host.service.player.getCurrentPosition());
    host.deliver(new Intent().setAction(MediaPlayerNotification.ACTION_FAST_FORWARD));
    // 20000 + 30000 after fast forward, and back to 20000 after rewind.
    assertEquals(50000, host.service.player.getCurrentPosition());
    host.deliver(new Intent().setAction(MediaPlayerNotification.ACTION_REWIND));
    assertEquals(20000, host.service.player.getCurrentPosition());

    host.call("setPlayspeed", "{\"speed\":1.5}");
    assertEquals(1.5f, player().playbackParams.getSpeed(), 0);

    host.call("pause", "{}");
    // Index 2 because BUFFERING and PLAYING came first.
    assertEquals(PlaybackState.STATE_PAUSED, host.values(states, "state").get(2));
    assertEquals("Play", actions().get(1));
    assertEquals(PlaybackState.STATE_PAUSED, session().playbackState.getState());
    host.deliver(new Intent().setAction(MediaPlayerNotification.ACTION_PLAY));
    assertTrue(host.service.player.isPlaying());
  }

  @Test
  public void changeWidgetImageBecomesTheAlbumArt() throws Exception {
    // Makes any AsyncTask run inline, so the cover is set before the assertion.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    playAudio();
    String cover = new File("src/main/res/mipmap/ic_launcher.png").toURI().toString();
    host.call("changeWidgetImage", "{\"image\":\"" + cover + "\"}");
    assertNotNull(session().metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
  }

  @Test
  public void aSourceThePlayerCannotOpenEndsInErrorWithPlay() throws Exception {
    String broken = "https://media.test/broken.mp3";
    ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("cannot open"));
    host.call("play", "{\"mediaFile\":\"" + broken + "\"}");
    // setDataSource throws, so ERROR is the only state, with no BUFFERING.
    assertEquals(List.of(PlaybackState.STATE_ERROR), host.values(states, "state"));
    assertEquals(List.of("Play"), actions());
  }

  @Test
  public void notificationActionsReachThePlugin() throws Exception {
    String sources = host.listen("changeRadioSource");
    String opened = host.listen("openPlayer");
    playAudio();
    // Index 2 is Next among Previous, Pause, Next.
    Notification.Action next = notification().actions[2];
    host.deliver(shadowOf(next.actionIntent).getSavedIntent());
    assertEquals(List.of("next"), host.values(sources, "command"));

    // The notification's content intent reaches the plugin as openPlayer.
    host.deliver(shadowOf(notification().contentIntent).getSavedIntent());
    assertEquals(1, host.results(opened).size());

    host.deliver(new Intent().setAction(MediaPlayerNotification.ACTION_STOP));
    assertEquals(PlaybackState.STATE_STOPPED, host.values(states, "state").get(2));
    // Stop also ends the service.
    assertTrue(shadowOf(host.service).isStoppedBySelf());
  }

  @Test
  public void previousAndNextButtonsFollowTheirCalls() throws Exception {
    playAudio();
    host.call("setPreviousButton", "{\"enabled\":false}");
    assertEquals(List.of("Pause", "Next"), actions());
    // With Previous gone, Pause is at index 0 for the compact view.
    assertArrayEquals(new int[] {0}, notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));

    host.call("setNextButton", "{\"enabled\":false}");
    assertEquals(List.of("Pause"), actions());
    host.call("setNextButton", "{\"enabled\":true}");
    assertEquals(List.of("Pause", "Next"), actions());
  }
}
