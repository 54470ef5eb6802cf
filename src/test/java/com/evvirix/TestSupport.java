package com.evvirix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** What the tests share: a small HTTP server on 127.0.0.1, and waiting on the app's own threads. */
public class TestSupport {

	public static HttpServer serve(HttpHandler handler) throws IOException {
		return serve(0, handler);
	}

	/** On the given port of 127.0.0.1; 0 takes a free one. */
	public static HttpServer serve(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** Answers 200 with the body as UTF-8 text. */
	public static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Streams the bytes 0, 1 .. 250 over and over until the listener leaves; sent counts them and
	 * turns negative once the listener has left.
	 */
	public static HttpHandler endlessStream(AtomicLong sent) {
		return exchange -> {
			byte[] pattern = new byte[251 * 16];
			for (int i = 0; i < pattern.length; i++)
				pattern[i] = (byte) (i % 251);
			exchange.getResponseHeaders().set("Content-Type", "audio/aac");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				while (true) {
					out.write(pattern);
					sent.addAndGet(pattern.length);
				}
			} catch (IOException e) {
				sent.set(-1);
			}
		};
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs the main looper in step with real time until the condition holds, twenty seconds at most. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}
}
