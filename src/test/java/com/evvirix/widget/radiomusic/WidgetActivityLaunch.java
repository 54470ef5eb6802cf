package com.evvirix.widget.radiomusic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evvirix.webradio.android.PlayerService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServers;

/**
 * The start of the app under Robolectric, its host: mvn -q test -Dtest=WidgetActivityLaunch
 * It starts the stand-in servers of stubs/, launches WidgetActivity with a real PlayerService bound,
 * runs the main looper in step with real time for -Dlaunch.seconds (30 when not given) and prints
 * what the screen shows every three seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class)
public class WidgetActivityLaunch {

	private static final String[] CHANNELS = {"Rock4te", "Salsa4te", "Italy", "Dance"};
	private static final int[][] LABELS = {{R.id.channel0ArtistTextView, R.id.channel0TitleTextView},
			{R.id.channel1ArtistTextView, R.id.channel1TitleTextView}, {R.id.channel2ArtistTextView, R.id.channel2TitleTextView},
			{R.id.channel3ArtistTextView, R.id.channel3TitleTextView}};

	@Test
	public void launch() throws Exception {
		StubServers stubServers = StubServers.start(new File("stubs"), new File("target/stub-mailbox.txt"));
		// Robolectric's MediaPlayer, the stand-in for the device's player: every stream lasts a day
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
		try {
			WidgetActivity activity = Robolectric.setupActivity(WidgetActivity.class);
			PlayerService playerService = ((ServiceBoundApplication) activity.getApplication()).playerService;
			long tenths = Long.getLong("launch.seconds", 30) * 10;
			for (long tenth = 1; tenth <= tenths; tenth++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
				if (tenth % 30 == 0)
					show(activity, playerService, tenth / 10);
			}
		} finally {
			stubServers.stop();
		}
	}

	private static void show(WidgetActivity activity, PlayerService playerService, long second) {
		int channel = ((ViewAnimator) activity.findViewById(R.id.channelsViewAnimator)).getDisplayedChild();
		StringBuilder screen = new StringBuilder("--- " + second + " s: channel " + CHANNELS[channel] + " shown\n");
		for (int i = 0; i < CHANNELS.length; i++)
			screen.append("  ").append(CHANNELS[i]).append(": ").append(text(activity, LABELS[i][0]))
					.append(" - ").append(text(activity, LABELS[i][1])).append('\n');
		screen.append("  showing:");
		for (int id : new int[] {R.id.loaderProgressBar, R.id.playImageButton, R.id.stopImageButton})
			if (activity.findViewById(id).getVisibility() == View.VISIBLE)
				screen.append(' ').append(activity.getResources().getResourceEntryName(id));
		screen.append("\n  player status: ").append(playerService.getStatusMessage());
		System.out.println(screen);
	}

	private static CharSequence text(WidgetActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
