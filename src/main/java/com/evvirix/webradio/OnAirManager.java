/*
 * Base class for now-playing pollers. startUpdate resets the shared onAirBean and the counter,
 * then a java.util.Timer thread calls doUpdate every interval ms after delay, incrementing
 * updateCounter before each call. Subclasses write onAirBean and set onAirUpdated; callers check
 * isOnAirUpdated, and getOnAirBean clears the flag, so each change is reported once. getOnAirBean
 * returns null until startUpdate has run.
 */
package com.evvirix.webradio;

import java.util.Timer;
import java.util.TimerTask;

abstract public class OnAirManager {

  private Timer updateTimer = null;
  private TimerTask updateTimerTask;

  protected SourceManager sourceManager;
  protected boolean onAirUpdated;
  protected OnAirBean onAirBean;
  protected String lastStatusMsg;
  protected int updateCounter, channelIndex;

  public OnAirManager( SourceManager sourceManager, int channelIndex) {
    this.sourceManager = sourceManager;
    this.channelIndex = channelIndex;
    this.lastStatusMsg = "onair manager created";
  }

  /**
   * Reading the bean clears the flag, but the returned object is the live bean that the timer
   * thread keeps writing.
   */
  public OnAirBean getOnAirBean() { 
    onAirUpdated = false;
    return onAirBean; 
  }
  public Boolean isOnAirUpdated() { return onAirUpdated; }
  public int getChannelIndex() {return channelIndex;}
  public String getLastStatusMsg() {return lastStatusMsg;}

  public void startUpdate(int interval, int delay) {
    lastStatusMsg = "start update";
    onAirBean = new OnAirBean();
    onAirUpdated = false;
    updateCounter = 0;
    // Cancelling the old timer first keeps a restart from leaving two timers polling.
    stopUpdate();
    updateTimer = new Timer();
    // A TimerTask can be scheduled only once, so each start makes a new one.
    updateTimerTask = new TimerTask() {
      @Override
      public void run() {updateOnTimedEvent();}
    };
    updateTimer.scheduleAtFixedRate(updateTimerTask, delay, interval);
  }

  public void stopUpdate() {
    try {
      if (updateTimer != null)
        updateTimer.cancel();
    } catch (Exception e) {}
  }

  private void updateOnTimedEvent() {
    updateCounter++;
    doUpdate();
  }

  abstract protected void doUpdate();

}
