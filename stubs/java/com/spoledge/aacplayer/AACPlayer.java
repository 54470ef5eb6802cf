/*
 * STAND-IN for the outside AAC decoding and playing library (com.spoledge.aacplayer.AACPlayer),
 * which has native code and is served by no registry here. It holds only what PlayerService calls,
 * and does the part that can be done here: playAsync reads the stream on a thread of its own, as a
 * player would, until stop() or the stream's end. Nothing is decoded or sounded.
 */
package com.spoledge.aacplayer;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AACPlayer {

	private static final String LOG = "AACPlayer";

	public enum Quality { LOW_32 }

	private volatile boolean stopped;
	private volatile InputStream stream;

	public AACPlayer(Context context) {
	}

	public void playAsync(final String url, Quality quality) {
		stopped = false;
		new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					stream = new URL(url).openStream();
					while (!stopped && stream.read(buffer) != -1) { }
				} catch (IOException e) {
					Log.d(LOG, "reading " + url + " ended: " + e.toString());
				}
				close();
			}
		}, LOG).start();
	}

	public void stop() {
		stopped = true;
		close();
	}

	private void close() {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {}
	}
}
