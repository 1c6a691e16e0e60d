/*
 * Checks MediaPlayerPlugin through the bridge: init binds the service once and hands it the
 * plugin's Messenger and user agent, openEDDialog launches the Bluetooth device picker, and echo
 * returns its input.
 */
package de.solrerel.app.plugins.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerPluginTest {

  @Test
  public void initBindsTheServiceOnce() throws Exception {
    AppHost host = new AppHost();
    String first = host.call("init", "{}");
    assertEquals(1, host.results(first).size());
    MediaPlayerPlugin plugin = host.plugin();
    assertTrue(plugin.mIsBound);
    assertSame(plugin.mMessenger, host.service.client);
    assertEquals("MediaPlayer/1.0 (Android)", host.service.httpUserAgent);

    // A second init still resolves with one result but leaves a single bound connection.
    String second = host.call("init", "{}");
    assertEquals(1, host.results(second).size());
    assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
  }

  @Test
  public void openEDDialogStartsTheDevicePicker() throws Exception {
    AppHost host = new AppHost();
    host.call("openEDDialog", "{}");
    assertEquals("android.bluetooth.devicepicker.action.LAUNCH",
      shadowOf(host.activity).getNextStartedActivity().getAction());
  }

  @Test
  public void echoReturnsItsArgument() {
    assertEquals("value", new MediaPlayer().echo("value"));
  }
}
