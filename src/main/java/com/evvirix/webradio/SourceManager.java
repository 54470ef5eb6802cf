/*
 * Supplies the stream URL, sid, codec and type for each channel, either from the hard-coded arrays
 * passed to the constructor or from a text config fetched over HTTP. startDynamicConfig switches
 * the getters to the fetched list and starts a timer that retries doUpdate until a fetch parses or
 * maxRetry attempts fail; after that failure the getters fall back to the arrays. Until the config
 * is ready in dynamic mode, the getters return null or -1, which the on-air pollers treat as not
 * ready. sourceBeanReady and maxRetryError are volatile because the timer thread writes them and
 * other threads read them.
 */
package com.evvirix.webradio;

import com.evvirix.utils.Http;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SourceManager {

  private Timer retryTimer;
  private TimerTask retryTimerTask;

  /**
   * Parallel arrays, indexed by channel.
   */
  private String[] sourceUrlHardcoded, sourceCodecHardcoded, sourceTypeHardcoded;
  private int[] sourceSidHardcoded;
  private boolean dynamicConfigEnabled;

  protected ArrayList<SourceBean> sourceBeans;
  protected volatile boolean sourceBeanReady;
  protected String sourceConfigUrl;
  protected String lastStatusMsg;
  private volatile boolean maxRetryError;
  private int maxRetry, retryCounter;

  public SourceManager( String[] sourceUrlHardcoded, int[] sourceSidHardcoded, String[] sourceCodecHardcoded, String[] sourceTypeHardcoded ) {
    this.sourceUrlHardcoded = sourceUrlHardcoded;
    this.sourceSidHardcoded = sourceSidHardcoded;
    this.sourceCodecHardcoded = sourceCodecHardcoded;
    this.sourceTypeHardcoded = sourceTypeHardcoded;
    dynamicConfigEnabled = false;
    sourceBeans = null;
    sourceBeanReady = false;
    maxRetryError = false;
    this.lastStatusMsg = "source manager created";
  }

  public String getSourceUrl(int channelIndex) {
    // Hard-coded values are used when dynamic config was never started or has given up. Otherwise
    // only a parsed list answers, and an index past its end gives null.
    if ( !dynamicConfigEnabled || isMaxRetryError() ) {
      if (channelIndex < sourceUrlHardcoded.length)
        return sourceUrlHardcoded[channelIndex];
      else
        return null;
    }
    else if (isSourceBeanReady() && channelIndex < sourceBeans.size())
      return sourceBeans.get(channelIndex).sourceUrl;
    else
      return null;
  }

  public int getSourceSid(int channelIndex) {
    if ( !dynamicConfigEnabled || isMaxRetryError() ) {
      // The bound is checked against sourceUrlHardcoded, so sourceSidHardcoded must be at least as
      // long as sourceUrlHardcoded.
      if (channelIndex < sourceUrlHardcoded.length)
        return sourceSidHardcoded[channelIndex];
      else
        return -1;
    }
    else if (isSourceBeanReady() && channelIndex < sourceBeans.size())
      return sourceBeans.get(channelIndex).sourceSid;
    else
      return -1;
  }

  public String getSourceCodec(int channelIndex) {
    if ( !dynamicConfigEnabled || isMaxRetryError() ) {
      if (channelIndex < sourceCodecHardcoded.length)
        return sourceCodecHardcoded[channelIndex];
      else
        return null;
    }
    else if (isSourceBeanReady() && channelIndex < sourceBeans.size())
      return sourceBeans.get(channelIndex).sourceCodec;
    else
      return null;
  }

  public String getSourceType(int channelIndex) {
    if ( !dynamicConfigEnabled || isMaxRetryError() ) {
      if (channelIndex < sourceTypeHardcoded.length)
        return sourceTypeHardcoded[channelIndex];
      else
        return null;
    }
    else if (isSourceBeanReady() && channelIndex < sourceBeans.size())
      return sourceBeans.get(channelIndex).sourceType;
    else
      return null;
  }

  /**
   * Counts only the dynamically loaded list, so in hard-coded mode this returns 0.
   */
  public int getSourceCount() {return ( !isSourceBeanReady() ? 0 : sourceBeans.size() );}
  public SourceBean getSourceBean(int channelIndex) {return ( isSourceBeanReady() && channelIndex < sourceBeans.size() ? sourceBeans.get(channelIndex) : null);}
  public Boolean isSourceBeanReady() {return sourceBeanReady;}
  public String getLastStatusMsg() {return lastStatusMsg;}
  public boolean isMaxRetryError() {return maxRetryError;}

  /**
   * The first attempt runs at once, then every interval milliseconds.
   */
  public void startDynamicConfig(String sourceConfigUrl, int interval, int maxRetry) {
    lastStatusMsg = "start dynamic config";
    // This is set before the timer starts, so from now on the getters return null until the first
    // fetch parses.
    dynamicConfigEnabled = true;
    this.sourceConfigUrl = sourceConfigUrl;
    retryCounter = 0;
    this.maxRetry = maxRetry;
    maxRetryError = false;
    // Stops any previous timer so only one retry loop runs; the new timer then replaces it.
    stopDynamicConfig();
    retryTimer = new Timer();
    // A TimerTask can be scheduled only once, so each start makes a new one.
    retryTimerTask = new TimerTask() {
      @Override
      public void run() {updateOnTimedEvent();}
    };
    retryTimer.scheduleAtFixedRate(retryTimerTask, 0, interval);
  }

  public void stopDynamicConfig() {
    try {
      if (retryTimer != null)
        retryTimer.cancel();
    } catch (Exception e) {}
  }

  private void updateOnTimedEvent() {
    doUpdate();
  }

  protected void doUpdate() {
    retryCounter++;
    // The counter increments before the check. With maxRetry 3, ticks 1 to 3 make requests and
    // tick 4, unless one of them loaded the config, stops the timer and switches the getters to
    // hard-coded values.
    if (retryCounter > maxRetry && !isSourceBeanReady()) {
      stopDynamicConfig();
      maxRetryError = true;
      lastStatusMsg = "max retry error";
      return;
    }

    // Once the config is loaded, the next tick stops the timer instead of fetching again.
    if (isSourceBeanReady()) {
      stopDynamicConfig();
      lastStatusMsg = "req " + retryCounter + " aborted: dynamic config stopped";
      return;
    }

    lastStatusMsg = "req " + retryCounter + " dispatched";

    String sourceData = Http.getHttpText( sourceConfigUrl );
    if (sourceData == null) {
      lastStatusMsg = "req " + retryCounter + " error: no data!";
      return;
    }

    // source data obtained
    if (isSourceBeanReady()) return; // double check retry

    // Splitting on each CR or LF turns CRLF into an empty line in between. Lines that do not start
    // with one of the five keys, including those empty ones, are dropped.
    String[] splits = sourceData.split("\r|\n");
    ArrayList<String> data = new ArrayList<String>(splits.length);
    for (int i=0; i < splits.length; i++) {
      if (    splits[i].indexOf("channel:") == 0
        ||  splits[i].indexOf("decoder:" ) == 0
        ||  splits[i].indexOf("kbps:"    ) == 0
        ||  splits[i].indexOf("url:"     ) == 0
        ||  splits[i].indexOf("delay:"   ) == 0)
        data.add(splits[i]);
    }
    // Each channel needs exactly five key lines: for example, 10 lines make two channels, while 11
    // lines fail.
    if (data.size() % 5 != 0) {
      lastStatusMsg = "req " + retryCounter + " error: data.Count % 5 failed!";
      return;
    }

    ArrayList<SourceBean> sourceBeans = new ArrayList<SourceBean>();
    boolean parseCorrect = true;
    for (int i=0; parseCorrect && i < data.size(); i+=5) {
      // The keys must come in the order channel, decoder, kbps, url, delay for each channel. The
      // substring offsets below are the key lengths: channel: and decoder: are 8, kbps: is 5, url:
      // is 4 and delay: is 6.
      if (    data.get(i+0).indexOf("channel:") == 0
        &&  data.get(i+1).indexOf("decoder:" ) == 0
        &&  data.get(i+2).indexOf("kbps:"    ) == 0
        &&  data.get(i+3).indexOf("url:"     ) == 0
        &&  data.get(i+4).indexOf("delay:"   ) == 0 )
      {
        SourceBean sourceBean = new SourceBean();
        sourceBean.channelName = data.get(i  )   .substring(8).trim();
        sourceBean.sourceCodec = data.get(i+1).substring(8).trim();
        // A kbps or delay that is not a number fails the attempt like a key out of order.
        try {
          sourceBean.kbps        = Integer.parseInt(data.get(i+2).substring(5).trim());
          sourceBean.sourceUrl   = data.get(i+3).substring(4).trim();
          sourceBean.delay       = Integer.parseInt(data.get(i+4).substring(6).trim());
        } catch (NumberFormatException e) {
          parseCorrect = false;
        }
        sourceBeans.add(sourceBean);
      }
      else parseCorrect = false;
    }
    // A failed parse discards the whole list, and the next tick tries again.
    if (!parseCorrect) {
      lastStatusMsg = "req " + retryCounter + " error: parse error!";
      return;
    }

    // The list is assigned before the volatile flag is set, so a thread that sees sourceBeanReady
    // as true also sees the list.
    this.sourceBeans = sourceBeans;
    sourceBeanReady = true;
    maxRetryError = false;
    lastStatusMsg = "req " + retryCounter + " completed, source beans ready!";

  }

}
