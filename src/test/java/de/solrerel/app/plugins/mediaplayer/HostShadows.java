package de.solrerel.app.plugins.mediaplayer;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric, for tests only: what the device's WebView and media framework
 * would do where Robolectric does nothing or throws.
 */
public class HostShadows {

  /** Capacitor's Bridge asks for the controller; Robolectric's throws. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Keeps every script the app sends to the web side, where ShadowWebView keeps the last. */
  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    static final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      evaluated.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** MediaPlayer.setPlaybackParams is native and does nothing under Robolectric: record it. */
  @Implements(MediaPlayer.class)
  public static class Player extends ShadowMediaPlayer {
    PlaybackParams playbackParams;

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
      playbackParams = params;
    }
  }
}
