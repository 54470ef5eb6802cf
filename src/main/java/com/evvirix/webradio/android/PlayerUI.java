/*
 * Callback through which PlayerService pushes each new player state to the UI.
 */
package com.evvirix.webradio.android;

public interface PlayerUI {
	public void showPlayerState(int playerState);
}
