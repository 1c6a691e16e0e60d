package de.solrerel.app.plugins.mediaplayer;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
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

  /** The system keeps what a MediaSession publishes, where Robolectric drops it: keep it here. */
  @Implements(MediaSession.class)
  public static class Session extends ShadowMediaSession {
    MediaMetadata metadata;
    PlaybackState playbackState;

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
      this.metadata = metadata;
    }

    @Implementation
    protected void setPlaybackState(PlaybackState playbackState) {
      this.playbackState = playbackState;
    }
  }

  /**
   * MediaPlayer.setPlaybackParams is native and does nothing under Robolectric, and ShadowMediaPlayer
   * drops the headers of a data source: record both.
   */
  @Implements(MediaPlayer.class)
  public static class Player extends ShadowMediaPlayer {
    PlaybackParams playbackParams;
    Map<String, String> headers;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers)
      throws IOException {
      this.headers = headers;
      super.setDataSource(context, uri, headers);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
      playbackParams = params;
    }
  }
}
