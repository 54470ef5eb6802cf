/*
 * Polls regiaDomain+regiaPath for a text record and takes the part before the first '##########'
 * separator. That part is split on 'a@@@@@@@@z' into fields: index 0 is the title, 1 the artist
 * and 4 an album image name. A changed title or artist sets onAirUpdated, while the album URL is
 * rewritten on every successful poll and falls back to albumDefault.
 */
package com.evvirix.webradio;

import com.evvirix.utils.Http;

public class OnAirSAMManager extends OnAirManager {
  private String regiaDomain, regiaPath, albumPath, albumDefault;

  public OnAirSAMManager( SourceManager sourceManager, int channelIndex, String regiaDomain, String regiaPath, String albumPath, String albumDefault) {
    super(sourceManager, channelIndex);
    this.regiaDomain = regiaDomain;
    this.regiaPath = regiaPath;
    this.albumPath = albumPath;
    this.albumDefault = albumDefault;
  }

  @Override
  protected void doUpdate() {
    lastStatusMsg = "req " + updateCounter + " dispatched";

    String regia = Http.getHttpText(regiaDomain + regiaPath + "?r=" + Math.round(Math.random()*100000000));

    if (regia != null && regia.indexOf("##########") != -1) {
      // A limit of 99 keeps trailing empty fields. For example, "Songa@@@@@@@@zBand##########x"
      // gives history ["Song","Band"], so the title is Song, the artist is Band, and with fewer
      // than five fields the default album is used.
      String[] splits = regia.split("##########", 99);
      if (splits[0].indexOf("a@@@@@@@@z") == -1){
        lastStatusMsg = "req " + updateCounter + " error";
      } else {
        String[] history = splits[0].split("a@@@@@@@@z", 99);
        
        if (history.length > 0 && !history[0].equals(onAirBean.title)) {
          onAirBean.title = history[0];
          onAirUpdated = true;
        }        
        if (history.length > 1 && !history[1].equals(onAirBean.artist)) {
          onAirBean.artist = history[1];
          onAirUpdated = true;
        }
        
        if (history.length > 4 && !history[4].equals("")) {
          onAirBean.albumUrl = regiaDomain + albumPath + history[4];
        } else {
          onAirBean.albumUrl = regiaDomain + albumPath + albumDefault;
        }
        
        // onAirUpdated may still be true from an earlier poll nobody read, so "(!)" repeats until
        // getOnAirBean is called.
        if (onAirUpdated) {
          lastStatusMsg = "req " + updateCounter + " completed (!)";
        } else {
          lastStatusMsg = "req " + updateCounter + " completed";
        }
      }
    } else {
      lastStatusMsg = "req " + updateCounter + " error"; 
    }
  }

}
