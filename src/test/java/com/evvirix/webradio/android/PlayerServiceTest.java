/*
 * Tests PlayerService through its IPlayerService binder under Robolectric for the mp3, aac and
 * aac_native codecs. The shadow MediaPlayer's info provider records each data source set and gives
 * it 100 ms, and setPlayerUI records every player state. A local server sends an endless pattern
 * on /stream, 20000 bytes on /short and 404 on any other path. waitFor runs the main looper until
 * a condition holds.
 */
package com.evvirix.webradio.android;

import static com.evvirix.TestSupport.endlessStream;
import static com.evvirix.TestSupport.serve;
import static com.evvirix.TestSupport.url;
import static com.evvirix.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	/**
	 * Written from threads other than the test's, hence copy-on-write lists.
	 */
	private final List<Integer> uiStates = new CopyOnWriteArrayList<Integer>();
	private final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
	/**
	 * Counts the bytes /stream has sent; it becomes -1 once the reader has gone.
	 */
	private final AtomicLong sent = new AtomicLong();
	private ServiceController<PlayerService> controller;
	private PlayerService service;
	private IPlayerService player;
	private HttpServer server;

	@Before
	public void bind() throws IOException {
		// Each source lasts 100 ms, so the chunk player's chunks complete one after another.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			played.add(dataSource);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		PlayerService.setPlayerUI(uiStates::add);
		controller = Robolectric.buildService(PlayerService.class).create();
		service = controller.get();
		player = IPlayerService.Stub.asInterface(service.onBind(null));
		server = serve(exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/stream")) {
				endlessStream(sent).handle(exchange);
			} else if (path.equals("/short")) {
				// A fixed length followed by close, so the download reaches end of stream.
				exchange.sendResponseHeaders(200, 20000);
				exchange.getResponseBody().write(new byte[20000]);
				exchange.close();
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void waitForState(int state) throws Exception {
		// Binder calls throw a checked exception, which the lambda wraps.
		waitFor("player state " + state, () -> {
			try {
				return player.getPlayerState() == state;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void mp3PlaysThroughMediaPlayerAndStops() throws Exception {
		// The shadow MediaPlayer does not connect to its source, so nothing needs to listen on
		// port 1.
		player.playerStart("http://127.0.0.1:1/stream", "mp3");
		waitForState(PlayerService.PLAYER_STATE_PLAYING);
		assertEquals("started", player.getStatusMessage());
		assertEquals(DataSource.toDataSource("http://127.0.0.1:1/stream"), played.get(0));
		player.playerStop();
		assertEquals(PlayerService.PLAYER_STATE_STOPPED, player.getPlayerState());
		// Exactly these three states, in this order.
		assertEquals(List.of(PlayerService.PLAYER_STATE_BUFFERING, PlayerService.PLAYER_STATE_PLAYING, PlayerService.PLAYER_STATE_STOPPED), uiStates);
	}

	@Test
	public void mp3SourceThatFailsStopsWithItsMessage() throws Exception {
		// setDataSource on this source now throws, so the start stops before returning, with
		// nothing to wait for.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/gone"), new IOException("gone"));
		player.playerStart("http://127.0.0.1:1/gone", "mp3");
		assertEquals(PlayerService.PLAYER_STATE_STOPPED, player.getPlayerState());
		assertEquals("IOException: java.io.IOException: gone\n", player.getStatusMessage());

		player.playerStart("no url", "mp3");
		assertEquals(PlayerService.PLAYER_STATE_STOPPED, player.getPlayerState());
		assertTrue(player.getStatusMessage(), player.getStatusMessage().startsWith("Error parsing URL (no url): "));
	}

	private File chunk(int index) {
		return new File(service.getCacheDir(), "aacchunk" + index);
	}

	@Test
	public void aacPlaysTheStreamInChunksAndStopDeletesThem() throws Exception {
		player.playerStart(url(server, "/stream"), "aac");
		waitFor("three chunks played", () -> played.size() >= 3);
		// The chunk files are played in order, by absolute path in the cache folder.
		assertArrayEquals(new DataSource[] {DataSource.toDataSource(chunk(0).getAbsolutePath()),
				DataSource.toDataSource(chunk(1).getAbsolutePath()), DataSource.toDataSource(chunk(2).getAbsolutePath())},
				played.subList(0, 3).toArray());
		assertTrue(uiStates.contains(PlayerService.PLAYER_STATE_PLAYING));

		player.playerStop();
		assertEquals(PlayerService.PLAYER_STATE_STOPPED, player.getPlayerState());
		// Stopping aborts the download connection, so the server's writes fail and sent turns -1.
		// Only then are the chunk files counted.
		waitFor("the download to end", () -> sent.get() < 0);
		assertEquals(0, chunkFiles());
	}

	@Test
	public void destroyingTheServiceStopsTheStreamThatPlays() throws Exception {
		player.playerStart(url(server, "/stream"), "aac");
		waitFor("a chunk played", () -> !played.isEmpty());
		controller.destroy();
		assertEquals(PlayerService.PLAYER_STATE_STOPPED, service.getPlayerState());
		waitFor("the download to end", () -> sent.get() < 0);
	}

	private int chunkFiles() {
		return service.getCacheDir().list((dir, name) -> name.startsWith("aacchunk")).length;
	}

	@Test
	public void aacStreamEndPlaysTheLastPartialChunkThenStops() throws Exception {
		player.playerStart(url(server, "/short"), "aac");
		// The last chunk is partial. Once it is played and the download has ended, the player
		// stops and the files are gone.
		waitFor("the stream's end", () -> played.size() == 3 && service.getPlayerState() == PlayerService.PLAYER_STATE_STOPPED);
		assertEquals(DataSource.toDataSource(chunk(2).getAbsolutePath()), played.get(2));
		assertEquals(0, chunkFiles());
	}

	@Test
	public void aacStreamThatFailsStopsWithAMessage() throws Exception {
		player.playerStart(url(server, "/missing"), "aac");
		waitFor("the error", () -> service.getStatusMessage() != null);
		assertEquals(PlayerService.PLAYER_STATE_STOPPED, player.getPlayerState());
		// A 404 answer ends in the same message as an unreachable server.
		assertEquals("Error contacting server", player.getStatusMessage());
	}

	@Test
	public void aacNativeReadsTheStreamUntilStopped() throws Exception {
		player.playerStart(url(server, "/stream"), "aac_native");
		// far more than the socket buffers hold: the stand-in reads what it is sent
		waitFor("16 MB read", () -> sent.get() > (16 << 20));
		player.playerStop();
		waitFor("the reading to end", () -> sent.get() < 0);
		// Stopping drops the aac_native player as well.
		assertNull(ReflectionHelpers.getField(service, "aacPlayer"));
	}
}
