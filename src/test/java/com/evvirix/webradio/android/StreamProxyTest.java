/*
 * Forces the SDK string to "7" and checks that MP3MediaPlayer then plays through its StreamProxy.
 * The test checks that the MediaPlayer's source is the proxy URL and that bytes read through the
 * proxy match the server's pattern. It also checks that closing the reader ends the server's
 * stream.
 */
package com.evvirix.webradio.android;

import static com.evvirix.TestSupport.endlessStream;
import static com.evvirix.TestSupport.serve;
import static com.evvirix.TestSupport.url;
import static com.evvirix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {

	@Test
	public void mp3MediaPlayerBelowSdk8PlaysThroughTheProxy() throws Exception {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "7");
		// 600 s per source, so the shadow does not complete playback during the test.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		PlayerService.setPlayerUI(state -> { });
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		AtomicLong sent = new AtomicLong();
		HttpServer server = serve(endlessStream(sent));
		try {
			MP3MediaPlayer player = new MP3MediaPlayer(service);
			String streamUrl = url(server, "/;");
			player.playerStart(streamUrl, "mp3");
			waitFor("playing", () -> service.getPlayerState() == PlayerService.PLAYER_STATE_PLAYING);

			StreamProxy proxy = ReflectionHelpers.getField(player, "streamProxy");
			String proxyUrl = "http://127.0.0.1:" + proxy.getPort() + "/" + streamUrl;
			MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
			assertEquals(DataSource.toDataSource(proxyUrl), shadowOf(mediaPlayer).getDataSource());

			byte[] read = new byte[10000];
			try (InputStream in = new URL(proxyUrl).openStream()) {
				for (int n = 0; n < read.length; )
					n += in.read(read, n, read.length - n);
			}
			// The 4016-byte pattern is 16 runs of 0..250, so byte i is i % 251 across the repeats.
			for (int i = 0; i < read.length; i++)
				assertEquals("byte " + i, (byte) (i % 251), read[i]);
			// After the close, the relay's write to the client fails and its finally closes the
			// upstream stream, so the server's writes fail and sent turns -1.
			waitFor("the relay to end", () -> sent.get() < 0);

			player.playerStop();
			assertEquals(PlayerService.PLAYER_STATE_STOPPED, service.getPlayerState());
		} finally {
			server.stop(0);
		}
	}
}
