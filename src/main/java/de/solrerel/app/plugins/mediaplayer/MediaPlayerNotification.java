/*
 * Builds and refreshes the foreground media notification, plus the MediaSession metadata and
 * playback state, for the linked service. Only buildNotification checks for a missing session. The
 * metadata and playback methods call it directly, so setMediaSession must run before them. Title,
 * artist, duration and album art collect in one reused MediaMetadata.Builder, so each update keeps
 * keys set earlier. Covers arrive asynchronously: MediaPlayerCover calls updateMetaDataCover on
 * the main thread, which rebuilds the notification. Button taps return to MediaPlayerService as
 * PendingIntents carrying the ACTION_ strings.
 */
package de.solrerel.app.plugins.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.util.Log;

public class MediaPlayerNotification {

  /**
   * These strings are set as the intent action on the PendingIntents aimed at MediaPlayerService,
   * for the notification body and its buttons.
   */
  public static final String ACTION_OPEN = "action_open";
  public static final String ACTION_PLAY = "action_play";
  public static final String ACTION_PAUSE = "action_pause";
  public static final String ACTION_STOP = "action_stop";
  public static final String ACTION_FAST_FORWARD = "action_fast_foward";
  public static final String ACTION_REWIND = "action_rewind";
  public static final String ACTION_PREVIOUS = "action_previous";
  public static final String ACTION_NEXT = "action_next";
  /**
   * Hold the text last set by setMetaData. They stay null until that first call, which is why
   * buildNotification swaps in empty strings.
   */
  private String metaDataTitle;
  private String metaDataInterpret;
  /**
   * The application icon drawn into a bitmap. It stays null if the constructor fails to load it,
   * and it is the large icon until a cover arrives.
   */
  private Bitmap defaultIcon;
  /**
   * The last downloaded cover. It can be null if decoding failed, and then buildNotification falls
   * back to defaultIcon.
   */
  private Bitmap currentCover;
  private MediaSession mediaSession;
  private Notification.Builder builder;
  private Context context;
  private NotificationManager notificationManager;
  private MediaPlayerService linkedService;
  private MediaPlayerCover mediaPlayerCover;
  private PlaybackState.Builder playbackStateBuilder;
  /**
   * Created lazily by whichever method needs it first, then reused, so duration and album art
   * survive later title updates.
   */
  private MediaMetadata.Builder metadataBuilder;

  /**
   * Set through enablePrevious and enableNext. A button appears only when its flag is true and the
   * service reports a stream type above zero.
   */
  private boolean previousEnabled = true;
  private boolean nextEnabled = true;

  /**
   * The media session is not set here. It must come through setMediaSession before any metadata or
   * playback-state call.
   */
  public MediaPlayerNotification(Context context, MediaPlayerService linkedService){
    this.context = context;
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    this.linkedService = linkedService;

    // load default icon
    try {
      // Any failure while fetching or drawing the icon is only printed, which leaves defaultIcon
      // null.
      this.defaultIcon = getBitmapFromDrawable(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));
    }catch (Exception e){
      e.printStackTrace();
    }

  }


  /**
   * Every button uses request code 0. Their PendingIntents stay distinct only because each intent
   * carries a different action string.
   */
  private Notification.Action generateAction(int icon, String title, String intentAction){
    Intent intent = new Intent(this.context,MediaPlayerService.class);
    intent.setAction(intentAction);
    PendingIntent pendingIntent = PendingIntent.getService(context,0,intent,PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Action.Builder(icon,title,pendingIntent).build();

  }

  /**
   * Draws the drawable at its intrinsic size into a new ARGB bitmap. A drawable with no intrinsic
   * size (-1 or 0) makes createBitmap throw, and the constructor's catch absorbs that.
   */
  private Bitmap getBitmapFromDrawable(Drawable d) {
    Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(),
      d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    d.draw(canvas);
    return bitmap;
  }

  /**
   * utility function to load a resource id by name
   * @param name - name of resource (has to be in the drawable folder. Do not add the .png/.jpg here. Example: ic_play
   * @return identifier
   */
  private int loadResourceId(String name){
    // getIdentifier returns 0 when no drawable with that name exists in the package.
    return context.getResources().getIdentifier(name,"drawable",context.getPackageName());
  }

  /**
   * Build a notification for the internal use
   * @param isPlaying - is the player playing?
   * @param duration - duration for the media session metadata, -1 to keep the current one
   */
  public void buildNotification(boolean isPlaying, long duration){
    // gather resources
    if (linkedService == null || mediaSession == null) {
      // Logs and returns, so no notification appears until both the service and the session are
      // set.
      Log.e("Notification", "LinkedService or MediaSession is null. Cannot build notification.");
      return;
    }
    // A downloaded cover takes precedence over the app icon. If both are null, the large icon is
    // simply null.
    Bitmap image = currentCover != null ? currentCover : defaultIcon;
    if(image == null){
      Log.w("Notification", "Cover image is null, using default icon.");
      image = defaultIcon;
    }
    // create mediaStyle
    Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
    // Linking the session token lets system media controls read this session's metadata and
    // playback state.
    mediaStyle.setMediaSession(mediaSession.getSessionToken());

    // intent sent to the service when the notification is tapped
    Intent notificationIntent = new Intent(this.context, MediaPlayerService.class);
    notificationIntent.setAction(ACTION_OPEN);
    // Request code 1 keeps this tap intent separate from the button intents, which use 0.
    PendingIntent notificationPendingIntent = PendingIntent.getService(context, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

    // create notification
    Notification.Builder builder = new Notification.Builder(context, "MediaPlayer");
    // The small icon is looked up by name at runtime, and the id is 0 if that drawable is missing.
    builder.setSmallIcon(loadResourceId("ic_ndr"))
      .setLargeIcon(image)
      .setColorized(true)
      .setContentTitle(this.metaDataTitle != null ? this.metaDataTitle : "")
      .setContentText(this.metaDataInterpret != null ? this.metaDataInterpret : "")
      .setStyle(mediaStyle);
    builder.setContentIntent(notificationPendingIntent);

    // add Actions
    boolean hasPrevious = previousEnabled && linkedService.getStreamType() > 0;
    if(hasPrevious) {
      builder.addAction(generateAction(android.R.drawable.ic_media_previous, "Previous", ACTION_PREVIOUS));
    }

    // Play/Pause Buttons
    if(isPlaying){
      builder.addAction(
        generateAction(android.R.drawable.ic_media_pause,"Pause",ACTION_PAUSE)
      );
    }else{
      builder.addAction(
        generateAction(android.R.drawable.ic_media_play,"Play",ACTION_PLAY)
      );
    }

    if(nextEnabled && linkedService.getStreamType() > 0) {
      builder.addAction(generateAction(android.R.drawable.ic_media_next, "Next", ACTION_NEXT));
    }

    // The compact view shows the play/pause action. Its index is 1 when Previous was added first
    // and 0 otherwise, so Previous, Pause, Next gives 1.
    mediaStyle.setShowActionsInCompactView(hasPrevious ? 1 : 0);


    // Update MediaSession metadata
    try {
      // Title and artist are overwritten here, while duration and album art from earlier calls
      // remain in the shared builder.
      if(this.metadataBuilder ==null) {
        this.metadataBuilder = new MediaMetadata.Builder();
      }
      metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, this.metaDataTitle != null ? this.metaDataTitle : "")
        .putString(MediaMetadata.METADATA_KEY_ARTIST, this.metaDataInterpret != null ? this.metaDataInterpret : "");
      // Passing -1 keeps the previously stored duration, which is how updateMetaDataCover calls
      // this.
      if(duration != -1){
        metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
      }

      mediaSession.setMetadata(metadataBuilder.build());

    } catch (Exception e) {
      Log.e("Notification", "Error setting media session metadata: " + e.getMessage());
    }

    try{
      // The channel id must match the one passed to Notification.Builder above. On repeat calls
      // the system keeps the existing channel, so the sound and vibration settings apply only from
      // its first creation.
      NotificationChannel notificationChannel = new NotificationChannel("MediaPlayer", "NDR Audio Player", NotificationManager.IMPORTANCE_DEFAULT);
      notificationChannel.setSound(null, null); // Disable sound for the notification channel
      notificationChannel.enableVibration(false); // Disable vibration for the notification channel
      notificationManager.createNotificationChannel(notificationChannel);
    }catch(Exception e){
      Log.e("Notification", "Error creating notification channel: " + e.getMessage());
    }

    try {
      // Start the service in foreground mode
      linkedService.startForeground(10000,builder.build());
    }catch(Exception e){
      Log.e("Notification", "Error starting service in foreground: " + e.getMessage());
    }
  }

  /**
   * update local meta data in notification
   * @param metaDataTitle - meta title; may contain "title - interpret"
   * @param metaDataInterpret - meta interpret
   */
  public void setMetaData(String metaDataTitle, String metaDataInterpret){
    // use empty strings if meta data is missing
    if(metaDataTitle==null || metaDataTitle.trim().isEmpty()){
      // Null or whitespace-only input is stored as an empty string.
      this.metaDataTitle = "";
    }else{
      this.metaDataTitle = metaDataTitle;
    }

    if(metaDataInterpret==null || metaDataInterpret.trim().isEmpty()){
      this.metaDataInterpret = "";
    }else{
      this.metaDataInterpret = metaDataInterpret;
    }

    // split title in case it contains both title and interpret
    if (metaDataTitle != null && metaDataTitle.contains(" - ")) {
      String[] parts = metaDataTitle.split(" - ", 2);
      this.metaDataTitle = parts[0].trim();
      this.metaDataInterpret = parts.length > 1 ? parts[1].trim() : "";
    }

    if(this.metadataBuilder ==null) {
      this.metadataBuilder = new MediaMetadata.Builder();
    }
    metadataBuilder
      .putString(MediaMetadata.METADATA_KEY_TITLE, this.metaDataTitle)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, this.metaDataInterpret);

    // Only the session metadata is pushed here. The notification text changes on the next
    // buildNotification.
    mediaSession.setMetadata(metadataBuilder.build());


  }

  public String getMetaDataTitle(){
    return metaDataTitle;
  }

  public String getMetaDataInterpret(){
    return metaDataInterpret;
  }

  /**
   * AsyncTask.execute runs tasks one at a time in call order, so covers are applied in the order
   * their URLs were set. Each cover shows up later through updateMetaDataCover, not before this
   * call returns.
   */
  public void setMetaDataCover(String url){
    this.mediaPlayerCover = new MediaPlayerCover(this);
    this.mediaPlayerCover.execute(url);
  }

  public void setMetaDataDuration(long durationInMS){
    if(this.metadataBuilder ==null) {
      this.metadataBuilder = new MediaMetadata.Builder();
    }
    // Stored in the shared builder so later title or cover pushes keep this duration.
    metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, durationInMS);
    mediaSession.setMetadata(metadataBuilder.build());
  }

  public void updateMetaDataCover(Bitmap image){
    currentCover = image;

    // update notification
    this.buildNotification(linkedService.isPlaying(),-1);
    // update meta data
    if(this.metadataBuilder ==null) {
      this.metadataBuilder = new MediaMetadata.Builder();
    }
    metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,image);
    mediaSession.setMetadata(metadataBuilder.build());
  }


  public void stopService(){
    this.linkedService.stopSelf();
  }

  /**
   * Publishes PLAYING or PAUSED at the given position with speed 1. PlaybackState treats the
   * position as milliseconds, so setCurrentTime(30000, true) means playing at 30 seconds.
   */
  public void setCurrentTime(long currentTime, boolean isPlaying){
    if(this.playbackStateBuilder == null){
      this.playbackStateBuilder = new PlaybackState.Builder();
    }

    int state = PlaybackState.STATE_PAUSED;

    if(isPlaying){
      state = PlaybackState.STATE_PLAYING;
    }
    this.playbackStateBuilder.setState(state,currentTime,1);
    // Seeking is advertised only for stream types above zero, the same test that shows the
    // previous and next buttons.
    if(linkedService.getStreamType() > 0){
      this.playbackStateBuilder.setActions(
        PlaybackState.ACTION_PAUSE
          | PlaybackState.ACTION_PLAY
          | PlaybackState.ACTION_SEEK_TO);
    }else{
      this.playbackStateBuilder.setActions(
        PlaybackState.ACTION_PAUSE
          | PlaybackState.ACTION_PLAY
      );
    }
    mediaSession.setPlaybackState(this.playbackStateBuilder.build());
  }

  /**
   * Takes effect on the next buildNotification, because the current notification is not rebuilt
   * here.
   */
  public void enableNext(boolean enabled){
    nextEnabled = enabled;
  }

  public void enablePrevious(boolean enabled){
    previousEnabled = enabled;
  }

  /**
   * Replaces the service used for stream type, play state, stopping and the foreground start.
   */
  public void linkService(MediaPlayerService service){
    this.linkedService = service;
  }

  public void setMediaSession(MediaSession mediaSession){
    this.mediaSession = mediaSession;
  }
}
