/*
 * Plays one internet radio stream in a bound service. Clients steer it through the
 * RadioPlayerServiceInterface binder, and broadcasts tell them about metadata changes, stream
 * start and end, and errors. The MediaPlayer, the power locks and the guard flags are static, so
 * they are shared across service instances. onCreate reuses the player or builds one and attaches
 * the error and completion listeners, while onDestroy releases it. Starting playback resets the
 * player, takes wake and wifi locks, prepares the stream asynchronously and goes to the foreground
 * once it is prepared. A phone listener pauses playback while the phone rings and resumes it when
 * the phone is idle again.
 */
package com.zenvino.androidmediaplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

public class RadioPlayerService extends Service{

	public static final String META_CHANGED = "com.zenvino.androidmediaplayer.metachanged";
	public static int WIFI_SETTINGS;
	private static MediaPlayer mediaPlayer;
	private static WakeLock wakeLock = null;
	private static WifiLock wifiLock = null;
	private static boolean powerModeSet;
	private static boolean pausedOnCall;
	private static boolean phoneListenerStarted;
	private String currentChannel;
	private String currentUrl;
	public static final String END_OF_STREAM = "com.zenvino.androidmediaplayer.endofstream";
	public static final String STREAM_START = "com.zenvino.androidmediaplayer.streamstart";
	public static final String STREAM_END = "com.zenvino.androidmediaplayer.streamend";
	public static final String ERROR_OCCURED = "com.zenvino.androidmediaplayer.erroroccured";
	private boolean paused;
	private NotificationManager notificationManager;
	private RadioPlayerService service;
	/**
	 * Builds the notification tap target, which opens InternetRadioMod. Request code 2 with
	 * FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
	 */
	private static PendingIntent createContentIntent(Context context)
	{
		Intent radioIntent = new Intent(context, InternetRadioMod.class);
		return PendingIntent.getActivity(context, 2, radioIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	/**
	 * Unlike sendAction, this carries the current channel and url, which are null after a reset.
	 * The intent stays sticky, so receivers registered later still get the latest one.
	 */
	private void sendStickyAction(String action)
	{
		Intent intent = new Intent(action);
		intent.putExtra("channel", getChannel());
		intent.putExtra("url", getUrl());
		sendStickyBroadcast(intent);
		Log.d("radioplayerservice","sent action = "+action);
	
	}
	PhoneStateListener phoneStateListener = new PhoneStateListener(){

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			if (state == TelephonyManager.CALL_STATE_RINGING){
				// pausedOnCall is set only when playback was not already paused by the user, so
				// the end of the call does not resume a user pause.
				if(!paused) pausedOnCall = true;
				pausePlayback();
				Log.d("radioplayerservice","paused on call");
			} else if(state == TelephonyManager.CALL_STATE_IDLE){
				// Both flags must hold. A stop or reset during the call clears paused, so nothing
				// restarts. Every call's end clears pausedOnCall, so it never outlives its call.
				if(pausedOnCall && paused) {
					resumePlayback();
					sendStickyAction(RadioPlayerService.META_CHANGED);
					Log.d("radioplayerservice","Resumed after call");
				}
				pausedOnCall = false;
			}

			super.onCallStateChanged(state, incomingNumber);
		}

	};

	@SuppressLint("InlinedApi")
	private void startPlayback(String channel, String url){

		// reset mediaplayer
		resetPlayer();

		acquirePowerLocks();

		try{
			mediaPlayer.setDataSource(service, Uri.parse(url));
			// The channel and url are stored only after setDataSource succeeds, so a bad url
			// leaves them as resetPlayer cleared them.
			currentChannel = channel;
			currentUrl = url;
			sendAction(META_CHANGED);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepareAsync returns at once. Playback and the foreground notification begin only in
			// onPrepared, while STREAM_START goes out straight away.
			mediaPlayer.prepareAsync();   
			Log.d("radioplayerservice","preparing "+url);
			sendAction(STREAM_START);
			mediaPlayer.setOnPreparedListener(new OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {

					Log.d("radioplayerservice","prepared to play.");
					sendStickyAction(META_CHANGED);
					sendStickyAction(STREAM_END);
					mp.start();
					startForegroundNotification(service);
				}

			});

		}catch( IllegalArgumentException | IOException | NullPointerException e){
			Log.e( RadioPlayerService.class.getName(), "Error initializing the MediaPlayer." ,e);
			releasePowerLocks();
			sendAction(ERROR_OCCURED);
		}

	}
	private void sendAction(String action)
	{
		Intent intent = new Intent(action);
		sendBroadcast(intent);
		Log.d("radioplayerservice","sent action = "+action);
	}
	private String getChannel()
	{
		return currentChannel;
	}
	private String getUrl()
	{
		return currentUrl;
	}
	/**
	 * Posts under id 102, the same id startForeground uses, so the message replaces the playing
	 * notification instead of adding a second one.
	 */
	private void updateNotification(String message){
		NotificationManager mNotificationManager = (NotificationManager)service
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(service, "music-notification")
				.setSmallIcon(R.drawable.ic_launcher)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setOnlyAlertOnce(true)
				.setContentIntent(createContentIntent(service))
				.addAction(createMusicAction(service))
				.setContentText(message);
				mNotificationManager.notify(
				102,
				mBuilder.build());
	}
	/**
	 * The action's PendingIntent starts the Music service, not an activity. FLAG_CANCEL_CURRENT
	 * replaces any earlier PendingIntent with request code 2.
	 */
	private static NotificationCompat.Action createMusicAction(Context context) {

		PendingIntent musicIntent = PendingIntent.getService
				(context, 2, new Intent(context, Music.class), PendingIntent.FLAG_CANCEL_CURRENT);

		return new NotificationCompat.Action(R.drawable.ic_launcher, "Internet Radio", musicIntent);
	}
	@SuppressLint("InlinedApi")
	private static void startForegroundNotification(Service context)
	{
		NotificationManager mNotificationManager = (NotificationManager)context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O a notification needs its channel to exist first, so the channel is
		// created (or re-registered) before the builder uses "music-notification".
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
			NotificationChannel notificationChannel = new NotificationChannel("music-notification", "AMP Main Channel", NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, "music-notification")
				.setSmallIcon(R.drawable.ic_launcher)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setOnlyAlertOnce(true)
				.setContentIntent(createContentIntent(context))
				.addAction(createMusicAction(context))
				.setContentText("Playing");
		// The priority is set only on versions before O, since from O the channel's
		// IMPORTANCE_HIGH controls importance.
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN &&
				android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.O){
			mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		}
		context.startForeground(102, mBuilder.build());
	}
	private final RadioPlayerServiceInterface.Stub binder = new RadioPlayerServiceInterface.Stub()
	{
		// While paused, this resumes the current stream and ignores the channel and url arguments.
		// Otherwise it starts the given stream and registers the call listener, which is
		// registered once thanks to its static guard.
		public void mPlay(String channel, String url)
		{
			if(paused)
			{
				resumePlayback();
			}
			else{
				Log.d("radioplayerservice","playing "+url);
				startPlayback(channel,url);
				startPhoneListener();
			}
	}
		public void mStop()
		{
			// resetPlayer clears the channel and url before the sticky META_CHANGED, so that
			// broadcast carries nulls and tells receivers nothing is playing.
			resetPlayer();
			sendStickyAction(META_CHANGED);
			paused = false;
			releasePowerLocks();
			stopPhoneListener();
		}
		public void mPause()
		{
			pausePlayback();
		}
		// Unlike mStop, this keeps the phone listener registered and sends no broadcast. Power
		// locks are still released inside resetPlayer.
		public void mReset()
		{
			resetPlayer();
		}
		public String getCurrentChannel()
		{
			Log.d("radioplayerservice","channel returned from service "+ currentChannel);
			return getChannel();
		}
		public String getCurrentUrl()
		{
			Log.d("radioplayerservice","channel returned from service "+ currentUrl);
			return getUrl();
		}
		public boolean isPlaying()
		{
			return mediaPlayer.isPlaying();
		}
		@Override
		public int seek(int position) throws RemoteException {
			if ( mediaPlayer != null){
				if ( position < 0 )
					position = 0;
				// Negative targets clamp to 0 and targets past the end clamp to the duration. The
				// result is always -1.
				if ( position > mediaPlayer.getDuration())
					position = mediaPlayer.getDuration();
				mediaPlayer.seekTo(position);
			}
			return -1;
		}
		@Override
		public int duration() throws RemoteException {
			// A paused or preparing player gives -1 here, the same as a missing player.
			if ( mediaPlayer != null && mediaPlayer.isPlaying()){
				Log.d("radioplayerservice","Total duration = "+ mediaPlayer.getDuration());
				return mediaPlayer.getDuration();
			}
			else{
				return -1;
			}

		}
		@Override
		public int position() throws RemoteException {
			if ( mediaPlayer != null && mediaPlayer.isPlaying()){
				Log.d("radioplayerservice","Current duration = "+ mediaPlayer.getCurrentPosition());
				return mediaPlayer.getCurrentPosition();
			}
			else{
				Log.d("radioplayerservice","Current duration not fetchable.");
				return -1;
			}
		}
	};



	/**
	 * If the player has stopped, receivers get END_OF_STREAM and the player is reset to idle. If
	 * it is still playing, only the sticky metadata is refreshed.
	 */
	private OnCompletionListener completionListener = new OnCompletionListener(){
		public void onCompletion(MediaPlayer mp) {
			if(!mediaPlayer.isPlaying()){
				sendAction(END_OF_STREAM);
				// reset mp
				resetPlayer();
				Log.d("InternetRadio", "Stream Ended. Retrying to connect");
			}else{
				sendStickyAction(META_CHANGED);
			}			
		}
	};


	private OnErrorListener errorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// MEDIA_ERROR_UNKNOWN is acted on only when the player is not playing. Returning false
			// makes MediaPlayer go on to call the completion listener, so a failed stream also
			// runs the completion path.
			switch(what){
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				if(!mp.isPlaying()){
					sendAction(ERROR_OCCURED);
					Log.d("InternetRadio", "MEDIA_ERROR_UNKNOWN");
					resetPlayer();
				}
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				sendAction(ERROR_OCCURED);
				break;
			}
			return false;
		}
	};

	private void pausePlayback(){
		try{
			if( mediaPlayer.isPlaying()  ) {
				mediaPlayer.pause();
				paused = true;
				updateNotification("Paused");
				// During a call the service stays in the foreground, so it is less likely to be
				// stopped before resumePlayback. A user pause leaves the foreground but keeps the
				// "Paused" notification.
				if(!pausedOnCall) stopForeground(false);
			}
		}catch(IllegalStateException e){
			e.printStackTrace();
		}  
	}

	private void resumePlayback(){
		// resumePlayback does not check the player state, so it must follow a successful
		// pausePlayback.
		mediaPlayer.start();
		paused = false;
		startForegroundNotification(service);
	}

	private void resetPlayer(){
		try{
			if( ( mediaPlayer != null) ){
				releasePowerLocks();
				mediaPlayer.reset();
				currentChannel = null;
				currentUrl = null;
				paused = false;
				updateNotification("Stopped");
				stopForeground(false);
			}else{
				// A player built here gets none of the error or completion listeners that onCreate
				// attaches.
				mediaPlayer = new MediaPlayer();
			}          
		}catch(IllegalStateException e){
			e.printStackTrace();
		}  
	}

	private void startPhoneListener(){
		if(!phoneListenerStarted){
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager != null){
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				phoneListenerStarted = true;
				Log.d("radioplayerservice","Phone state listener successfully started in service.");
			}
		}
	}

	private void releasePowerLocks(){
		if( powerModeSet ){
			// The locks are not reference counted, so one release frees them however many times
			// they were acquired. powerModeSet makes repeated calls do nothing.
			if(wakeLock != null) wakeLock.release();
			if( wifiLock != null )  wifiLock.release();
			Log.d("radioplayerservice","Power mode successfully released");
			powerModeSet = false;
		}

	}

	@SuppressLint("InlinedApi")
	private void acquirePowerLocks(){
		// Guarded by powerModeSet, so repeated starts do not stack locks. With no active network,
		// only the wake lock is taken and no wake mode is set on the player, yet powerModeSet
		// still becomes true.
		if(!powerModeSet){
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, RadioPlayerService.class.getName());

			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();

			// check current network status
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			
			if (activeNetwork != null) {
				// The wifi lock is taken only when the active network's type name is "WIFI", so
				// mobile data holds the wake lock alone.
				if ( activeNetwork.isAvailable() && activeNetwork.getTypeName().equals("WIFI") ){
					Log.d("radioplayerservice","On wifi network");
					// On wifi network
					// Need to keep wifi lock as well
					WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, RadioPlayerService.class.getName() );

					wifiLock.setReferenceCounted(false);
					wifiLock.acquire();

					Log.d("radioplayerservice", "Manufacturer is " + android.os.Build.MANUFACTURER );
					if ( android.os.Build.MANUFACTURER.equals("HTC")){
						mediaPlayer.setWakeMode(service, PowerManager.FULL_WAKE_LOCK);
						Log.d("radioplayerservice","Full wake lock mode");
					}else{
						mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK );
					}
				}else{
					// Not on a wifi network
					mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK );
				}
			}
			powerModeSet = true;
			Log.d("radioplayerservice","Power mode successfully set");
		}
	}

	private void stopPhoneListener(){
		if(phoneListenerStarted){
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager != null){
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
				phoneListenerStarted = false;
				Log.d("radioplayerservice","Phone state listener successfully released in service");
			}
		}
	}


	//////////////////////////////////
	// RadioServiceLifeCycle override methods
	//////////////////////////////////

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// reuse an already existing media player if there is one
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The binder callbacks and the notification helpers use the service field as their
		// Context.
		service = this;
		if( mediaPlayer == null ){
			mediaPlayer = new MediaPlayer();
			Log.d("radioplayerservice","initilized mp.");
		}
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnCompletionListener(completionListener);
	}

	@Override
	public void onDestroy() {
		// Nulling the static player makes the next onCreate build a new one, rather than reuse a
		// released player.
		mediaPlayer.release();
		mediaPlayer = null;
		releasePowerLocks();
		stopPhoneListener();
		stopForeground(true);
		super.onDestroy();              
	}
}
