/*
 * Tests each on-air manager against a local HTTP server whose answers are kept per path in the
 * bodies map. Each test stores the bodies it needs, builds a manager pointed at the server and
 * hands it to poll, which starts its updates and waits for a numbered request to end. The test
 * then checks the status text and the bean. Every manager that poll started is stopped in stop,
 * before the server goes down.
 */
package com.evvirix.webradio;

import static com.evvirix.TestSupport.answer;
import static com.evvirix.TestSupport.serve;
import static com.evvirix.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OnAirManagersTest {

	/**
	 * Joins the fields of the SAM bodies below.
	 */
	private static final String SEP = "a@@@@@@@@z";
	/** What the server answers, by path; a path not here gets 404. */
	private final Map<String, String> bodies = new ConcurrentHashMap<String, String>();
	private HttpServer server;
	/**
	 * The server root with its trailing slash, so a file name such as "regia.txt" or "Images/" can
	 * be appended directly.
	 */
	private String base;
	private final Set<OnAirManager> started = new HashSet<OnAirManager>();

	@Before
	public void startServer() throws Exception {
		// A path with no entry gets 404 with length -1, which sends no body.
		server = serve(exchange -> {
			String body = bodies.get(exchange.getRequestURI().getPath());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			answer(exchange, body);
		});
		base = url(server, "/");
	}

	@After
	public void stop() {
		for (OnAirManager manager : started)
			manager.stopUpdate();
		server.stop(0);
	}

	/**
	 * One hard-coded channel (sid 1, mp3, shoutcast) whose URL is the server plus path. The tests
	 * serve the shoutcast files under it, at path + "/7.html" or path + "/stats".
	 */
	private SourceManager shoutcastSource(String path) {
		return new SourceManager(new String[] {url(server, path)}, new int[] {1}, new String[] {"mp3"}, new String[] {"shoutcast"});
	}

	/** Starts the manager's polls, every second, and waits for the given one to end; returns its status. */
	private String poll(OnAirManager manager, int request) throws InterruptedException {
		// add is false for a manager already polled, so one restarted by hand, as in the first
		// test, is not started a second time.
		if (started.add(manager))
			manager.startUpdate(1000, 0);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			String status = manager.getLastStatusMsg();
			// While a request runs, its status ends in "dispatched"; "req 1 dispatched" is skipped
			// and "req 1 completed (!)" is returned.
			if (status.startsWith("req " + request + " ") && !status.endsWith("dispatched"))
				return status;
			Thread.sleep(10);
		}
		throw new AssertionError("no end of request " + request + ": " + manager.getLastStatusMsg());
	}

	private static void assertBean(OnAirManager manager, String title, String artist, String albumUrl) {
		// Reading the bean clears the update flag, so the flag is true before getOnAirBean and
		// false after it.
		assertTrue(manager.isOnAirUpdated());
		OnAirBean bean = manager.getOnAirBean();
		assertEquals(title, bean.title);
		assertEquals(artist, bean.artist);
		assertEquals(albumUrl, bean.albumUrl);
		assertFalse(manager.isOnAirUpdated());
	}

	@Test
	public void samManagerFillsTheBeanFromTheRegiaFileAndFlagsTheChangeOnce() throws Exception {
		// The fields are title, artist, album, duration and cover file; text after "##########"
		// does not reach the bean.
		bodies.put("/regia.txt", "Song" + SEP + "Band" + SEP + "Album" + SEP + "03:00" + SEP + "cover 1.jpg##########Old" + SEP + "Older");
		OnAirSAMManager manager = new OnAirSAMManager(null, 0, base, "regia.txt", "Images/", "logo.jpg");
		// "(!)" marks a request that changed the bean.
		assertEquals("req 1 completed (!)", poll(manager, 1));
		assertBean(manager, "Song", "Band", base + "Images/cover 1.jpg");

		// the same song again is no change
		assertEquals("req 2 completed", poll(manager, 2));
		assertFalse(manager.isOnAirUpdated());

		// a stop and a new start poll again from a fresh bean
		manager.stopUpdate();
		// The restart numbers requests from 1 again, and "(!)" shows the bean started fresh.
		manager.startUpdate(1000, 0);
		assertEquals("req 1 completed (!)", poll(manager, 1));

		// an empty album field falls back to the default
		bodies.put("/nocover.txt", "Song" + SEP + "Band" + SEP + "Album" + SEP + "03:00" + SEP + "##########");
		OnAirSAMManager noCover = new OnAirSAMManager(null, 0, base, "nocover.txt", "Images/", "logo.jpg");
		poll(noCover, 1);
		// Nothing stands between the separator and "##########", so the default file is joined to
		// the images folder.
		assertEquals(base + "Images/logo.jpg", noCover.getOnAirBean().albumUrl);
	}

	@Test
	public void mbStudioManagerTakesTheWholeBodyAsTheArtist() throws Exception {
		bodies.put("/onair.txt", "Band - Song");
		// The base has no trailing slash here, so the cover path brings its own '/'.
		OnAirMBStudioManager manager = new OnAirMBStudioManager(null, 0, url(server, ""), "onair.txt", 0, "/cover.jpg");
		assertEquals("req 1 completed (!)", poll(manager, 1));
		assertBean(manager, "", "Band - Song", url(server, "/cover.jpg"));
	}

	@Test
	public void shoutcastManagerTakesArtistAndTitleFromTheLastFieldOf7Html() throws Exception {
		// The last comma field "Band - Song - Live" gives artist "Band" and title "Song"; "Live"
		// is dropped.
		bodies.put("/7.html", "<html><body>1,1,3,100,1,64,Band - Song - Live</body></html>");
		OnAirSHOUTcastManager manager = new OnAirSHOUTcastManager(shoutcastSource(""), 0, "http://site/cover.jpg");
		assertEquals("req 1 completed (!)", poll(manager, 1));
		assertBean(manager, "Song", "Band", "http://site/cover.jpg");
	}

	@Test
	public void shoutcast2ManagerTakesArtistAndTitleFromTheStats() throws Exception {
		bodies.put("/stats", "<SHOUTCASTSERVER><SONGTITLE>Band - Song - Live</SONGTITLE></SHOUTCASTSERVER>");
		OnAirSHOUTcast2Manager manager = new OnAirSHOUTcast2Manager(shoutcastSource(""), 0, "http://site/cover.jpg");
		assertEquals("req 1 completed (!)", poll(manager, 1));
		// Unlike 7.html, only the first " - " splits here, so the title keeps "Song - Live".
		assertBean(manager, "Song - Live", "Band", "http://site/cover.jpg");
	}

	@Test
	public void bodiesThatCannotBeParsedLeaveAnErrorStatus() throws Exception {
		// Each body lacks something: the "##########" end, the separators, a comma list, a
		// SONGTITLE, or the rest after a cut. missing.txt gets 404.
		bodies.put("/no-end.txt", "Song" + SEP + "Band");
		bodies.put("/no-fields.txt", "Song Band##########");
		bodies.put("/7.html", "<html><body>Band - Song</body></html>");
		bodies.put("/stats", "<SHOUTCASTSERVER></SHOUTCASTSERVER>");
		bodies.put("/cut/7.html", "<html><body>1,1,3,100,1,64,Band - So");
		OnAirManager[] managers = {new OnAirSAMManager(null, 0, base, "no-end.txt", "Images/", "logo.jpg"),
				new OnAirSAMManager(null, 0, base, "no-fields.txt", "Images/", "logo.jpg"),
				new OnAirMBStudioManager(null, 0, url(server, ""), "missing.txt", 0, null),
				new OnAirSHOUTcastManager(shoutcastSource(""), 0, null),
				new OnAirSHOUTcastManager(shoutcastSource("/cut"), 0, null),
				new OnAirSHOUTcast2Manager(shoutcastSource(""), 0, null)};
		for (OnAirManager manager : managers) {
			assertEquals("req 1 error", poll(manager, 1));
			assertFalse(manager.isOnAirUpdated());
		}
	}
}
