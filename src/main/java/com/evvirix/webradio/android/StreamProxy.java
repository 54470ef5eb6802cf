package com.evvirix.webradio.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A local HTTP proxy for MediaPlayer: a request for http://127.0.0.1:<port>/<stream url> is answered
 * with the bytes of <stream url>, relayed until either side closes.
 */
public class StreamProxy implements Runnable {

	private static final String LOG = "StreamProxy";
	private ServerSocket serverSocket;
	/** The sockets and streams of the running relays, closed by stop(). */
	private final List<Closeable> relayEnds = new ArrayList<Closeable>();

	/**
	 * Opens the server socket on 127.0.0.1, on a port that the system picks.
	 */
	public void init() throws IOException {
		serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		new Thread(this, LOG).start();
	}

	public void stop() {
		close(serverSocket);
		synchronized (relayEnds) {
			for (Closeable end : relayEnds)
				close(end);
			relayEnds.clear();
		}
	}

	/**
	 * Accepts the player's requests until stop() closes the server socket; each is relayed on a
	 * thread of its own.
	 */
	public void run() {
		try {
			while (true) {
				final Socket client = serverSocket.accept();
				new Thread(new Runnable() {
					public void run() {
						relay(client);
					}
				}, LOG + " relay").start();
			}
		} catch (IOException e) {
			Log.d(LOG, "proxy stopped: " + e.toString());
		}
	}

	private void relay(Socket client) {
		InputStream in = null;
		addRelayEnd(client);
		try {
			// "GET /http://host:port/path HTTP/1.1": the stream URL is the path less its first '/'
			BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			String requestLine = request.readLine();
			String header;
			do {
				header = request.readLine();
			} while (header != null && header.length() > 0);
			String streamUrl = requestLine.split(" ")[1].substring(1);
			Log.d(LOG, "relaying " + streamUrl);

			URLConnection connection = new URL(streamUrl).openConnection();
			in = connection.getInputStream();
			addRelayEnd(in);
			String contentType = connection.getContentType();
			OutputStream out = client.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (contentType == null ? "audio/mpeg" : contentType) + "\r\n\r\n").getBytes("ISO-8859-1"));
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} catch (Exception e) {
			Log.d(LOG, "relay ended: " + e.toString());
		} finally {
			close(in);
			close(client);
			synchronized (relayEnds) {
				relayEnds.remove(in);
				relayEnds.remove(client);
			}
		}
	}

	private void addRelayEnd(Closeable end) {
		synchronized (relayEnds) {
			relayEnds.add(end);
		}
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {}
	}
}
