/*
 * STAND-IN for the servers that the app's code names and that can't be had here, listening on
 * 127.0.0.1 (stubs/hosts points their names at this machine):
 * - the radio site www.radio-site.example (port 80): the files of stubs/site, that is the on-air
 *   files that OnAirSAMManager polls and the album images;
 * - the email service www.radio-widget.example/EmailService.aspx (port 80): appends each message to
 *   the mailbox file and answers OK, or an error text when a field is missing or empty;
 * - the SHOUTcast servers stream.example:8100, 8110, 8120 and 8130: "/;" streams the audio file of
 *   stubs/audio to each listener in a loop, "/7.html" and "/stats" name it as the current song.
 * Alone, from the project's root (port 80 wants root): java stubs/server/stubserver/StubServers.java
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServers {

	public static final int[] STREAM_PORTS = {8100, 8110, 8120, 8130};
	private static final String[] EMAIL_FIELDS = {"to", "subject", "name", "email", "msg"};

	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File siteDir;
	private final File audioFile;
	private final File mailbox;

	private StubServers(File stubsDir, File mailbox) {
		this.siteDir = new File(stubsDir, "site");
		File[] audio = new File(stubsDir, "audio").listFiles();
		Arrays.sort(audio);
		this.audioFile = audio[0];
		this.mailbox = mailbox;
	}

	public static StubServers start(File stubsDir, File mailbox) throws IOException {
		StubServers stubs = new StubServers(stubsDir, mailbox);
		HttpServer site = stubs.listen(80);
		site.createContext("/", stubs::serveSiteFile);
		site.createContext("/EmailService.aspx", stubs::sendEmail);
		for (int port : STREAM_PORTS) {
			AtomicInteger listeners = new AtomicInteger();
			stubs.listen(port).createContext("/", exchange -> stubs.shoutcast(exchange, listeners));
		}
		return stubs;
	}

	public void stop() {
		for (HttpServer server : servers)
			server.stop(0);
		executor.shutdownNow();
	}

	private HttpServer listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.start();
		servers.add(server);
		return server;
	}

	private void serveSiteFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(siteDir, path);
		if (path.contains("..") || !file.isFile()) {
			answer(exchange, 404, "text/plain", "Not found: " + path);
			return;
		}
		answer(exchange, 200, contentType(file), Files.readAllBytes(file.toPath()));
	}

	private void sendEmail(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		StringBuilder record = new StringBuilder();
		for (String field : EMAIL_FIELDS) {
			String value = query.get(field);
			if (value == null || value.isEmpty()) {
				answer(exchange, 400, "text/plain", "Errore: manca il campo " + field);
				return;
			}
			record.append(field).append('=').append(value.replace('\n', ' ')).append('\t');
		}
		synchronized (this) {
			mailbox.getAbsoluteFile().getParentFile().mkdirs();
			try (FileWriter writer = new FileWriter(mailbox, StandardCharsets.UTF_8, true)) {
				writer.write(record.toString().trim() + "\n");
			}
		}
		answer(exchange, 200, "text/plain", "OK");
	}

	private void shoutcast(HttpExchange exchange, AtomicInteger listeners) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String song = audioFile.getName().replaceFirst("\\.[^.]*$", "");
		if (path.equals("/7.html")) {
			answer(exchange, 200, "text/html", "<html><body>" + listeners.get() + ",1," + listeners.get() + ",100,"
					+ listeners.get() + ",64," + song + "</body></html>");
		} else if (path.equals("/stats")) {
			answer(exchange, 200, "text/xml", "<SHOUTCASTSERVER><CURRENTLISTENERS>" + listeners.get()
					+ "</CURRENTLISTENERS><SONGTITLE>" + song + "</SONGTITLE></SHOUTCASTSERVER>");
		} else if (path.equals("/;")) {
			stream(exchange, listeners);
		} else {
			answer(exchange, 404, "text/plain", "Not found: " + path);
		}
	}

	/**
	 * Sends the audio file again and again, about 8000 bytes a second, until the listener leaves.
	 */
	private void stream(HttpExchange exchange, AtomicInteger listeners) throws IOException {
		byte[] audio = Files.readAllBytes(audioFile.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(audioFile));
		exchange.sendResponseHeaders(200, 0);
		listeners.incrementAndGet();
		try (OutputStream out = exchange.getResponseBody()) {
			while (true) {
				for (int offset = 0; offset < audio.length; offset += 1000) {
					out.write(audio, offset, Math.min(1000, audio.length - offset));
					out.flush();
					Thread.sleep(125);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener left, or the server stops
		} finally {
			listeners.decrementAndGet();
			exchange.close();
		}
	}

	private static String contentType(File file) {
		String name = file.getName();
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".jpg")) return "image/jpeg";
		if (name.endsWith(".wav")) return "audio/x-wav";
		return "text/plain; charset=UTF-8";
	}

	private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		answer(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		File mailbox = new File(System.getProperty("stub.mailbox", "target/stub-mailbox.txt"));
		start(new File("stubs"), mailbox);
		System.out.println("Stand-in servers on 127.0.0.1: 80 and " + Arrays.toString(STREAM_PORTS) + "; mailbox " + mailbox);
	}
}
