/*
 * Downloads an image from a URL on a background thread and decodes it to a bitmap. It then posts
 * the bitmap to the main looper so the linked notification can show it as the cover.
 */
package de.solrerel.app.plugins.mediaplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MediaPlayerCover extends AsyncTask<String, String, Bitmap> {
  MediaPlayerNotification mediaPlayerNotification;
  public MediaPlayerCover(MediaPlayerNotification mediaPlayerNotification) {
    this.mediaPlayerNotification = mediaPlayerNotification;
  }

  @Override
  protected Bitmap doInBackground(String... params) {
    try {
      // Only params[0] is read. A malformed URL or a failed read ends in the IOException handler,
      // and then no cover is posted at all.
      URL imageURL = new URL(params[0]);
      try (InputStream stream = imageURL.openStream()) {
        Bitmap image = BitmapFactory.decodeStream(stream);
        // The cover is handed to the main thread, which owns the notification; the task result
        // itself is always null.
        new Handler(Looper.getMainLooper()).post(() -> this.mediaPlayerNotification.updateMetaDataCover(image));
      }
    } catch (IOException ex) {
      Log.i("ndrPlayer", ex.getMessage());
    }

    return null;
  }

}
