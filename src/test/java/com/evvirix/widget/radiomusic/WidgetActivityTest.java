/*
 * Robolectric tests that launch WidgetActivity with a real PlayerService bound and check what its
 * screen and service do: channel panes and buttons, the emailer and credits panes, volume, the
 * on-air panel and teardown. Before each test the shadow MediaPlayer's info provider records every
 * data source the player is given, so a test can tell which channel's stream is playing. Tests
 * that need network answers start StubServers or a holding server on port 80, and conditions that
 * settle on other threads are polled through waitFor.
 */
package com.evvirix.widget.radiomusic;

import static com.evvirix.TestSupport.serve;
import static com.evvirix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evvirix.webradio.android.PlayerService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServers;

/**
 * ServiceBoundApplication binds a real PlayerService before the activity starts, so the
 * playerService read from it is the one the activity talks to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class)
public class WidgetActivityTest {

	/** The stream that ChannelConfig's sourceManager gives each channel, as the player gets it. */
	private static final String[] CHANNEL_STREAMS = {"http://stream.example:8120/;", "http://stream.example:8100/;",
			"http://stream.example:8110/;", "http://stream.example:8130/;"};
	/**
	 * Index i is channel i, the same index as the child of channelsViewAnimator; PRESSED follows
	 * the same order.
	 */
	private static final int[] GO_BUTTONS = {R.id.goChannel0Button, R.id.goChannel1Button, R.id.goChannel2Button, R.id.goChannel3Button};
	private static final int[] PRESSED = {R.drawable.navigator_channel0_tab_pressed, R.drawable.navigator_channel1_tab_pressed,
			R.drawable.navigator_channel2_tab_pressed, R.drawable.navigator_channel3_tab_pressed};

	/**
	 * Gives each test its own empty folder for the mailbox file.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Data sources in the order the player got them; the last one is the stream now playing.
	 * Copy-on-write lets the waitFor conditions read it while entries are added.
	 */
	private final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
	private ActivityController<WidgetActivity> controller;
	private WidgetActivity activity;
	private PlayerService playerService;
	private StubServers stubServers;

	@Before
	public void launch() {
		// Set before the activity is built, so the launch's first playback is recorded too; 600000
		// ms gives each stream ten minutes and 0 no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			played.add(dataSource);
			return new ShadowMediaPlayer.MediaInfo(600000, 0);
		});
		// setup() takes the activity through create, start and resume, so its views are laid out
		// and its first channel starts.
		controller = Robolectric.buildActivity(WidgetActivity.class).setup();
		activity = controller.get();
		playerService = ((ServiceBoundApplication) activity.getApplication()).playerService;
	}

	@After
	public void stopServers() {
		// Null when the test started no StubServers.
		if (stubServers != null)
			stubServers.stop();
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private int displayedChannel() {
		return this.<ViewAnimator>view(R.id.channelsViewAnimator).getDisplayedChild();
	}

	private void waitForChannelPlaying(int channel) throws InterruptedException {
		// Only the last data source counts, so after a switch from channel 2 to 3 the earlier port
		// 8110 stream no longer matches and the wait lasts until port 8130's is playing.
		waitFor("channel " + channel + " playing", () -> !played.isEmpty()
				&& played.get(played.size() - 1).equals(DataSource.toDataSource(CHANNEL_STREAMS[channel]))
				&& playerService.getPlayerState() == PlayerService.PLAYER_STATE_PLAYING);
	}

	private void assertButtonPressed(int channel) {
		// Compares the resource the button's background drawable was created from with that
		// channel's pressed drawable.
		assertEquals(PRESSED[channel], shadowOf(view(GO_BUTTONS[channel]).getBackground()).getCreatedFromResId());
	}

	@Test
	public void launchesAndStartsARandomChannelWithItsButtonPressed() throws Exception {
		// The launch picks the channel, so the test reads which one is shown instead of assuming
		// one.
		int channel = displayedChannel();
		assertButtonPressed(channel);
		assertEquals(channel, this.<ViewAnimator>view(R.id.titleViewAnimator).getDisplayedChild());
		for (int id : new int[] {R.id.sourceManagerStatusTextView, R.id.playerStatusMsgTextView, R.id.channel0StatusTextView,
				R.id.channel3StatusTextView})
			assertEquals(View.GONE, view(id).getVisibility());
		waitForChannelPlaying(channel);
		assertEquals("started", playerService.getStatusMessage());
		assertEquals(View.VISIBLE, view(R.id.stopImageButton).getVisibility());
		assertEquals(View.GONE, view(R.id.playImageButton).getVisibility());
	}

	@Test
	public void channelButtonShowsItsPaneAndStartsItsChannel() throws Exception {
		// Always a channel other than the shown one, wrapping 3 around to 0.
		int target = (displayedChannel() + 1) % 4;
		view(GO_BUTTONS[target]).performClick();
		assertEquals(target, displayedChannel());
		assertButtonPressed(target);
		waitForChannelPlaying(target);
	}

	@Test
	public void emailerAndCreditsShowTheirPanesAndBackReturns() {
		ViewAnimator main = view(R.id.mainViewAnimator);
		ViewAnimator title = view(R.id.titleViewAnimator);
		int channel = displayedChannel();
		view(R.id.goEmailerButton).performClick();
		// Title children 0 to 3 are the four channels, so the emailer's title is 4 and the
		// credits' is 5.
		assertEquals(1, main.getDisplayedChild());
		assertEquals(4, title.getDisplayedChild());
		assertEquals(View.GONE, view(R.id.goEmailerButton).getVisibility());
		assertEquals(View.GONE, view(R.id.goCreditsButton).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.goBackButton).getVisibility());

		view(R.id.goBackButton).performClick();
		assertEquals(0, main.getDisplayedChild());
		// Back returns the title to the channel that was shown before the emailer.
		assertEquals(channel, title.getDisplayedChild());
		assertEquals(View.GONE, view(R.id.goBackButton).getVisibility());

		view(R.id.goCreditsButton).performClick();
		assertEquals(2, main.getDisplayedChild());
		assertEquals(5, title.getDisplayedChild());
	}

	@Test
	public void seekBarSetsTheMusicVolume() {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		SeekBar seekBar = view(R.id.volumeSeekBar);
		assertEquals(100, seekBar.getMax());
		// 40 of a maximum of 100 asks for 0.4 of the music stream's range; with a maximum of 15
		// that is round(6.0) = 6.
		seekBar.setProgress(40);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(Math.round(max * 0.4f), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void emailerWithAnEmptyFieldSaysWhichOne() {
		// With every field empty, the dialog names the name field.
		view(R.id.emailerSubmitButton).performClick();
		assertEquals("Inserisci il tuo nome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private void submitEmailer() {
		this.<EditText>view(R.id.emailerNameEditText).setText("Mario Rossi");
		this.<EditText>view(R.id.emailerEmailEditText).setText("mario@example.org");
		this.<EditText>view(R.id.emailerMessageEditText).setText("Ciao & grazie");
		view(R.id.emailerSubmitButton).performClick();
		// Runs the work posted to the main looper, so the click's effects are on screen before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForEmailerAnswer() throws InterruptedException {
		// Any dialog counts as the answer, so each caller then checks which dialog it was.
		waitFor("the emailer's answer", () -> ShadowDialog.getLatestDialog() != null);
	}

	/**
	 * Stands on port 80 for the site and the email service: serves the files of stubs/site, but
	 * holds album images and the email service's answer, "OK", until released (five seconds at most).
	 */
	private static HttpServer holdingSite(CountDownLatch release) throws IOException {
		// The on-air .txt files are answered at once; every other path waits on the latch, at most
		// five seconds, so a test that never releases still ends. Paths ending in .aspx get "OK",
		// all others the file of that path under stubs/site.
		return serve(80, exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (!path.endsWith(".txt")) {
				try {
					// An interrupted wait is ignored and the request is answered anyway.
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) { }
			}
			byte[] body = path.endsWith(".aspx") ? "OK".getBytes() : Files.readAllBytes(new File("stubs/site" + path).toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@Test
	public void emailerSendsItsMessageToTheEmailService() throws Exception {
		// The mailbox lives in the test's temporary folder, so it holds only this test's record.
		File mailbox = new File(temp.getRoot(), "mailbox.txt");
		stubServers = StubServers.start(new File("stubs"), mailbox);
		submitEmailer();
		waitForEmailerAnswer();
		assertEquals("Invio completato", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// StubServers writes the five fields in its fixed order, tab-separated, on one line.
		assertEquals("to=info@radio-widget.example\tsubject=Messaggio_dal_widget\tname=Mario Rossi\temail=mario@example.org\tmsg=Ciao & grazie",
				Files.readString(mailbox.toPath()).trim());
	}

	@Test
	public void emailerWithNoServiceShowsTheErrorDialog() throws Exception {
		// No server is started, so nothing answers on port 80.
		submitEmailer();
		waitForEmailerAnswer();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void emailerShowsTheLoaderUntilTheServiceAnswers() throws Exception {
		waitForChannelPlaying(displayedChannel());
		CountDownLatch release = new CountDownLatch(1);
		HttpServer site = holdingSite(release);
		try {
			submitEmailer();
			// Checked while the service's answer is still held, so the loader can only be the one
			// for this request.
			assertEquals(View.VISIBLE, view(R.id.loaderProgressBar).getVisibility());
			// Releases every held request: the email answer and any album images.
			release.countDown();
			waitForEmailerAnswer();
			assertEquals("Invio completato", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(View.GONE, view(R.id.loaderProgressBar).getVisibility());
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void onAirPanelShowsTheSongThenTheAlbumImageThatTheSiteServes() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		HttpServer site = holdingSite(release);
		try {
			TextView artist = view(R.id.channel0ArtistTextView);
			ImageView image = view(R.id.channel0ImageView);
			// The on-air file is not held, so the song's text arrives while its album image still
			// waits.
			waitFor("channel 0 artist", () -> artist.getText().toString().equals("The Stub Band"));
			assertEquals("Highway Song", this.<TextView>view(R.id.channel0TitleTextView).getText().toString());
			// the screen goes on while the album image is held
			assertFalse(image.getDrawable() instanceof BitmapDrawable);
			release.countDown();
			waitFor("channel 0 album image", () -> image.getDrawable() instanceof BitmapDrawable);
			// rock4te-album.png, the album that regiaRock4te.txt names, is 32 pixels wide; the logo 24
			assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void destroyEndsThePlaybackConsumerAndTheOnAirRefresh() throws Exception {
		waitForChannelPlaying(displayedChannel());
		// Counted before destroy, so threads left by other tests in the same JVM don't change the
		// expected drop of exactly one.
		long consumers = playbackConsumers();
		controller.pause().stop().destroy();
		waitFor("the playback consumer to end", () -> playbackConsumers() == consumers - 1);
		TextView artist = view(R.id.channel0ArtistTextView);
		artist.setText("-");
		// Moves the main looper seven seconds on; an on-air refresh still scheduled in that time
		// would overwrite the dash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals("-", artist.getText().toString());
	}

	/** The live threads that run a WidgetActivityBehaviour's playback consumer. */
	private static long playbackConsumers() {
		// Counts live threads whose stack has any frame from the PlaybackThread nested class.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().endsWith("WidgetActivityBehaviour$PlaybackThread"))).count();
	}
}
