package de.solrerel.app.plugins.mediaplayer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import de.solrerel.app.ndrmv.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the host's part for tests: creates MediaPlayerService for the plugin's bindService, starts
 * MainActivity and calls the plugin through "androidBridge" as native-bridge.js does.
 */
public class AppHost {
  public final Application app = RuntimeEnvironment.getApplication();
  public final ServiceController<MediaPlayerService> serviceController;
  public final MediaPlayerService service;
  public final MainActivity activity;
  public final WebView webView;
  private final MessageHandler androidBridge;
  private int callbackId;

  public AppHost() {
    HostShadows.Scripts.evaluated.clear();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    serviceController = Robolectric.buildService(MediaPlayerService.class).create();
    service = serviceController.get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
      new Intent(app, MediaPlayerService.class), new ComponentName(app, MediaPlayerService.class),
      service.onBind(null));
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
  }

  public MediaPlayerPlugin plugin() {
    return (MediaPlayerPlugin) activity.getBridge().getPlugin("MediaPlayer").getInstance();
  }

  /** Calls a plugin method with options given as JSON and returns the call's callback id. */
  public String call(String method, String options) {
    String id = String.valueOf(++callbackId);
    androidBridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id
      + "\",\"pluginId\":\"MediaPlayer\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    idle();
    return id;
  }

  /** Adds a listener for the event; its results are the events. */
  public String listen(String eventName) {
    return call("addListener", "{\"eventName\":\"" + eventName + "\"}");
  }

  /** Starts the service with the intent, as a notification's PendingIntent does. */
  public void deliver(Intent intent) {
    serviceController.withIntent(intent).startCommand(0, 1);
    idle();
  }

  /** Runs what is due on Capacitor's plugin thread, then on the main thread. */
  public void idle() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper.getThread().getName().equals("CapacitorPlugins")) {
        shadowOf(looper).idle();
      }
    }
    shadowOf(getMainLooper()).idle();
  }

  public void advance(int seconds) {
    idle();
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** The data of each result sent back to the call, in order. */
  public List<JSONObject> results(String callbackId) throws JSONException {
    List<JSONObject> results = new ArrayList<>();
    String prefix = "window.Capacitor.fromNative(";
    for (String script : HostShadows.Scripts.evaluated) {
      JSONObject result = new JSONObject(script.substring(prefix.length(), script.length() - 1));
      if (result.getString("callbackId").equals(callbackId)) {
        results.add(result.optJSONObject("data"));
      }
    }
    return results;
  }

  /** One field of each result sent back to the call, in order. */
  public List<Object> values(String callbackId, String field) throws JSONException {
    List<Object> values = new ArrayList<>();
    for (JSONObject result : results(callbackId)) {
      values.add(result.get(field));
    }
    return values;
  }
}
