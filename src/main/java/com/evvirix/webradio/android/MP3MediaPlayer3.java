/*
 * Plays an MP3 stream through Android's MediaPlayer and reports its progress into a PlayerService.
 * The constructor registers this object as the player's prepared, completion, error and buffering
 * listener, so the callbacks and the start and stop calls all write to the same service state.
 * playerStart resets the player, sets the URL and prepares it. onPrepared then starts playback and
 * marks the service PLAYING, while errors, completion and playerStop mark it STOPPED.
 */
package com.evvirix.webradio.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class MP3MediaPlayer3 
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener
{

	private static final String LOG = "MP3MediaPlayer3";
	
	private PlayerService playerService;
	private MediaPlayer mediaPlayer;
	
	/**
	 * One MediaPlayer is created here and kept for the object's lifetime; playerStart resets and
	 * reuses it rather than replacing it.
	 */
	public MP3MediaPlayer3(PlayerService playerService) {
		this.playerService = playerService;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}
	
	/**
	 * The service is first set to BUFFERING at 0 percent with no message, so a polling client sees
	 * a fresh start rather than the previous stream's state. Every failure below sets the state
	 * back to STOPPED and stores the exception text as the status message.
	 */
	public void playerStart(String shoutcastUrl, String codec) {
		Log.d(LOG, "shoutcastUrl: " + shoutcastUrl);
		Log.d(LOG, "codec: " + codec);

		playerService.setPlayerState(PlayerService.PLAYER_STATE_BUFFERING);
		playerService.setBufferPercent(0);
		playerService.setStatusMessage(null);

    	// Stop and reset each get their own try. Stop throws IllegalStateException in states where
    	// stopping is not allowed, such as a new player, and catching it separately still lets
    	// reset return the player to the idle state that setDataSource requires.
    	try {
    	    if (mediaPlayer != null)
    	    	mediaPlayer.stop();
    	} catch (IllegalStateException e) {  }
    	try {
    	    if (mediaPlayer != null)
    	    	mediaPlayer.reset();
    	} catch (IllegalStateException e) {  }
    	    
    	try {
	        // validates the URL; throws MalformedURLException if invalid
	        new URL(shoutcastUrl);
	    	Log.d(LOG, "setDataSource: " + shoutcastUrl);
	        mediaPlayer.setDataSource(shoutcastUrl);
	
	        
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        
	        Log.d(LOG, "Preparing: " + shoutcastUrl);
	        playerService.setStatusMessage("preparing: " + shoutcastUrl);
	        
	        // Prepare is synchronous, so this blocks the calling thread until the stream is ready
	        // or an exception is thrown.
	        mediaPlayer.prepare();
	
    	} catch (MalformedURLException e) {
    		playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
    		playerService.setStatusMessage("Error parsing URL (" + shoutcastUrl + "): " + e.toString() + "\n");
        } catch (IllegalArgumentException e) {
        	playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
        	playerService.setStatusMessage("IllegalArgumentException: " + e.toString() + "\n");
        } catch (IllegalStateException e) {
        	playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
        	playerService.setStatusMessage("IllegalStateException: " + e.toString() + "\n");
        } catch (IOException e) {
        	playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
        	playerService.setStatusMessage("IOException: " + e.toString() + "\n");
        } catch (Throwable e) {
        	playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
        	playerService.setStatusMessage("IOException: " + e.toString() + "\n");
        }
	}
	
	/**
	 * The player is not reset here; the next playerStart does that. The state becomes STOPPED even
	 * if stop threw.
	 */
	public void playerStop() {
        try {
            if (mediaPlayer != null)
            	mediaPlayer.stop();
        } catch (IllegalStateException e) {  }
		playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer.start();
		playerService.setPlayerState(PlayerService.PLAYER_STATE_PLAYING);
		playerService.setStatusMessage("started");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
		playerService.setStatusMessage("Error contacting server");
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		playerService.setBufferPercent(percent);
	}


}
