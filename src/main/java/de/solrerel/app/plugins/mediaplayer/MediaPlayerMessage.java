/*
 * Mutable holder passed as Message.obj between the player plugin and its service. Each plugin call
 * sets only a few fields, and the rest keep the defaults declared here.
 */
package de.solrerel.app.plugins.mediaplayer;

public class MediaPlayerMessage {
  public String url = "";
  public boolean onDemand = false;
  /**
   * Whether the previous or next button is shown (setPreviousButton, setNextButton).
   */
  public boolean enabled = true;
  public String cover = "";
  public String title = "";
  public String httpUserAgent = "";
  public String interpret = "";

  public int position = 0;
  public int seconds = 0;
  public float speed = 1;

  public int state = 0;
  public double currentTime = 0;
  public double duration = 0;
}
