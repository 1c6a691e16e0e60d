package de.solrerel.app.plugins.mediaplayer;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridges JavaScript calls to MediaPlayerService through Messengers and forwards the service
 * callbacks as plugin events.
 */
@CapacitorPlugin(name = "MediaPlayer")
public class MediaPlayerPlugin extends Plugin {

  // Message codes exchanged with MediaPlayerService
  static final int SOURCE_CHANGED = 1;
  /**
   * These codes must match the ones MediaPlayerService handles. Some requests reuse a neighbouring
   * code, for example SOURCE_CHANGED+1 = 2 and SLEEP_TIME_CHANGED+1 = 8.
   */
  static final int CURRENT_TIME_CHANGED = 2;
  static final int META_CHANGED = 3;
  static final int DURATION_CHANGED = 4;
  static final int STATE_CHANGED = 5;
  static final int OPEN_PLAYER = 6;

  static final int SLEEP_TIME_CHANGED = 7;
  static final int SLEEP_STATE_CHANGED = 8;

  /**
   * Flag indicating whether we have called bind on the service.
   */
  boolean mIsBound;
  /**
   * The send-only interface to the service.
   */
  Messenger mService = null;

  /**
   * Passed as replyTo on connect so the service can call back into IncomingHandler.
   */
  final Messenger mMessenger = new Messenger(new IncomingHandler());

  /**
   * Service intent.
   */
  private Intent NDRPlayerIntent;

  private String appId;
  private String httpUserAgent;

  @PluginMethod
  public void init(PluginCall call) {

    // Repeated init calls resolve without binding a second time.
    if (mIsBound) {
      call.resolve(new JSObject());
      return;
    }
    try {
      // appId is the package later launched by openPlayer.
      this.appId = getConfig().getString("appId");
      this.httpUserAgent = getConfig().getString("httpUserAgent", "");

      this.doBindService();
      call.resolve(new JSObject());
    } catch (IllegalStateException e) {
      Log.e("Echo", "MediaPlayerPlugin init: ", e);
      call.reject("Error in init call.");
    }

  }

  @PluginMethod
  public void play(PluginCall call) {
    Log.i("Echo","MediaPlayerPlugin play");
    MediaPlayerMessage message = new MediaPlayerMessage();
    message.url = call.getString("mediaFile");
    message.cover = call.getString("metaCover");

    Message msg = Message.obtain(null, SOURCE_CHANGED);
    msg.obj = message;
    try {
      if (mService != null && message.url != null) {
        mService.send(msg);
      }
    } catch (RemoteException e) {
      // There is nothing special we need to do if the service has crashed.
    }
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void playAudio(PluginCall call){
    MediaPlayerMessage message = new MediaPlayerMessage();
    message.url = call.getString("mediaFile");
    message.title = call.getString("metaTitle");
    message.interpret = call.getString("metaInterpret");
    message.cover = call.getString("metaCover");
    // A missing position is sent as -1.
    message.position = call.getInt("position") == null ? -1 : call.getInt("position");

    // Sent as code 2, which is the same value as CURRENT_TIME_CHANGED.
    Message msg = Message.obtain(null, SOURCE_CHANGED+1);
    msg.obj = message;
    try {
      // Calls made before the service connects are dropped but still resolve.
      if (mService != null && message.url != null) {
        mService.send(msg);
      }
    } catch (RemoteException e) {
      // There is nothing special we need to do if the service has crashed.
    }
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void pause(PluginCall call) {
    Log.i("Echo", "Pause");
    // The service receives pause as code 3, the same value as META_CHANGED.
    Message msg = Message.obtain(null, META_CHANGED);
    try {
      if (mService != null) {
        mService.send(msg);
      }
    } catch (RemoteException e) {
      // There is nothing special we need to do if the service has crashed.
    }
    call.resolve(new JSObject());

  }

  @PluginMethod
  public void setPreviousButton(PluginCall call){
    boolean enabled = call.getBoolean("enabled", false);
    sendButton(SLEEP_TIME_CHANGED+3, enabled);
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void setNextButton(PluginCall call){
    boolean enabled = call.getBoolean("enabled", false);
    sendButton(SLEEP_TIME_CHANGED+4, enabled);
    call.resolve(new JSObject());
  }

  /**
   * Codes 10 (previous) and 11 (next) show or hide a notification button.
   */
  private void sendButton(int code, boolean enabled) {
    MediaPlayerMessage message = new MediaPlayerMessage();
    message.enabled = enabled;
    Message msg = Message.obtain(null, code);
    msg.obj = message;
    try {
      if (mService != null) {
        mService.send(msg);
      }
    } catch (RemoteException e) {
      // There is nothing special we need to do if the service has crashed.
    }
  }

  @PluginMethod
  public void seek(PluginCall call) {
    Log.d("Echo", "seek"+call.getString("seconds"));
    MediaPlayerMessage message = new MediaPlayerMessage();
    message.position = call.getInt("seconds");

    // The seek target travels in position under code 4.
    Message msg = Message.obtain(null, DURATION_CHANGED);
    msg.obj = message;
    try {
      if (mService != null) {
        mService.send(msg);
      }
    } catch (RemoteException e) {
      // There is nothing special we need to do if the service has crashed.
    }
    call.resolve(new JSObject());
  }

  /**
   * Incoming Handler where callbacks from the Service are delivered
   */
  class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // The cast assumes every callback carries a MediaPlayerMessage in obj.
      MediaPlayerMessage message = (MediaPlayerMessage) msg.obj;
      switch (msg.what) {
        case SOURCE_CHANGED:
          sourceChanged(message.url);
          break;
        case CURRENT_TIME_CHANGED:
          currentTimeChanged(message.duration, message.currentTime);
          break;

        case META_CHANGED:
          metaDataChanged(message.title, message.interpret, 0);
          break;
        case DURATION_CHANGED:
          durationChanged(message.duration);
          break;
        case STATE_CHANGED:
          stateChanged(message.state);
          break;
        case OPEN_PLAYER:
          openPlayer();
          break;
        case SLEEP_TIME_CHANGED:
          sleepTimeChanged(message.seconds);
          break;
        case SLEEP_STATE_CHANGED:
          sleepStateChanged(message.state);
          break;
        default:
          super.handleMessage(msg);
      }
    }
  }

  /**
   * Class for interacting with the main interface of the service.
   */
  private ServiceConnection mConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      // This is called when the connection with the service has been
      // established, giving us the object we can use to
      // interact with the service.  We are communicating with the
      // service using a Messenger, so here we get a client-side
      // representation of that from the raw IBinder object.
      mService = new Messenger(service);

      try {
        // The first message registers this Messenger through replyTo and passes the configured
        // user agent to the service.
        Message msg = Message.obtain(null, SLEEP_TIME_CHANGED);
        msg.replyTo = mMessenger;
        MediaPlayerMessage message = new MediaPlayerMessage();
        message.httpUserAgent = httpUserAgent;
        msg.obj = message;
        mService.send(msg);
      } catch (RemoteException e) {
        // A failure here surfaces as a crash rather than a silently unlinked plugin.
        throw new RuntimeException(e);
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      mService = null;
    }
  };

  public void sourceChanged (String command) {
    JSObject ret = new JSObject();
    ret.put("command", command);
    notifyListeners("changeRadioSource", ret);
  }

  public void stateChanged (int state) {
    JSObject ret = new JSObject();
    ret.put("state", state);
    notifyListeners("stateChanged", ret);
  }

  public void metaDataChanged (String title, String interpret, int isOnDemand) {
    JSObject ret = new JSObject();
    ret.put("title", title);
    ret.put("interpret", interpret);
    ret.put("onDemand", isOnDemand);
    notifyListeners("metaDataChanged", ret);
  }

  public void currentTimeChanged (double duration, double currentTime) {
    JSObject ret = new JSObject();
    ret.put("duration", duration);
    ret.put("currentTime", currentTime);
    notifyListeners("currentTimeChanged", ret);
  }

  public void sleepTimeChanged (int seconds) {
    JSObject ret = new JSObject();
    ret.put("seconds", seconds);
    notifyListeners("sleepTimeChanged", ret);
  }

  public void sleepStateChanged (int state) {
    JSObject ret = new JSObject();
    ret.put("state", state);
    notifyListeners("sleepStateChanged", ret);
  }

  public void durationChanged (double duration) {
    JSObject ret = new JSObject();
    ret.put("duration", duration);
    notifyListeners("durationChanged", ret);
  }

  @PluginMethod
  public void startSleepTimer(PluginCall call) {
    MediaPlayerMessage message = new MediaPlayerMessage();
    // -1 is sent when no seconds value is given.
    message.seconds = call.getInt("seconds", -1);
    message.onDemand = call.getBoolean("audio", false);


    Message msg = Message.obtain(null, SLEEP_TIME_CHANGED+1);
    msg.obj = message;
    try {
      if (mService != null) {
        mService.send(msg);
      }
    } catch (RemoteException e) {
      // There is nothing special we need to do if the service has crashed.
    }
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void stopSleepTimer(PluginCall call) {
    MediaPlayerMessage message = new MediaPlayerMessage();

    // Code 9 stops the sleep timer; the message carries only default values.
    Message msg = Message.obtain(null, SLEEP_TIME_CHANGED+2);
    msg.obj = message;
    try {
      if (mService != null) {
        mService.send(msg);
      }
    } catch (RemoteException e) {
      // There is nothing special we need to do if the service has crashed.
    }
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void changeWidgetImage(PluginCall call){
    MediaPlayerMessage message = new MediaPlayerMessage();
    message.cover = call.getString("image");


    // The widget image is sent under code 6, with the image in cover.
    Message msg = Message.obtain(null, OPEN_PLAYER);
    msg.obj = message;
    try {
      if (mService != null) {
        mService.send(msg);
      }
    } catch (RemoteException e) {
      // There is nothing special we need to do if the service has crashed.
    }
    call.resolve(new JSObject());

  }

  @PluginMethod
  public void setPlayspeed(PluginCall call) {
    MediaPlayerMessage message = new MediaPlayerMessage();
    message.speed = call.getFloat("speed", 1f);


    // The speed is sent under code 5; 1 is used when none is given.
    Message msg = Message.obtain(null, STATE_CHANGED);
    msg.obj = message;
    try {
      if (mService != null) {
        mService.send(msg);
      }
    } catch (RemoteException e) {
      // There is nothing special we need to do if the service has crashed.
    }
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void openEDDialog(PluginCall call) {
    try {
      Intent intent = new Intent("android.bluetooth.devicepicker.action.LAUNCH");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(intent);
    } catch (Exception err) {
      err.printStackTrace();
    }
    call.resolve(new JSObject());
  }

  public void openPlayer() {
    // Without appId from the config, no activity is launched, but the JavaScript event still
    // fires.
    if (this.appId != null) {
      Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(this.appId);
      if (launchIntent != null) {
        // CLEAR_TOP brings an existing task forward instead of stacking a new copy; NEW_TASK is
        // needed for launching this way.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          ActivityOptions activityOptions = ActivityOptions.makeBasic();
          activityOptions.setPendingIntentBackgroundActivityLaunchAllowed(true);
          getActivity().startActivity(launchIntent, activityOptions.toBundle());
        }
        else {
          getActivity().startActivity(launchIntent);
        }
      }
    }
    notifyListeners("openPlayer", new JSObject());
  }

  @Override
  protected void handleOnDestroy() {
    // Unbinds before the plugin is torn down; this is a no-op if bind was never called.
    doUnbindService();
    super.handleOnDestroy();
  }

  void doBindService() {
    // Establish a connection with the service using an explicit class name.
    this.getActivity().bindService(
      new Intent(this.getActivity(), MediaPlayerService.class), mConnection,
      Context.BIND_AUTO_CREATE
    );
    // Set as soon as bind is requested, before onServiceConnected has run.
    mIsBound = true;
  }

  void doUnbindService() {
    if (mIsBound) {
      this.getActivity().unbindService(mConnection);
      mIsBound = false;
    }
  }



}
