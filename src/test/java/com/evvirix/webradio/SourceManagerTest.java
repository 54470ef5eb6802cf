/*
 * Tests SourceManager's hard-coded channel arrays and its dynamic config, which it fetches from a
 * local server that counts the requests. Until startDynamicConfig runs, the hard-coded values
 * answer. A config that parses replaces them, and one that never parses ends in "max retry error"
 * with the hard-coded values back in place.
 */
package com.evvirix.webradio;

import static com.evvirix.TestSupport.answer;
import static com.evvirix.TestSupport.serve;
import static com.evvirix.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class SourceManagerTest {

	/**
	 * One channel block whose five "key: value" lines come in the order the parser accepts, as the
	 * last test shows.
	 */
	private static final String CHANNEL = "channel: Rock\ndecoder: aac\nkbps: 64\nurl: http://rock.example:8000\ndelay: 2\n";
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	/**
	 * Two hard-coded channels, at index 0 and 1.
	 */
	private SourceManager manager = new SourceManager(new String[] {"http://a", "http://b"}, new int[] {1, 2},
			new String[] {"mp3", "aac"}, new String[] {"shoutcast", "shoutcast"});

	@After
	public void stop() {
		manager.stopDynamicConfig();
		if (server != null)
			server.stop(0);
	}

	private String serveConfig(String config) throws Exception {
		server = serve(exchange -> {
			requests.incrementAndGet();
			answer(exchange, config);
		});
		return url(server, "/config.txt");
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Checks every 10 ms for up to 10 s, then asserts, so a timeout fails the test.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	private void assertHardcodedValues() {
		assertEquals("http://b", manager.getSourceUrl(1));
		assertEquals(2, manager.getSourceSid(1));
		assertEquals("aac", manager.getSourceCodec(1));
		assertEquals("shoutcast", manager.getSourceType(1));
	}

	@Test
	public void hardcodedValuesServeEachChannelUntilDynamicConfigStarts() {
		assertHardcodedValues();
		// Index 2 is past the arrays, giving null or -1. getSourceCount counts config channels
		// only, so it stays 0.
		assertNull(manager.getSourceUrl(2));
		assertEquals(-1, manager.getSourceSid(2));
		assertNull(manager.getSourceCodec(2));
		assertNull(manager.getSourceType(2));
		assertEquals(0, manager.getSourceCount());
	}

	@Test
	public void wellFormedDynamicConfigMakesTheBeansReadyEvenOnTheLastAttempt() throws Exception {
		// Two blocks, the second a copy renamed Jazz, with a blank CRLF line and a comment line
		// between them.
		manager.startDynamicConfig(serveConfig(CHANNEL + "\r\n# comment\r\n" + CHANNEL.replace("Rock", "Jazz")), 100, 1);
		waitFor(manager::isSourceBeanReady);
		waitFor(() -> manager.getLastStatusMsg().startsWith("req 2 "));
		assertEquals(2, manager.getSourceCount());
		assertEquals("http://rock.example:8000", manager.getSourceUrl(0));
		assertEquals("aac", manager.getSourceCodec(1));
		// The config has no sid or type lines, so these fall back to -1 and null.
		assertEquals(-1, manager.getSourceSid(0));
		assertNull(manager.getSourceType(0));
		assertEquals("Jazz", manager.getSourceBean(1).channelName);
		assertEquals(64, manager.getSourceBean(1).kbps);
		assertEquals(2, manager.getSourceBean(1).delay);
	}

	@Test
	public void malformedConfigIsRetriedThenTheHardcodedValuesServe() throws Exception {
		// A second url line makes the block malformed.
		manager.startDynamicConfig(serveConfig(CHANNEL + "url: http://extra\n"), 100, 3);
		// Once the config has started, the hard-coded values no longer answer.
		assertNull(manager.getSourceUrl(1));
		waitFor(manager::isMaxRetryError);
		// The last argument of 3 gave three requests before giving up.
		assertEquals(3, requests.get());
		assertEquals("max retry error", manager.getLastStatusMsg());
		assertHardcodedValues();
	}

	@Test
	public void keysOutOfOrderOrNoNumberAreAParseErrorAtEachStart() throws Exception {
		// Two configs: url before kbps, and a delay that is not a number.
		for (String config : new String[] {CHANNEL.replace("kbps: 64\nurl: http://rock.example:8000", "url: http://x\nkbps: 64"),
				CHANNEL.replace("delay: 2", "delay: soon")}) {
			manager.startDynamicConfig(serveConfig(config), 5000, 3);
			waitFor(() -> manager.getLastStatusMsg().equals("req 1 error: parse error!"));
			assertEquals(0, manager.getSourceCount());
			// The next loop builds a new server, so this one is stopped first.
			server.stop(0);
		}
	}
}
