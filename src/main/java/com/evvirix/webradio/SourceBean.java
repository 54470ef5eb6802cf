/*
 * Per-channel stream settings filled by SourceManager from the config text. sourceSid defaults to
 * -1, the value callers read as no sid.
 */
package com.evvirix.webradio;

public class SourceBean {
  public String channelName = null, sourceUrl = null, sourceType = null, sourceCodec = null;
  public int sourceSid = -1, kbps, delay;

  public String toString() {
    return "channel: "+channelName+", source: "+sourceUrl+", sid: "+sourceSid+", codec: "+sourceCodec+", kbps: "+kbps+", delay: "+delay;
  }

}
