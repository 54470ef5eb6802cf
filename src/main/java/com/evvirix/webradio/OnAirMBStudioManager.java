/*
 * Polls a text file on remoteDomain and, in model 0, treats its whole body as the artist and
 * leaves the title empty. A random r query parameter makes each request URL differ. The result is
 * copied into the shared onAirBean, and onAirUpdated is set only when the artist or title changed.
 */
package com.evvirix.webradio;

import com.evvirix.utils.Http;

public class OnAirMBStudioManager extends OnAirManager {
  private String remoteDomain, onAirTxtPath;
  private int onAirTxtModel;
  private String onAirJpgPath;

  public OnAirMBStudioManager( SourceManager sourceManager, int channelIndex, String remoteDomain, String onAirTxtPath, int onAirTxtModel, String onAirJpgPath) {
    super(sourceManager, channelIndex);
    this.remoteDomain = remoteDomain;
    this.onAirTxtPath = onAirTxtPath;
    this.onAirTxtModel = onAirTxtModel; // 0 = only artist
    this.onAirJpgPath = onAirJpgPath;
  }

  @Override
  protected void doUpdate() {
    lastStatusMsg = "req " + updateCounter + " dispatched";

    String onAir = Http.getHttpText(remoteDomain + "/" + onAirTxtPath + "?r=" + Math.round(Math.random()*100000000));

    if (onAir == null ){
      lastStatusMsg = "req " + updateCounter + " error";
    } else {

      String albumUrl, artist = "", title = "";

      // Any model other than 0 leaves both artist and title empty.
      if (onAirTxtModel == 0) {
        artist = onAir;
      }

      // album urls
      albumUrl = "";
      if (onAirJpgPath != null) {
        // Unlike the text URL, no slash is inserted here, so onAirJpgPath must begin with one if
        // the path needs it.
        albumUrl = remoteDomain + onAirJpgPath;
      }

      if (artist.equals(onAirBean.artist) && title.equals(onAirBean.title)) {
        lastStatusMsg = "req " + updateCounter + " completed";
      } else {
        onAirBean.title = title;
        onAirBean.artist = artist;
        onAirBean.albumUrl = albumUrl;
        onAirUpdated = true;
        lastStatusMsg = "req " + updateCounter + " completed (!)";
      }
    }
  }

}
