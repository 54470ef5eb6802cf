/*
 * Plays a stream URL through one Android MediaPlayer and reports state, buffer percent and status
 * text to a PlayerService. playerStart tears down any earlier playback, checks the URL, and picks
 * either the URL itself or a local StreamProxy address as the data source. It then prepares the
 * player synchronously. The MediaPlayer callbacks forward results to the service: onPrepared
 * starts playback, onError and onCompletion set STOPPED, and buffering progress is passed through.
 * playerStop stops both the player and the proxy.
 */
package com.evvirix.webradio.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class MP3MediaPlayer
implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
	
	private static final String LOG = "MP3MediaPlayer";
	private PlayerService playerService;
	/**
	 * Created once in the constructor and reused for every station; playerStart resets it rather
	 * than replacing it, so the listeners registered here stay in place.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Non-null only while proxied playback is set up; both playerStart and playerStop clear it, so
	 * each proxied start creates a fresh proxy.
	 */
	private StreamProxy streamProxy;

	public MP3MediaPlayer(PlayerService playerService) {
		this.playerService = playerService;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
	}

	public void playerStart(String shoutcastUrl, String codec) {
		Log.d(LOG, "shoutcastUrl: " + shoutcastUrl);
		Log.d(LOG, "codec: " + codec);

		// BUFFERING holds until onPrepared sets PLAYING or a failure below sets STOPPED.
		playerService.setPlayerState(PlayerService.PLAYER_STATE_BUFFERING);
		playerService.setBufferPercent(0);
		playerService.setStatusMessage(null);

		// Teardown order is stop, then drop the proxy, then reset, which returns the player to the
		// idle state where setDataSource is allowed again; each step ignores IllegalStateException
		// because the player may not be in a state that permits it, for example on the first call.
		try {
			if (mediaPlayer != null)
				mediaPlayer.stop();
		} catch (IllegalStateException e) {}
		try {
			if (streamProxy != null) {
				streamProxy.stop();
				streamProxy = null;
			}
		} catch (IllegalStateException e) {}
		try {
			if (mediaPlayer != null)
				mediaPlayer.reset();
		} catch (IllegalStateException e) {}

		
		try {
			// Only validates the URL; a malformed one ends in the catch below
			new URL(shoutcastUrl);

			// Log some information about the device
			Log.d(LOG, "Device: " + Build.DEVICE + ", " + Build.MODEL + ", "
					+ Build.MANUFACTURER);
			Log.d(LOG, "SDK Version " + Build.VERSION.SDK);

			boolean useStreamProxy = false;

			// SDK versions below 8, and Samsung devices on SDK 8, play through the local StreamProxy
			int sdkVersion = 0;
			// A non-numeric SDK string leaves sdkVersion at 0, which selects the proxy.
			try {
				sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			} catch (NumberFormatException nfe) {
			}

			// For example, SDK 8 with manufacturer "Samsung" lowercases to samsung and uses the
			// proxy, while SDK 9 on any device plays the URL directly.
			if (sdkVersion < 8
					|| (sdkVersion == 8 && Build.MANUFACTURER != null && Build.MANUFACTURER
							.toLowerCase().equals("samsung"))) {
				useStreamProxy = true;
			}

			String dataSource;
			if (useStreamProxy) {
				if (streamProxy == null) {
					streamProxy = new StreamProxy();
					streamProxy.init();
					streamProxy.start();
				}
				dataSource = String.format("http://127.0.0.1:%d/%s", streamProxy
						.getPort(), shoutcastUrl);
			} else {
				dataSource = shoutcastUrl;
			}

			Log.d(LOG, "setDataSource: " + dataSource);
			mediaPlayer.setDataSource(dataSource);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			Log.d(LOG, "Preparing: " + dataSource + ", proxy: " + useStreamProxy);
			playerService.setStatusMessage("preparing: " + dataSource + ", proxy: " + useStreamProxy);
			// Blocks the calling thread until the player is prepared or fails; each failure lands
			// in a catch below that sets STOPPED with a message.
			mediaPlayer.prepare(); // might take long! (for buffering, etc)
		} catch (MalformedURLException mue) {
			playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
			playerService.setStatusMessage("Error parsing URL (" + shoutcastUrl + "): " + mue.toString() + "\n");
		} catch (IllegalArgumentException iae) {
			playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
			playerService.setStatusMessage("IllegalArgumentException: " + iae.toString() + "\n");
		} catch (IllegalStateException iae2) {
			playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
			playerService.setStatusMessage("IllegalStateException: " + iae2.toString() + "\n");
		} catch (IOException ioe) {
			playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
			playerService.setStatusMessage("IOException: " + ioe.toString() + "\n");
		} catch (Throwable all) {
			playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
			playerService.setStatusMessage("IOException: " + all.toString() + "\n");
		}

	}
	
	/**
	 * Unlike playerStart, this does not reset the player; the next playerStart does that before
	 * setting a new data source.
	 */
	public void playerStop() {
		try {
			if (this.mediaPlayer != null) {
				mediaPlayer.stop();
			}
		} catch (IllegalStateException e) {
		}

		try {
			if (this.streamProxy != null) {
				streamProxy.stop();
				streamProxy = null;
			}
		} catch (IllegalStateException e) {
		}
		playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
	}

	public void onPrepared(MediaPlayer mp) {
		// Playback starts only from this callback, which also moves BUFFERING to PLAYING.
		this.mediaPlayer.start();
		playerService.setPlayerState(PlayerService.PLAYER_STATE_PLAYING);
		playerService.setStatusMessage("started");
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
		playerService.setStatusMessage("Error contacting server");
		// Returning false makes MediaPlayer also call onCompletion, which sets STOPPED again.
		return false;
	}

	public void onCompletion(MediaPlayer mp) {
		playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
	}

	/**
	 * Percent is forwarded unchanged; playerStart sets it back to 0 for each new stream.
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		playerService.setBufferPercent(percent);		
	}

}
