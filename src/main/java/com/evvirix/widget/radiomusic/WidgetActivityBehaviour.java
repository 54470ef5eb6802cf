/*
 * Drives the radio widget's screen by wiring the player buttons, volume bar, channel and
 * navigation panels, emailer form and browser buttons of an Activity to a remote player service.
 * setBehaviour must run after the activity's views exist. It calls the initializers, picks a
 * random starting channel, starts on-air polling and the repeating label runnables, and may
 * schedule a first start. Start requests go through a blocking queue to one consumer thread that
 * calls the player service, while stops call it directly; view changes that can come from other
 * threads are posted to viewHandler. releaseBehaviour ends the consumer thread, the polls and the
 * posted runnables.
 */
package com.evvirix.widget.radiomusic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.evvirix.utils.Http;
import com.evvirix.utils.android.Dialogs;
import com.evvirix.utils.android.HttpLoader;
import com.evvirix.webradio.OnAirBean;
import com.evvirix.webradio.OnAirManager;
import com.evvirix.webradio.android.IPlayerService;
import com.evvirix.webradio.android.PlayerService;
import com.evvirix.webradio.android.PlayerUI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements PlayerUI so the object can be handed to PlayerService in initializePlayerControls;
 * the player states it receives are turned into view changes by showPlayerState.
 */
public class WidgetActivityBehaviour implements PlayerUI {

	private static final String LOG_TAG = "WidgetActivityBehaviour";

	/**
	 * Values for showEmailerState: SENDING shows the loader bar, DONE hides it, and any other
	 * value is ignored.
	 */
	public static final int EMAILER_STATE_SENDING = 0;
	public static final int EMAILER_STATE_DONE = 1;

	private final Activity widgetActivity;
	private final Handler viewHandler;
	private final WidgetApplication widgetApplication;
	private final Context appContext;

	// variables assigned by the constructor
	private ChannelConfig channelConfig;
	/**
	 * Copied once from channelConfig in the constructor, so later changes to these config fields
	 * are not seen here. ENABLE_CREDITS_PANEL and ENABLE_EMAILER_PANEL are instead read from
	 * channelConfig each time they are used.
	 */
	private final boolean ENABLE_DEBUG_MESSAGES;
	private final int NR_OF_CHANNELS;
	private final boolean ENABLE_AUTO_START_PLAYING;
	private final boolean ENABLE_CHANNEL_PANEL_ANIMATIONS;
	private final boolean ENABLE_MAIN_PANEL_ANIMATIONS;

	/**
	 * Channel played when a start job carries -1. It is drawn at random in setBehaviour and
	 * replaced by playerStart, on the playback thread, whenever a job names a channel.
	 */
	private int currentChannelNumber;
	
	// controlli del panel del player
	private ProgressBar loaderProgressBar;
	/**
	 * Play and stop share one spot: each show*Thread runnable below makes exactly one of them
	 * visible.
	 */
	private Button playImageButton;
	private Button stopImageButton;
	
	/**
	 * The title animator's children are indexed as the panel switch listener uses them: one per
	 * channel, then the emailer title at NR_OF_CHANNELS and the credits title at NR_OF_CHANNELS +
	 * 1.
	 */
	private ViewAnimator titleViewAnimator;
	private ViewAnimator mainViewAnimator;
	private ViewAnimator channelsViewAnimator;

	/**
	 * Children of mainViewAnimator. The channel panel must be child 0, because the back button and
	 * both channel-button branches compare against it.
	 */
	private static final int MAIN_CHANNEL_PANEL_INDEX = 0;
	private static final int MAIN_EMAILER_PANEL_INDEX = 1;
	private static final int MAIN_CREDITS_PANEL_INDEX = 2;
	
	private static final int CHANNEL0_PANEL_INDEX = 0;
	private static final int CHANNEL1_PANEL_INDEX = 1;
	private static final int CHANNEL2_PANEL_INDEX = 2;
	private static final int CHANNEL3_PANEL_INDEX = 3;

	/**
	 * The cast requires the activity's Application to be a WidgetApplication, or a
	 * ClassCastException is thrown here.
	 */
	public WidgetActivityBehaviour(Activity widgetActivity, Handler viewHandler, ChannelConfig channelConfig) {
		this.widgetActivity = widgetActivity;
		this.viewHandler = viewHandler;
		this.channelConfig = channelConfig;
		this.ENABLE_DEBUG_MESSAGES = channelConfig.ENABLE_DEBUG_MESSAGES;
		this.NR_OF_CHANNELS = channelConfig.NR_OF_CHANNELS;
		this.ENABLE_AUTO_START_PLAYING = channelConfig.ENABLE_AUTO_START_PLAYING;
		this.ENABLE_CHANNEL_PANEL_ANIMATIONS = channelConfig.ENABLE_CHANNEL_PANEL_ANIMATIONS;
		this.ENABLE_MAIN_PANEL_ANIMATIONS = channelConfig.ENABLE_MAIN_PANEL_ANIMATIONS;
		this.widgetApplication = ((WidgetApplication) widgetActivity.getApplication());		
		this.appContext = widgetActivity.getApplicationContext();
	}
	
	/**
	 * Delegates to the activity, so the initializers can look views up as if they ran inside it.
	 */
	public View findViewById(int resID) {
		return widgetActivity.findViewById(resID);
	}

	public Object getSystemService(String name) {
		return widgetActivity.getSystemService(name);
	}
	
	public final String getString(int resId) {
		return widgetActivity.getString(resId);
	}
	
	/**
	 * Order matters. initializeNavigation assigns the view animators used further down, and
	 * initializePlayerControls creates the job queue before the auto start can put into it.
	 */
	public void setBehaviour() {
		initializePlayerControls();
		initializeVolumeControls();
		initializeEmailer();
		initializeNavigation();
		// openBrowserButtons, openBrowserUrls and openBrowserButStopMusicFirst are parallel, with
		// index i of each describing one button. The last two must therefore be at least as long
		// as the first.
		if (channelConfig.openBrowserButtons != null) {
			for(int i=0; i<channelConfig.openBrowserButtons.length; i++) {
				Button button = channelConfig.openBrowserButtons[i];
				final String url = channelConfig.openBrowserUrls[i];
				final boolean stopMusic = channelConfig.openBrowserButStopMusicFirst[i];
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The stop runs before the browser opens. A missing browser only shows
							// the toast, and the music stays stopped.
							if (stopMusic)
								requestPlayerStop();
							Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							widgetActivity.startActivity(browserIntent);
						} catch(ActivityNotFoundException e) {
							Toast.makeText(widgetActivity, "Browser not found.", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}

		// canale random	
		currentChannelNumber = (int) Math.floor(Math.random() * NR_OF_CHANNELS);
		
		// pannelli debug sourceManager
		final TextView sourceManagerStatusTextView = (TextView)findViewById(R.id.sourceManagerStatusTextView);
		
		if (ENABLE_DEBUG_MESSAGES) {

			// Repaints the source manager status every 100 ms, first after 300 ms, until
			// releaseBehaviour clears viewHandler.
			Runnable showSourceManagerStatusThread = new Runnable() {
				public void run() {
					setLabelText(sourceManagerStatusTextView, channelConfig.sourceManager.getLastStatusMsg());
					viewHandler.postDelayed(this, 100);
				}
			};
			viewHandler.postDelayed(showSourceManagerStatusThread, 300);		
			
		} else {
			sourceManagerStatusTextView.setVisibility(View.GONE);
		}

		// pannelli onAir di ogni canale
		for (int channelIndex=0; channelIndex<channelConfig.channelOnAirManagers.length; channelIndex++) {
			// The first argument is 7000 plus 1234 per channel index. The second is 0 for the
			// starting channel and (index + 1) * 1000 for the others; for example, channel 2, when
			// not current, gets 9468 and 3000.
			OnAirManager onAirMgr = channelConfig.channelOnAirManagers[channelIndex];
			if (channelIndex == currentChannelNumber) {
				onAirMgr.startUpdate(channelIndex*1234 + 7000, 0);
			} else {
				onAirMgr.startUpdate(channelIndex*1234 + 7000, (channelIndex+1)*1000);
			}
		}
		// facciamo partire il thread per visualizzare lo stato del on air manager 
		showOnAirInfoThread.setInterval(6000);
		// The on-air display first runs 2 s after setup and then about every 6 s, the interval set
		// just above.
		viewHandler.postDelayed(showOnAirInfoThread, 2000);
		
		if (ENABLE_DEBUG_MESSAGES) {
			// enable visibility pannelli debug onAir
			for (int channelIndex=0; channelIndex<channelConfig.channelUIOnAirStatusLabels.length; channelIndex++) {
				channelConfig.channelUIOnAirStatusLabels[channelIndex].setVisibility(View.VISIBLE);
			}
		} else {
			// disable visibility pannelli debug onAir
			for (int channelIndex=0; channelIndex<channelConfig.channelUIOnAirStatusLabels.length; channelIndex++) {
				channelConfig.channelUIOnAirStatusLabels[channelIndex].setVisibility(View.GONE);
			}			
		}

		// recupero il puntatore al pannello di debug stato del player
		final TextView playerStatusMsgTextView = (TextView)findViewById(R.id.playerStatusMsgTextView);
		
		if (ENABLE_DEBUG_MESSAGES) {
	
			// stato del player (PLAYING, ecc.)
			Runnable showPlayerStatusMsgThread = new Runnable() {
				public void run() {
					// Reposts only while the service is present. The first run that finds it null
					// ends this loop for good, and the label keeps its last text.
					IPlayerService playerService = widgetApplication.getPlayerService();
					if (playerService != null) {
						try {
							setLabelText(playerStatusMsgTextView, playerService.getStatusMessage());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						viewHandler.postDelayed(this, 100);							
					}
				}
			};
			viewHandler.postDelayed(showPlayerStatusMsgThread, 300);
		
		} else {
			// disable visibility pannello di debug stato del player
			playerStatusMsgTextView.setVisibility(View.GONE);
		}
		
		// mostro il canale corrente e seleziono il suo pulsante
		channelsViewAnimator.setDisplayedChild(currentChannelNumber);
		// currentChannelNumber came from floor(Math.random() * NR_OF_CHANNELS), which lies from 0
		// to NR_OF_CHANNELS - 1 (with 4 channels, 0.8 gives floor(3.2) = 3). It is therefore a
		// valid child of the channel animator and of the title animator, whose channel titles come
		// first.
		titleViewAnimator.setDisplayedChild(currentChannelNumber);
		setChannelGoButtonSelected(currentChannelNumber);
		
		// The first start is delayed 1 s and made from a Timer thread. requestPlayerStart only
		// posts to viewHandler and puts into the queue, and -1 keeps the random channel chosen
		// above.
		if (ENABLE_AUTO_START_PLAYING) {
			// avvio il play del canale corrente
			final Timer startPlaybackAtTheBeginningTimer = new Timer();
			TimerTask startPlaybackAtTheBeginningTimerTask = new TimerTask() {
				@Override
				public void run() {
					requestPlayerStart(-1);
					// The task runs once, so its timer's thread ends with it.
					startPlaybackAtTheBeginningTimer.cancel();
				}
			};				
			startPlaybackAtTheBeginningTimer.schedule(startPlaybackAtTheBeginningTimerTask, 1000);
		}
	}

	/**
	 * Called when the activity is destroyed: ends the playback consumer and the on-air polls, and
	 * removes the runnables that repost themselves on viewHandler.
	 */
	public void releaseBehaviour() {
		// Interrupting makes a blocked take() throw, which ends PlaybackThread's loop. If a
		// playerStart is running instead, the interrupt flag stays set and the next take() throws.
		playbackThread.interrupt();
		for (OnAirManager onAirMgr : channelConfig.channelOnAirManagers)
			onAirMgr.stopUpdate();
		// A null token removes every callback and message on viewHandler: the reposting debug and
		// on-air runnables and any view updates still pending.
		viewHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Sets the text on the caller's thread; every use here is inside a runnable run by
	 * viewHandler.
	 */
	private void setLabelText(TextView label, String text) {
		label.setText(text);
	}
	
	@SuppressWarnings("unused")
	private void setLabelTextAsync(final TextView label, final String text) {
		Runnable setLabelTextThread = new Runnable() {
			public void run() {
				label.setText(text);
			}
		};
		viewHandler.post(setLabelTextThread);
	}
	
	/**
	 * Called from a download thread. Posting hands the bitmap to viewHandler's thread, so the
	 * ImageView is touched only there.
	 */
	private void setImageFromNetworkAsync(final ImageView imageView, final Bitmap bm) {
		Runnable setImageThread = new Runnable() {
			public void run() {
				imageView.setImageBitmap(bm);
			}
		};
		viewHandler.post(setImageThread);
	}

	private void initializePlayerControls() {
		
		loaderProgressBar = (ProgressBar) findViewById(R.id.loaderProgressBar);
		
		playImageButton = (Button) findViewById(R.id.playImageButton);
		playImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPlayerStart(-1);
			}
		});
		stopImageButton = (Button) findViewById(R.id.stopImageButton);
		stopImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPlayerStop();
			}
		});
		
		// Passed to PlayerService's static setPlayerUI as the PlayerUI whose showPlayerState is
		// implemented below.
		PlayerService.setPlayerUI(this);
		
		// A single consumer thread runs queued starts one at a time and in order, keeping the
		// remote playerStart calls off the calling thread. Each call of this method creates a new
		// queue and a new thread.
		playbackJobQueue = new LinkedBlockingQueue<PlaybackJob>();
		playbackThread = new Thread(new PlaybackThread());
		playbackThread.start();
	}
	
	/**
	 * A channelNumber of -1 keeps currentChannelNumber. The buffering view is posted before the
	 * job is queued, so it shows even while an earlier job is still running. put on this unbounded
	 * queue returns at once unless the thread is interrupted.
	 */
	private void requestPlayerStart(int channelNumber) {
		try {
			this.showPlayerState(PlayerService.PLAYER_STATE_ENQUEDREQUEST);
			playbackJobQueue.put(new PlaybackJob(channelNumber));
		} catch (InterruptedException e) {
			// A canceled request brings back the stopped view if queueing is interrupted.
			this.showPlayerState(PlayerService.PLAYER_STATE_ENQUEDREQUEST_CANCELED);
		}
	}
	
	/**
	 * Calls the service straight away on the caller's thread instead of queueing, so a start still
	 * waiting in the queue runs after this stop.
	 */
	private void requestPlayerStop() {
		playerStop();
	}

	/**
	 * Runs on the playback thread. It falls back to the stopped view when the source manager gives
	 * no URL, the service is not bound or the remote call fails; otherwise the buffering view
	 * stays until another state is reported.
	 */
	private void playerStart(int channelNumber) {
		this.showPlayerState(PlayerService.PLAYER_STATE_ENQUEDREQUEST);
		
		if (channelNumber != -1)
			currentChannelNumber = channelNumber;
		
		// All three values are read for the same channel, after currentChannelNumber has been
		// updated from the job.
		String sourceUrl = channelConfig.sourceManager.getSourceUrl(currentChannelNumber);
		String sourceType = channelConfig.sourceManager.getSourceType(currentChannelNumber);
		String codec = channelConfig.sourceManager.getSourceCodec(currentChannelNumber);
		
		// connect client player con server player
		IPlayerService playerService = this.widgetApplication.getPlayerService();
		
		// play del canale con l'url fornito dal sourceManager
		if (sourceUrl != null && playerService != null) {
						
			try {
				// sourceType must be non-null whenever a URL is given. A shoutcast source gets
				// "/;" appended, so a base URL ending in a port becomes that base followed by
				// "/;".
				if (sourceType.equals("shoutcast")) {
					// per engine ShoutCast serve ";" come parametro
					sourceUrl += "/;";
				}
				playerService.playerStart(sourceUrl, codec);
				
			} catch (RemoteException e) {
				this.showPlayerState(PlayerService.PLAYER_STATE_ENQUEDREQUEST_CANCELED);
			}
			
		} else {
			this.showPlayerState(PlayerService.PLAYER_STATE_ENQUEDREQUEST_CANCELED);
		}
	}	
	
	private void playerStop() {
		// Does nothing when the service is not bound. A RemoteException is dropped, and the view
		// is left as it is.
		IPlayerService playerService = this.widgetApplication.getPlayerService();
		if (playerService != null) { 
			try {
				playerService.playerStop();
			} catch (RemoteException e) {
				// TODO gestire eccezione bene
			}
		}
	}
	
	/**
	 * Buffering shows both the loader and the stop button, so a start that is still connecting can
	 * be stopped.
	 */
	private final Runnable showBufferingThread = new Runnable() {
		public void run() {
			loaderProgressBar.setVisibility(View.VISIBLE);
			playImageButton.setVisibility(View.GONE);
			stopImageButton.setVisibility(View.VISIBLE);
		}
	};
	
	private final Runnable showPlayingThread = new Runnable() {
		public void run() {
			loaderProgressBar.setVisibility(View.GONE);
			playImageButton.setVisibility(View.GONE);
			stopImageButton.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * The only view that shows the play button. Like the playing view, it hides loaderProgressBar,
	 * which the emailer also uses.
	 */
	private final Runnable showStoppedThread = new Runnable() {
		public void run() {
			loaderProgressBar.setVisibility(View.GONE);
			stopImageButton.setVisibility(View.GONE);
			playImageButton.setVisibility(View.VISIBLE);
		}
	};
	
	@Override
	public void showPlayerState(int newState) {
		// STOPPED and ENQUEDREQUEST_CANCELED show the stopped view, PLAYING the playing view,
		// BUFFERING and ENQUEDREQUEST the buffering view. Any other value changes nothing.
		switch (newState) {
		
		case PlayerService.PLAYER_STATE_STOPPED:
		case PlayerService.PLAYER_STATE_ENQUEDREQUEST_CANCELED:
			viewHandler.post(showStoppedThread);
			break;
			
		case PlayerService.PLAYER_STATE_PLAYING:
			viewHandler.post(showPlayingThread);
			break;

		case PlayerService.PLAYER_STATE_BUFFERING:			
		case PlayerService.PLAYER_STATE_ENQUEDREQUEST:
			viewHandler.post(showBufferingThread);
			break;
		}
	}
	
	/**
	 * Repeating on-air display. Each run refreshes the status, title and artist of every channel,
	 * starts one album download per channel that has an album URL, then reposts itself.
	 */
	private class ShowOnAirInfoThread implements Runnable {
		
		private int interval = 6000;
		
		public void setInterval(int interval) {
			this.interval = interval;
		}
		
		public void run() {
			for (int i=0; i<channelConfig.channelOnAirManagers.length; i++) {
				OnAirManager onAirMgr = channelConfig.channelOnAirManagers[i];
				// Labels are chosen by the manager's own channel index, not by i, so each
				// manager's index must be a valid index into every label and image array.
				int channelIndex = onAirMgr.getChannelIndex();
				// debug stato on airMgr
				TextView status = channelConfig.channelUIOnAirStatusLabels[channelIndex];
				setLabelText(status, onAirMgr.getLastStatusMsg());
				// titolo/artist/albumUrl dell'OnAir
				OnAirBean onAirBean = onAirMgr.getOnAirBean();
				TextView title = channelConfig.channelUIOnAirTitleLabels[channelIndex];
				TextView artist = channelConfig.channelUIOnAirArtistLabels[channelIndex];
				setLabelText(title, onAirBean.title);
				setLabelText(artist, onAirBean.artist);
				if (channelConfig.channelUIOnAirImages != null) {
					final ImageView album = channelConfig.channelUIOnAirImages[channelIndex];
					String albumUrl = onAirBean.albumUrl;
					if (albumUrl != null) {
						// Only the file name after the last '/' has its spaces encoded: "a/b c/My
						// Cover.jpg" becomes "a/b c/My%20Cover.jpg", and earlier spaces stay as
						// they are. A URL without '/' is used unchanged.
						int ix = albumUrl.lastIndexOf('/');
						if (ix != -1) {
							String imagePath = albumUrl.substring(0, ix+1);
							String imageFile = albumUrl.substring(ix+1);
							imageFile = imageFile.replace(" ", "%20");
							albumUrl = imagePath + imageFile;
						}
						Log.d(LOG_TAG, albumUrl);
						final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
						// An inSampleSize of 1 decodes the image at full size.
						bmOptions.inSampleSize = 1;
						final String imageUrl = albumUrl;
						// The download runs on a thread of its own, so the UI thread never waits for it.
						new Thread(new Runnable() {
							public void run() {
								// A new download thread starts for each such channel on every run,
								// even when the album URL has not changed since the last one.
								Bitmap bm = HttpLoader.getHttpBitmap(imageUrl, bmOptions);
								if (bm != null)
									setImageFromNetworkAsync(album, bm);
								else
									Log.d(LOG_TAG, "album bitmap is null!");
							}
						}).start();
					} else
						Log.d(LOG_TAG, "album url is null!");
				}
			}
			// Reposts only after every channel is processed, so the real period is interval plus
			// that work.
			viewHandler.postDelayed(this, interval);
		}
	}
	
	/**
	 * A single instance, so that the setInterval call in setBehaviour affects the same object that
	 * is posted there.
	 */
	private final ShowOnAirInfoThread showOnAirInfoThread = new ShowOnAirInfoThread();	
	
	/**
	 * The emailer reuses the player's loader bar, so a player state change can show or hide it
	 * during a send, and the emailer's DONE hides it whatever state the player is in.
	 */
	private final Runnable showLoaderThread = new Runnable() {
		public void run() {
			loaderProgressBar.setVisibility(View.VISIBLE);
		}
	};
	
	private final Runnable hideLoaderThread = new Runnable() {
		public void run() {
			loaderProgressBar.setVisibility(View.GONE);
		}
	};
	
	private BlockingQueue<PlaybackJob> playbackJobQueue;
	private Thread playbackThread;
	
	/**
	 * The seek bar works on a 0..music_maxvolume scale taken from resources, and setVolume maps
	 * that scale to the music stream's own maximum. The start value from resources is applied at
	 * once.
	 */
	public void initializeVolumeControls() {
		volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
		volumeSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		musicStreamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		musicMaxVolume = Integer.parseInt(getString(R.string.music_maxvolume));
		// lo start valore del seekBar viene convertito nella scala del music streaming
		setVolume(Integer.parseInt(getString(R.string.music_startvolume)));
	}
	
	public void setVolume(int value) {
		// Example: with a stream maximum of 15 and music_maxvolume of 100, a value of 50 gives
		// round(15 * 0.5) = round(7.5) = 8. The float cast avoids integer division, which would
		// give 0 for every value below the maximum.
		int round = Math.round(musicStreamMaxVolume * ((float) value / musicMaxVolume));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, round, 0);
	}
	
	private SeekBar volumeSeekBar;
	private AudioManager audioManager = null;
	private int musicStreamMaxVolume;
	private int musicMaxVolume;

	/**
	 * SeekBar volume listener.
	 */
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() 
	    {
	        public void onStopTrackingTouch(SeekBar seekBar) 
	        {
	        }	
	        
	        public void onStartTrackingTouch(SeekBar seekBar) 
	        {
	        }
	        
	        // Every progress change, whether from the user or from code, sets the stream volume at
	        // once.
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	        {
				setVolume(progress);
	        }
	    };	   

	/**
	 * Binds every navigation button to one listener that tells buttons apart by view id and moves
	 * the channel, main and title animators together.
	 */
	private void initializeNavigation() {
		final Button goEmailerButton = (Button) findViewById(R.id.goEmailerButton);
		final Button goCreditsButton = (Button) findViewById(R.id.goCreditsButton);
		final Button goBackButton = (Button) findViewById(R.id.goBackButton);
	    
		if (!channelConfig.ENABLE_CREDITS_PANEL)
			goCreditsButton.setVisibility(View.GONE);
		
		if (!channelConfig.ENABLE_EMAILER_PANEL)
			goEmailerButton.setVisibility(View.GONE);
		
		final int[] goButtonIDs = channelConfig.channelUIGoButtonIDs;
		
		titleViewAnimator = (ViewAnimator) findViewById(R.id.titleViewAnimator);
		mainViewAnimator = (ViewAnimator) findViewById(R.id.mainViewAnimator);
		channelsViewAnimator = (ViewAnimator) findViewById(R.id.channelsViewAnimator);
		// The channel and main panels get separate Animation instances, so the end listener
		// attached below fires only for channel switches.
		final Animation anim_channels_push_right_in = AnimationUtils.loadAnimation(appContext, R.anim.push_right_in);
		final Animation anim_channels_push_right_out = AnimationUtils.loadAnimation(appContext, R.anim.push_right_out);
		final Animation anim_channels_push_left_in = AnimationUtils.loadAnimation(appContext, R.anim.push_left_in);
		final Animation anim_channels_push_left_out = AnimationUtils.loadAnimation(appContext, R.anim.push_left_out);
		final Animation anim_main_push_right_in = AnimationUtils.loadAnimation(appContext, R.anim.push_right_in);
		final Animation anim_main_push_right_out = AnimationUtils.loadAnimation(appContext, R.anim.push_right_out);
		final Animation anim_main_push_left_in = AnimationUtils.loadAnimation(appContext, R.anim.push_left_in);
		final Animation anim_main_push_left_out = AnimationUtils.loadAnimation(appContext, R.anim.push_left_out);
		
		if (ENABLE_CHANNEL_PANEL_ANIMATIONS) {
			// Attached only to the in animations, so it fires once per channel switch, after the
			// new panel is in place, and starts the channel then shown.
			Animation.AnimationListener animListener = new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					int panelIndex = channelsViewAnimator.getDisplayedChild();
					requestPlayerStart(panelIndex);
				}
				public void onAnimationRepeat(Animation animation) { }
				public void onAnimationStart(Animation animation) { }
			};
			anim_channels_push_right_in.setAnimationListener(animListener);
			anim_channels_push_left_in.setAnimationListener(animListener);
		}
		
		View.OnClickListener panelSwitch_OnClickListener = new View.OnClickListener() {		
			public void onClick(View view) {
				boolean switchChannelPanel = false;
				boolean switchMainPanel = false;
				int targetPanelIndex = -1;
				int targetTitleIndex = -1;
				int buttonId = view.getId();
				// There is no break, so if an id appears twice in goButtonIDs, the last index
				// wins.
				if (goButtonIDs != null) {
					for (int k=0; k<goButtonIDs.length; k++) {
						if (buttonId == goButtonIDs[k]) {
							switchChannelPanel = true;
							targetPanelIndex = k;
							targetTitleIndex = targetPanelIndex;
						}
					}
				}
				// Back restores the title of the channel shown. Emailer and credits use the two
				// titles that follow the channel ones.
				if (!switchChannelPanel) {
					if (buttonId == R.id.goBackButton) {
						switchMainPanel = true;
						targetPanelIndex = MAIN_CHANNEL_PANEL_INDEX;
						targetTitleIndex = channelsViewAnimator.getDisplayedChild();
					} else if (buttonId == R.id.goEmailerButton) {
						switchMainPanel = true;
						targetPanelIndex = MAIN_EMAILER_PANEL_INDEX;
						targetTitleIndex = NR_OF_CHANNELS;
					} else if (buttonId == R.id.goCreditsButton) {
						switchMainPanel = true;
						targetPanelIndex = MAIN_CREDITS_PANEL_INDEX;
						targetTitleIndex = NR_OF_CHANNELS + 1;
					}
				}

				// Leaving the channel panel hides emailer and credits and shows back. Returning
				// brings emailer and credits back only where they are enabled.
				if (switchMainPanel) {
					if (targetPanelIndex == MAIN_CHANNEL_PANEL_INDEX) {
						if (channelConfig.ENABLE_EMAILER_PANEL)
							goEmailerButton.setVisibility(View.VISIBLE);
						if (channelConfig.ENABLE_CREDITS_PANEL)
							goCreditsButton.setVisibility(View.VISIBLE);
						goBackButton.setVisibility(View.GONE);
					} else {
						goEmailerButton.setVisibility(View.GONE);
						goCreditsButton.setVisibility(View.GONE);
						goBackButton.setVisibility(View.VISIBLE);
					}
				}
				
				// cambio di channel dalla home page dei channels
				if (switchChannelPanel && 				
					mainViewAnimator.getDisplayedChild() == MAIN_CHANNEL_PANEL_INDEX && targetPanelIndex != channelsViewAnimator.getDisplayedChild()) {
					
					// applico gli animations di push right->left o push left->right
					if (ENABLE_CHANNEL_PANEL_ANIMATIONS) {
						// A lower target index uses the push-right pair and a higher one the
						// push-left pair, so the slide direction follows the order of the channel
						// buttons.
						if (targetPanelIndex < channelsViewAnimator.getDisplayedChild()) {
							channelsViewAnimator.setInAnimation(anim_channels_push_right_in);
							channelsViewAnimator.setOutAnimation(anim_channels_push_right_out);
						} else {
							channelsViewAnimator.setInAnimation(anim_channels_push_left_in);
							channelsViewAnimator.setOutAnimation(anim_channels_push_left_out);
						}
					}
					
					// switch diretto del animator del channel panel
					channelsViewAnimator.setDisplayedChild(targetPanelIndex);
					// status selected/notSelected dei button dei canali
					setChannelGoButtonSelected(targetPanelIndex);
					
					// With animations on, the start comes from onAnimationEnd instead, so the
					// channel is requested only once per switch.
					if (!ENABLE_CHANNEL_PANEL_ANIMATIONS) {
						requestPlayerStart(targetPanelIndex);
					} else {
						// startPlayer gestito in event handler onAnimationEnd
					}
										
				} else if (switchChannelPanel && mainViewAnimator.getDisplayedChild() != MAIN_CHANNEL_PANEL_INDEX) {
					
					// Reached from the emailer or credits panel. The channel panel is switched and
					// its button marked, no start request is made in this branch, and the main
					// panel returns to the channels.
					channelsViewAnimator.clearAnimation();
					channelsViewAnimator.setDisplayedChild(targetPanelIndex);
					setChannelGoButtonSelected(targetPanelIndex);
					if (ENABLE_MAIN_PANEL_ANIMATIONS) {
						mainViewAnimator.setInAnimation(anim_main_push_left_in);
						mainViewAnimator.setOutAnimation(anim_main_push_left_out);
					}
					mainViewAnimator.setDisplayedChild(MAIN_CHANNEL_PANEL_INDEX);
					
				} else if (switchMainPanel && targetPanelIndex != MAIN_CHANNEL_PANEL_INDEX) {
						
					if (ENABLE_MAIN_PANEL_ANIMATIONS) {
						mainViewAnimator.setInAnimation(anim_main_push_left_in);
						mainViewAnimator.setOutAnimation(anim_main_push_left_out);
					}
					mainViewAnimator.setDisplayedChild(targetPanelIndex);						
					
				} else if (switchMainPanel && targetPanelIndex == MAIN_CHANNEL_PANEL_INDEX) {

					if (ENABLE_MAIN_PANEL_ANIMATIONS) {
						mainViewAnimator.setInAnimation(anim_main_push_right_in);
						mainViewAnimator.setOutAnimation(anim_main_push_right_out);
					}
					mainViewAnimator.setDisplayedChild(targetPanelIndex);
					
					// Returning to the channels hides the soft keyboard, using the window token of
					// the emailer name field.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.emailerNameEditText)).getWindowToken(), 0);
				}
				// Runs on every click, so pressing the button of the channel already shown on the
				// channel panel only resets the title.
				titleViewAnimator.setDisplayedChild(targetTitleIndex);
			}
			
		};
		
		if (goButtonIDs != null) {			
			for (int k=0; k<goButtonIDs.length; k++) {
				Button button = (Button) findViewById(goButtonIDs[k]);
				button.setOnClickListener(panelSwitch_OnClickListener);
			}
		}
		goEmailerButton.setOnClickListener(panelSwitch_OnClickListener);
		goCreditsButton.setOnClickListener(panelSwitch_OnClickListener);
		goBackButton.setOnClickListener(panelSwitch_OnClickListener);
	}

	/**
	 * The pressed and normal drawable arrays are parallel to goButtonIDs. An index outside them
	 * leaves every button with its normal drawable.
	 */
	private void setChannelGoButtonSelected(int channelIndex) {
		final int[] goButtonIDs = channelConfig.channelUIGoButtonIDs;
		if (goButtonIDs != null) {
			for(int i=0; i<goButtonIDs.length; i++) {
				if (i==channelIndex) {
					findViewById(goButtonIDs[i]).setBackgroundResource(channelConfig.channelUIGoButtonPressedDrawables[i]);
				} else {
					findViewById(goButtonIDs[i]).setBackgroundResource(channelConfig.channelUIGoButtonNormalDrawables[i]);
				}
			}
		}
	}
	
	private void showEmailerState(int newState) {
		switch (newState) {
		case EMAILER_STATE_SENDING:
			viewHandler.post(showLoaderThread);
			break;
		case EMAILER_STATE_DONE:
			viewHandler.post(hideLoaderThread);
			break;
		}
	}

	private void initializeEmailer() {
		
		Button emailerSubmitButton = (Button) findViewById(R.id.emailerSubmitButton);
		emailerSubmitButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {	
				// The fields are read on the UI thread and copied into finals before the send
				// thread starts.
				final EditText emailerNameEditText = (EditText) findViewById(R.id.emailerNameEditText);
				final EditText emailerEmailEditText = (EditText) findViewById(R.id.emailerEmailEditText);
				final EditText emailerMessageEditText = (EditText) findViewById(R.id.emailerMessageEditText);
				final String emailerName = emailerNameEditText.getText().toString();
				final String emailerEmail = emailerEmailEditText.getText().toString();
				final String emailerMessage = emailerMessageEditText.getText().toString();
				
				// The checks stop at the first empty field, so only one prompt is shown at a time.
				if (emailerName.equals(""))
					Dialogs.showMessageDialog("Inserisci il tuo nome", widgetActivity);
				else if (emailerEmail.equals(""))
					Dialogs.showMessageDialog("Inserisci la tua email", widgetActivity);
				else if (emailerMessage.equals(""))
					Dialogs.showMessageDialog("Inserisci un messaggio", widgetActivity);
				else {
					// Posts the loader, then sends on a thread of its own, so the UI thread shows
					// it meanwhile. The dialog and the matching hide are posted after the answer,
					// whatever the outcome.
					showEmailerState(EMAILER_STATE_SENDING);
					new Thread(new Runnable() {
						public void run() {
							String result = null;
							try {
								// Each user field is URL-encoded as UTF-8. Any exception leaves
								// result null, which the posted dialog treats as a failure.
								result = Http.getHttpText("http://www.radio-widget.example/EmailService.aspx"
										+ "?subject=" + getString(R.string.emailer_subject)
										+ "&to=" + getString(R.string.emailer_to)
										+ "&name=" + URLEncoder.encode(emailerName, "UTF-8")
										+ "&email=" + URLEncoder.encode(emailerEmail, "UTF-8")
										+ "&msg=" + URLEncoder.encode(emailerMessage, "UTF-8")
										);
							} catch (UnsupportedEncodingException e) {
							} catch (Exception e) {
							}
							final String sendResult = result;
							viewHandler.post(new Runnable() {
								public void run() {
									// Only the exact text "OK" counts as success; null or any
									// other answer shows the error dialog.
									if (sendResult == null || !sendResult.equals("OK")) 
										Dialogs.showErrorDialog("C'\u00e8 stato un errore, riprova", widgetActivity);
									else
										Dialogs.showMessageDialog("Invio completato", widgetActivity);
								}
							});
							showEmailerState(EMAILER_STATE_DONE);
						}
					}).start();
				}
			}
		});		
	}
	
	/**
	 * One start request. A channelNumber of -1 means keep currentChannelNumber.
	 */
	private class PlaybackJob {
		
		int channelNumber;
		
		PlaybackJob(int channelNumber) {
			this.channelNumber = channelNumber;
		}
	}
	
	/**
	 * Consumes playback jobs; started once per initializePlayerControls call and interrupted by
	 * releaseBehaviour.
	 */
	private class PlaybackThread implements Runnable {
		
		public PlaybackThread() {
		}
		
		/**
		 * Takes jobs in FIFO order and finishes each before the next, so rapid channel presses
		 * lead to one playerStart per press, in press order. The loop ends quietly on interrupt.
		 */
		public void run() {
			try {
				while (true) {
					PlaybackJob playbackJob = playbackJobQueue.take();
					playerStart(playbackJob.channelNumber);
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
