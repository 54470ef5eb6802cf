/*
 * Polls /7.html on this channel's stream URL from SourceManager and takes the page body. It keeps
 * the last comma-separated field and splits it on '-' into artist and title. Requests wait until
 * SourceManager has a URL, and no sid is used. Changes set onAirUpdated, and the album URL is
 * always the fixed onAirJpgUrl.
 */
package com.evvirix.webradio;

import com.evvirix.utils.Http;

import java.util.HashMap;
import java.util.Map;

public class OnAirSHOUTcastManager extends OnAirManager {
  private Map<String,String> requestHeaders;
  private String onAirJpgUrl;

  public OnAirSHOUTcastManager( SourceManager sourceManager, int channelIndex, String onAirJpgUrl) {
    super(sourceManager, channelIndex);
    this.onAirJpgUrl = onAirJpgUrl;
  }

  @Override
  protected void doUpdate() {
    String shoutcastUrl = sourceManager.getSourceUrl(channelIndex);
    if ( shoutcastUrl == null ) {
      lastStatusMsg = "req " + updateCounter + " aborted: shoutcast url not ready!";
    } else {
      lastStatusMsg = "req " + updateCounter + " dispatched";

      if (requestHeaders == null) {
        requestHeaders = new HashMap<String, String>();
        requestHeaders.put("User-Agent", "Minicaster+Relay+(Mozilla)+www.draftlight.net");
      }

      String shout7 = Http.getHttpText(shoutcastUrl + "/7.html", requestHeaders);

      if (shout7 == null ){
        lastStatusMsg = "req " + updateCounter + " error";
      } else {

        String[] shout7splits;
        String[] splits;

        String artist, title, artisttitle;
        int i, j;

        // artist - title
        i = shout7.indexOf("<body>");
        j = shout7.indexOf("</body>");
        // 6 is the length of "<body>". The cut is made only when an opening tag is present; without
        // a closing tag after it nothing is left, which the comma check below reports as an error.
        if (i != -1)
          shout7 = j > i ? shout7.substring(i+6, j) : "";

        // A body without a comma counts as an error and leaves onAirBean unchanged.
        i = shout7.indexOf(',');
        if (i == -1) {
          lastStatusMsg = "req " + updateCounter + " error";
        } else {
          shout7splits = shout7.split(",", 99);
          // Only the last field is kept, so "x,y,Band - Song" yields "Band - Song", and a title
          // that itself contains a comma is cut at that comma.
          artisttitle = shout7splits[shout7splits.length-1].trim();
          title = "";
          artist = "";

          // Every hyphen splits here and only the first two pieces are kept: "A - B - C" gives
          // artist A and title B, and the C is dropped.
          splits = artisttitle.split("-", 99);
          artist = splits[0].trim();
          if (splits.length > 1)
            title = splits[1].trim();

          // album urls
          onAirBean.albumUrl = onAirJpgUrl;

          if (artist.equals(onAirBean.artist) && title.equals(onAirBean.title)) {
            lastStatusMsg = "req " + updateCounter + " completed";
          } else {
            onAirBean.title = title;
            onAirBean.artist = artist;
            onAirUpdated = true;
            lastStatusMsg = "req " + updateCounter + " completed (!)";
          }
        }
      }
    }
  }

}
