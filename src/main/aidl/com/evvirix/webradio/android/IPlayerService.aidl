package com.evvirix.webradio.android;

interface IPlayerService {
	void playerStart(String shoutcastURL, String codec);
	void playerStop();
	int getPlayerState();
	String getStatusMessage();
	long getPosition();
	int getBufferPercent();
}
