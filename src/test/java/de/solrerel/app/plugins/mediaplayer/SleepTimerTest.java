/*
 * Checks the service's sleep timer from the plugin's calls: a countdown that pauses at zero, an
 * explicit stop, an on-demand timer that ends with the audio, and a start without seconds. Time
 * moves only through host.advance, so each one-second tick can be counted.
 */
package de.solrerel.app.plugins.mediaplayer;

import static org.junit.Assert.assertEquals;

import android.media.session.PlaybackState;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
  static final String STREAM = "https://media.test/live.mp3";
  static final String AUDIO = "https://media.test/short.mp3";

  AppHost host;
  String times;
  String sleepStates;

  @Before
  public void setUp() {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(600000, 0));
    // 3500 ms of audio, prepared at once, so its end falls between whole-second ticks.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new MediaInfo(3500, 0));
    host = new AppHost();
    host.call("init", "{}");
    times = host.listen("sleepTimeChanged");
    sleepStates = host.listen("sleepStateChanged");
  }

  void playStream() {
    host.call("play", "{\"mediaFile\":\"" + STREAM + "\"}");
    // advance(0) runs the prepare that was posted to the main looper.
    host.advance(0);
  }

  @Test
  public void countdownPausesPlaybackAtZero() throws Exception {
    String states = host.listen("stateChanged");
    playStream();
    host.call("startSleepTimer", "{\"seconds\":3}");
    assertEquals(List.of(1), host.values(sleepStates, "state"));

    host.advance(3);
    // 3 counts down to 2, 1, 0, and at 0 the service pauses and reports sleep state 0.
    assertEquals(List.of(2, 1, 0), host.values(times, "seconds"));
    assertEquals(List.of(1, 0), host.values(sleepStates, "state"));
    List<Object> playback = host.values(states, "state");
    assertEquals(PlaybackState.STATE_PAUSED, playback.get(playback.size() - 1));
  }

  @Test
  public void stopSleepTimerEndsTheCountdown() throws Exception {
    playStream();
    host.call("startSleepTimer", "{\"seconds\":10}");
    host.advance(1);
    host.call("stopSleepTimer", "{}");
    host.advance(10);
    // One tick, 10 to 9, before the stop; later advances bring no more.
    assertEquals(List.of(9), host.values(times, "seconds"));
    assertEquals(List.of(1, 0), host.values(sleepStates, "state"));
  }

  @Test
  public void audioTimerRunsToTheEndOfTheAudio() throws Exception {
    host.call("playAudio", "{\"mediaFile\":\"" + AUDIO + "\"}");
    host.advance(0);
    host.call("startSleepTimer", "{\"audio\":true}");
    host.advance(2);
    // Seconds left at 1000 and 2000 ms: (3500 - 1000) / 1000 = 2, then 1.
    assertEquals(List.of(2, 1), host.values(times, "seconds"));
    assertEquals(List.of(1), host.values(sleepStates, "state"));
    host.advance(2);
    // Completion at 3500 ms stops the timer and reports sleep state 0.
    assertEquals(List.of(1, 0), host.values(sleepStates, "state"));
  }

  @Test
  public void noSecondsRunNoTimer() throws Exception {
    playStream();
    host.call("startSleepTimer", "{}");
    host.advance(5);
    assertEquals(List.of(), host.values(times, "seconds"));
    // Without a positive count no timer starts; the call only reports state 0.
    assertEquals(List.of(0), host.values(sleepStates, "state"));
  }
}
