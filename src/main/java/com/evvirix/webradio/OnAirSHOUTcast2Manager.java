/*
 * Polls the stats page of this channel's stream, using the URL and sid from SourceManager. It
 * takes the text between the <SONGTITLE> tags and splits it at the first '-' into artist and
 * title. Polls are skipped until both the URL and the sid are known, and the header map is built
 * on first use and then reused.
 */
package com.evvirix.webradio;

import com.evvirix.utils.Http;

import java.util.HashMap;
import java.util.Map;

public class OnAirSHOUTcast2Manager extends OnAirManager {
  private Map<String,String> requestHeaders;
  private String onAirJpgUrl;

  public OnAirSHOUTcast2Manager( SourceManager sourceManager, int channelIndex, String onAirJpgUrl) {
    super(sourceManager, channelIndex);
    this.onAirJpgUrl = onAirJpgUrl;
  }

  @Override
  protected void doUpdate() {
    String shoutcastUrl = sourceManager.getSourceUrl(channelIndex);
    int shoutcastSid = sourceManager.getSourceSid(channelIndex);
    if ( shoutcastUrl == null || shoutcastSid == -1 ) {
      lastStatusMsg = "req " + updateCounter + " aborted: shoutcast url not ready!";
    } else {
      lastStatusMsg = "req " + updateCounter + " dispatched";

      if (requestHeaders == null) {
        requestHeaders = new HashMap<String, String>();
        requestHeaders.put("User-Agent", "Minicaster+Relay+(Mozilla)+www.draftlight.net");
      }

      String xml = Http.getHttpText(shoutcastUrl + "/stats?sid=" + shoutcastSid, requestHeaders);

      if (xml == null ){
        lastStatusMsg = "req " + updateCounter + " error";
      } else {

        String artist = "", title = "", artisttitle;
        int i, j;

        // artist - title
        i = xml.indexOf("<SONGTITLE>");
        j = xml.indexOf("</SONGTITLE>");
        // 11 is the length of "<SONGTITLE>", so j < i+11 rejects a closing tag found before the
        // opening one ends. Returning here leaves onAirBean untouched.
        if (i == -1 || j == -1 || j < i + 11) {
          lastStatusMsg = "req " + updateCounter + " error";
          return;
        }
        artisttitle = xml.substring(i+11, j);
        // Only the first hyphen splits: "A - B - C" gives artist "A" and title "B - C". With no
        // hyphen, the whole text becomes the title and the artist stays empty.
        i = artisttitle.indexOf('-');
        if (i == -1) {
          title = artisttitle;
        } else {
          artist = artisttitle.substring(0, i).trim();
          title = artisttitle.substring(i+1).trim();
        }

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
