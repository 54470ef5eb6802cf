package com.evvirix.widget.radiomusic;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evvirix.webradio.android.IPlayerService;
import com.evvirix.webradio.android.PlayerService;

public class WidgetApplication extends Application
{
    private IPlayerService playerService;
	private Context appContext;
	/**
	 * This is null until the asynchronous bind completes and again after the service disconnects,
	 * so callers must check for null.
	 */
	public IPlayerService getPlayerService() {
		return playerService;
	}
    private final ServiceConnection serviceConnection = 
    	new ServiceConnection() 
    {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) 
		{
			/*
			 * Once we created the stub we directly bind it
			 */
			playerService = IPlayerService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			/*
			 * Remote Binder Interface not usable
			 */
			playerService = null;
		}
    };


	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		/*
		 * Same Context for everyone in this application
		 */
		this.appContext = this.getApplicationContext();
		
		/*
		 * Bind to the PlayerService, creating it if needed
		 */
		Intent playerServiceIntent = new Intent(appContext, PlayerService.class);
	    // BIND_AUTO_CREATE starts the service if needed. The binder arrives later through
	    // onServiceConnected, not from this call.
	    bindService(playerServiceIntent, serviceConnection, BIND_AUTO_CREATE);
	    
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		unbindService(serviceConnection);
	}

}
