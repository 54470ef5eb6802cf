package com.evvirix.widget.radiomusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.evvirix.webradio.android.PlayerService;

import org.robolectric.Robolectric;

/**
 * Does Android's part that Robolectric leaves out: when WidgetApplication binds PlayerService, it
 * gets the binder of a real PlayerService, connected before the activity starts as on a device.
 */
public class ServiceBoundApplication extends WidgetApplication {

	public PlayerService playerService;

	@Override
	public void onCreate() {
		playerService = Robolectric.buildService(PlayerService.class).create().get();
		shadowOf(this).setComponentNameAndServiceForBindService(
				new ComponentName(this, PlayerService.class), playerService.onBind(null));
		super.onCreate();
		shadowOf(getMainLooper()).idle();
	}
}
