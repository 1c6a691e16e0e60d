/*
 * Logs the given string under the Echo tag and returns it unchanged.
 */
package de.solrerel.app.plugins.mediaplayer;

import android.util.Log;

public class MediaPlayer {

  public String echo(String value) {
    Log.i("Echo", value);
    return value;
  }

}
