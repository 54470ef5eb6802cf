/*
 * Android bound service that routes start and stop requests to one of three stream players, chosen
 * by a codec string. It holds the playback state, buffer percent and status message that those
 * players report back. Clients reach it through the binder returned from onBind, which forwards
 * each call to the service's own methods. State changes are also pushed to a single static
 * PlayerUI, which must be registered before playback begins. Each start first stops the player
 * that the previous codec selected.
 */
package com.evvirix.webradio.android;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.spoledge.aacplayer.AACPlayer;

/**
 * PlayerService is a service that runs in the background and is responsible of the
 * playback of music.
 *
 */
public class PlayerService extends Service {
    private static final String LOG_TAG = "PlayerService";

    // Define constants for the various states of the media player.
    public static final int PLAYER_STATE_STOPPED = 0;  
    public static final int PLAYER_STATE_PLAYING = 1;
    public static final int PLAYER_STATE_BUFFERING = 2;
    public static final int PLAYER_STATE_ENQUEDREQUEST = 3;  
    public static final int PLAYER_STATE_ENQUEDREQUEST_CANCELED = 4;  
    /**
     * This field is shared by all instances. setPlayerState dereferences it, so a state change
     * before setPlayerUI throws NullPointerException.
     */
    private static PlayerUI singletonPlayerUI;
    
    private AACPlayer aacPlayer;
    /**
     * Codec of the latest start request. playerStop uses it to pick which player to stop, and it
     * is never cleared.
     */
    private String codec;
    private AACFileChunkPlayer aacFileChunkPlayer;
    private MP3MediaPlayer3 mp3MediaPlayer;
  
    private final Handler handler = new Handler(); 
    private int currentPlayerState = PLAYER_STATE_STOPPED;
    private int currentBufferPercent = 0;
    private String lastStatusMessage = null;
    
    public static void setPlayerUI(PlayerUI playerUI) {
    	PlayerService.singletonPlayerUI = playerUI;
    }

    /**
     * Buffer percent and status message are only stored for clients to poll, but a state change is
     * also pushed to the UI at once.
     */
    public void setPlayerState(int newState) {
    	currentPlayerState = newState;
    	
    	singletonPlayerUI.showPlayerState(newState);
    	
    }
    
    public int getPlayerState() {
    	return currentPlayerState;
    }
    
    public void setStatusMessage(String message) {
    	lastStatusMessage = message;
    }
    
    public String getStatusMessage() {
    	return lastStatusMessage;
    }
    
    public void setBufferPercent(int percent) {
    	currentBufferPercent = percent; 
    }
    
    public int getBufferPercent() {
    	return currentBufferPercent;
    }
    
    /**
     * The playback position is not tracked; always returns -1.
     */
    public long getPosition() {
    	return -1;
    }
    
    /**
     * playerStop has to run before codec is overwritten so that it stops the player of the
     * previous codec; for example, switching from mp3 to aac stops the MP3 player first. An
     * unknown codec starts nothing but is still recorded, and a null codec throws at equals.
     */
    public void playerStart(String shoutcastURL, String codec) {
    	// first of all stop any running player
    	this.playerStop();
    	this.codec = codec;
    	// The aac and mp3 players are created on first use and reused on later starts.
    	if (codec.equals("aac")) {
    		if (this.aacFileChunkPlayer == null) 
    			this.aacFileChunkPlayer = new AACFileChunkPlayer(this, 8192, 8192);
    		aacFileChunkPlayer.playerStart(shoutcastURL);
    	} else if (codec.equals("aac_native")) {
    		if (aacPlayer == null) 
    			aacPlayer = new AACPlayer(this);
    		aacPlayer.playAsync(shoutcastURL, AACPlayer.Quality.LOW_32);
    	} else if (codec.equals("mp3")) {
    		if (this.mp3MediaPlayer == null) 
    			this.mp3MediaPlayer = new MP3MediaPlayer3(this);
    		mp3MediaPlayer.playerStart(shoutcastURL, codec);
    	}
    }
    
    public void playerStop() {
	    if (this.codec != null) {
	    	if (codec.equals("aac") && this.aacFileChunkPlayer != null) {
	    		aacFileChunkPlayer.playerStop();
	    	} else if (codec.equals("aac_native") && aacPlayer != null) {
	    		aacPlayer.stop();
	    		aacPlayer = null;
	    	} else if (codec.equals("mp3") && mp3MediaPlayer != null) {
	    		mp3MediaPlayer.playerStop();
	    	}
	    }
    }
    
	@Override 
    public void onCreate() {
    	Log.d(LOG_TAG, "onCreate");
    }
	
    @Override
    public void onDestroy() {
    	Log.d(LOG_TAG, "onDestroy");
    	// No client can stop the player after this, so it is stopped here.
    	playerStop();
    }

    @Override
    public IBinder onBind(Intent intent) {
    	Log.d(LOG_TAG, "onBind");
    	
    	// Return the interface IPlayerService.Stub that the client can use
    	// to interact with the service.
        return this.binder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	Log.d(LOG_TAG, "onUnbind");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }
    
    /**
     * The IPlayerService.Stub defines the interface that will be returned on onBind
     */
    private final IPlayerService.Stub binder = new IPlayerService.Stub() {
    	public void playerStart(String shoutcastURL, String codec) {
    		PlayerService.this.playerStart(shoutcastURL, codec);
    	}
    	
    	public void playerStop() {
    		PlayerService.this.playerStop();
    	}
    	
    	public int getPlayerState() {
    		return PlayerService.this.getPlayerState();
    	}
    	
    	public String getStatusMessage() {
    		return PlayerService.this.getStatusMessage();
    	}
    	
    	public long getPosition() {
    		return PlayerService.this.getPosition();
    	}
    	
    	public int getBufferPercent() {
    		return PlayerService.this.getBufferPercent();
    	}
    	
    	
    };
}
