/*
 * Mutable now-playing record that the OnAirManager subclasses fill in.
 */
package com.evvirix.webradio;

public class OnAirBean {
  public String title = null, artist = null, albumUrl = null;
}
