package de.solrerel.app.plugins.mediaplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URL;

/**
 * Downloads a cover image off the main thread and hands the decoded bitmap to the notification.
 */
public class MediaPlayerCover extends AsyncTask<String, String, Bitmap> {
  MediaPlayerNotification mediaPlayerNotification;
  public MediaPlayerCover(MediaPlayerNotification mediaPlayerNotification) {
    this.mediaPlayerNotification = mediaPlayerNotification;
  }

  @Override
  protected Bitmap doInBackground(String... params) {
    try {
      // Only the first parameter is read, as the image URL.
      URL imageURL = new URL(params[0]);
      Bitmap image = BitmapFactory.decodeStream(imageURL.openStream());
      // The cover is pushed from the background thread; the task result itself is always null.
      this.mediaPlayerNotification.updateMetaDataCover(image);
    } catch (IOException ex) {
      // A failed download only logs, so the previous cover stays in place.
      Log.i("ndrPlayer", ex.getMessage());
    }

    return null;
  }

}
