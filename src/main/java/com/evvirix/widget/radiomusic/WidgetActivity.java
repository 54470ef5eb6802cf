package com.evvirix.widget.radiomusic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class WidgetActivity extends Activity {

    private static final String LOG_TAG = "WidgetActivity";
    private Context appContext;
    private WidgetApplication widgetApplication;
    /**
     * It is created in onCreate on the main thread, so work posted through it runs on that
     * thread's message queue.
     */
    private Handler viewHandler;
    private ChannelConfig channelConfig;
    private WidgetActivityBehaviour widgetActivityBehaviour;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*
		 * Main Layout
		 */
		setContentView(R.layout.main);
		
        /*
         * Full Screen
         */
	    final Window win = getWindow();
        // Passing FLAG_FULLSCREEN as both value and mask sets only that flag and leaves the other
        // window flags untouched.
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The cast holds only if the manifest declares WidgetApplication as the application class;
        // otherwise it throws ClassCastException.
        this.widgetApplication = (WidgetApplication)this.getApplication();
		       
		/*
		 * The Application Context
		 * One Context for everyone
		 */
		this.appContext = this.getApplicationContext();
		
		/*
		 * At Handler creation time the Handler 
		 * binds to the Thread/MessageQueue of the Activity
		 */
		this.viewHandler = new Handler();
		
		/*
		 * The Configuration of the Channels
		 */
		this.channelConfig = new ChannelConfig(this);
		
		/*
		 * This class controls the directions that the user may walk over the View
		 * via the keys. It would be a ViewStateManager 
		 */
		this.widgetActivityBehaviour = 
			new WidgetActivityBehaviour(
					this,
					this.viewHandler,
					this.channelConfig);
		/*
		 * Set the Behaviour
		 */
		widgetActivityBehaviour.setBehaviour();
		
    } /* onCreate() */

    @Override
    protected void onDestroy() {
		super.onDestroy();
		widgetActivityBehaviour.releaseBehaviour();
    }
    
} /* end Class */
