package com.evvirix.webradio.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.conn.ConnectionReleaseTrigger;

import com.evvirix.utils.Http;

/**
 * Plays aac streams that MediaPlayer can't play from the network. A thread of its own downloads the
 * stream into chunk files of chunkSize bytes in the service's cache folder, reading readBufferSize
 * bytes at a time; one MediaPlayer plays the complete chunks one after another. Like MP3MediaPlayer3
 * it reports state, buffer percent and status text to the owning PlayerService.
 */
public class AACFileChunkPlayer
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

	private static final String LOG = "AACFileChunkPlayer";

	private PlayerService playerService;
	private MediaPlayer mediaPlayer;
	private final int readBufferSize;
	private final int chunkSize;

	/**
	 * Each start and stop counts one up; a download thread whose number is no longer current ends.
	 */
	private int generation;
	private InputStream downloadStream;
	private final List<File> chunkFiles = new ArrayList<File>();
	private final LinkedList<File> readyChunks = new LinkedList<File>();
	private File playingChunk;
	private boolean downloadEnded;

	public AACFileChunkPlayer(PlayerService playerService, int readBufferSize, int chunkSize) {
		this.playerService = playerService;
		this.readBufferSize = readBufferSize;
		this.chunkSize = chunkSize;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}

	public synchronized void playerStart(final String shoutcastUrl) {
		Log.d(LOG, "shoutcastUrl: " + shoutcastUrl);
		stopPlayback();
		playerService.setPlayerState(PlayerService.PLAYER_STATE_BUFFERING);
		playerService.setBufferPercent(0);
		playerService.setStatusMessage(null);
		final int downloadGeneration = generation;
		new Thread(new Runnable() {
			public void run() {
				download(shoutcastUrl, downloadGeneration);
			}
		}, LOG).start();
	}

	public synchronized void playerStop() {
		stopPlayback();
		playerService.setPlayerState(PlayerService.PLAYER_STATE_STOPPED);
	}

	/**
	 * Ends the download and the playback and deletes the chunk files.
	 */
	private void stopPlayback() {
		generation++;
		abort(downloadStream);
		downloadStream = null;
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException e) {  }
		try {
			mediaPlayer.reset();
		} catch (IllegalStateException e) {  }
		for (File chunk : chunkFiles)
			chunk.delete();
		chunkFiles.clear();
		readyChunks.clear();
		playingChunk = null;
		downloadEnded = false;
	}

	private synchronized void stopWithMessage(int downloadGeneration, String message) {
		if (downloadGeneration == generation)
			stopWithMessage(message);
	}

	private void stopWithMessage(String message) {
		playerStop();
		playerService.setStatusMessage(message);
	}

	private void download(String shoutcastUrl, int downloadGeneration) {
		InputStream in = Http.getHttpInputStream(shoutcastUrl, null);
		if (in == null || !setDownloadStream(in, downloadGeneration)) {
			abort(in);
			stopWithMessage(downloadGeneration, "Error contacting server");
			return;
		}
		byte[] buffer = new byte[readBufferSize];
		OutputStream chunkOut = null;
		int filled = 0;
		try {
			int count;
			while ((count = in.read(buffer)) != -1) {
				for (int offset = 0; offset < count; ) {
					if (chunkOut == null) {
						chunkOut = openChunk(downloadGeneration);
						if (chunkOut == null)
							return;
					}
					int length = Math.min(count - offset, chunkSize - filled);
					chunkOut.write(buffer, offset, length);
					offset += length;
					filled += length;
					if (filled == chunkSize) {
						chunkOut.close();
						chunkOut = null;
						filled = 0;
						chunkReady(downloadGeneration);
					}
				}
				playerService.setBufferPercent(filled * 100 / chunkSize);
			}
			if (chunkOut != null) {
				chunkOut.close();
				chunkOut = null;
				chunkReady(downloadGeneration);
			}
			streamEnded(downloadGeneration);
		} catch (IOException e) {
			stopWithMessage(downloadGeneration, "IOException: " + e.toString() + "\n");
		} finally {
			abort(in);
			try {
				if (chunkOut != null)
					chunkOut.close();
			} catch (IOException e) {  }
		}
	}

	private synchronized boolean setDownloadStream(InputStream in, int downloadGeneration) {
		if (downloadGeneration != generation)
			return false;
		downloadStream = in;
		return true;
	}

	/**
	 * Creates the next chunk file, or returns null when the download is no longer current.
	 */
	private synchronized OutputStream openChunk(int downloadGeneration) throws IOException {
		if (downloadGeneration != generation)
			return null;
		File chunk = new File(playerService.getCacheDir(), "aacchunk" + chunkFiles.size());
		chunkFiles.add(chunk);
		return new FileOutputStream(chunk);
	}

	private synchronized void chunkReady(int downloadGeneration) {
		if (downloadGeneration != generation)
			return;
		readyChunks.add(chunkFiles.get(chunkFiles.size() - 1));
		if (playingChunk == null)
			playNextChunk();
	}

	private synchronized void streamEnded(int downloadGeneration) {
		if (downloadGeneration != generation)
			return;
		downloadEnded = true;
		if (playingChunk == null)
			playNextChunk();
	}

	/**
	 * Plays the oldest complete chunk. With none, the stream's end stops the player; otherwise it
	 * buffers until the download completes the next chunk.
	 */
	private void playNextChunk() {
		playingChunk = readyChunks.poll();
		if (playingChunk == null) {
			if (downloadEnded)
				playerStop();
			else
				playerService.setPlayerState(PlayerService.PLAYER_STATE_BUFFERING);
			return;
		}
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(playingChunk.getAbsolutePath());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			playerService.setStatusMessage("preparing: " + playingChunk.getName());
			// Playback begins in onPrepared.
			mediaPlayer.prepare();
		} catch (Throwable e) {
			stopWithMessage("IOException: " + e.toString() + "\n");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer.start();
		playerService.setPlayerState(PlayerService.PLAYER_STATE_PLAYING);
		playerService.setStatusMessage("started");
	}

	/**
	 * The played chunk is deleted and the next one follows.
	 */
	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		if (playingChunk == null)
			return;
		playingChunk.delete();
		playNextChunk();
	}

	/**
	 * Returning true keeps MediaPlayer from calling onCompletion, which would play the next chunk.
	 */
	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		stopWithMessage("Error contacting server");
		return true;
	}

	/**
	 * Closes the connection under the stream at once; a plain close would read an endless stream to
	 * its end.
	 */
	private static void abort(InputStream in) {
		try {
			if (in instanceof ConnectionReleaseTrigger)
				((ConnectionReleaseTrigger) in).abortConnection();
			else if (in != null)
				in.close();
		} catch (IOException e) {  }
	}
}
