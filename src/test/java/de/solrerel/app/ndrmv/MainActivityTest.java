package de.solrerel.app.ndrmv;

import static org.junit.Assert.assertEquals;

import de.solrerel.app.plugins.mediaplayer.AppHost;
import de.solrerel.app.plugins.mediaplayer.MediaPlayerPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, the host, starts MainActivity, and Capacitor loads the plugin that
 * capacitor.plugins.json registers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startLoadsTheMediaPlayerPlugin() {
    AppHost host = new AppHost();
    assertEquals(MediaPlayerPlugin.class,
      host.activity.getBridge().getPlugin("MediaPlayer").getInstance().getClass());
  }
}
