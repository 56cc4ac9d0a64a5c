/*
 * An Android service that owns one static MediaPlayer and plays the current track of a
 * PlaybackManager. Commands arrive as start intents (play, pause, stop, notification refresh) and
 * as broadcasts; startPlayback requests audio focus, prepares the track's file, seeks to the saved
 * position and moves the service to the foreground with a notification. Audio focus changes and
 * phone call states pause playback, and resume it through the pausedByFocusLoss flag once focus is
 * back and the line is idle. Bound clients reach the service through LocalBinder for seeking and
 * audio effects, and scheduleStopIfIdle stops the service after a delay taken from preferences
 * once nothing is bound or playing.
 */
package callenia.music;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;

/**
 * When a track completes, the PlaybackManager decides whether the next one is played.
 */
public class MediaService extends Service implements MediaPlayer.OnCompletionListener {
	private final MediaService.LocalBinder binder = new LocalBinder();
	/**
	 * Static so that getPosition and restartTrack can reach it without an instance; onDestroy sets
	 * it to null, which is why isPlayerPlaying checks for null.
	 */
	private static MediaPlayer mediaPlayer = null;
	private final ScrobbleNotifier scrobbleNotifier = new ScrobbleNotifier(this);
	private final MediaControl remoteController = new MediaControl(this);
	private PlaybackManager playlist;
	/**
	 * Set only by pauseForFocusLoss, so resumeAfterFocusGain only restarts playback that a focus
	 * loss or a call paused.
	 */
	private boolean pausedByFocusLoss = false;
	private boolean hasAudioFocus = false;
	private boolean phoneIdle = true;
	/**
	 * True while the service is in the foreground for a track, including the paused state;
	 * shutdownForeground clears it. It decides whether a track change re-enters the foreground and
	 * whether the remove button shows.
	 */
	private boolean playing = false;
	/**
	 * Stays true after a stop that keeps the notification, so later track changes and update
	 * requests still refresh it.
	 */
	private boolean foregroundActive = false;
	/**
	 * Raised in onBind and lowered in onUnbind.
	 */
	private int boundClients = 0;
	/**
	 * Holds the pending delayed stop; the posted runnable sets it back to null.
	 */
	private Handler stopHandler = null;
	private AudioManager audioManager;
	private BassBoost bassBoost;
	private Virtualizer virtualizer;
	private Equalizer equalizer;
	private Track currentTrack = null;
	private AudioAttributes audioAttributes;
	/**
	 * Built only on API 26 and later; it stays null before that.
	 */
	private AudioFocusRequest audioFocusRequest = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Caches the package check in isMiuiDevice so the package manager is queried only once.
	 */
	private boolean miuiChecked = false;
	private boolean miuiDetected;

	/**
	 * Reads the live player position while playing, otherwise the position saved in the given
	 * manager.
	 */
	public static int getPosition(PlaybackManager pm) {
		return isPlayerPlaying() ? mediaPlayer.getCurrentPosition() : pm.getPosition();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private Notification buildLegacyNotification(Track track, PendingIntent contentIntent) {
		// On these devices the custom views are used as they are, without the system template
		// wrapping below.
		if (isMiuiDevice()) {
			return buildMediaNotification(track, contentIntent);
		}

		// Hidden system notification ids and layouts are looked up by name.
		int EXTRA_BACK_ID = android.content.res.Resources.getSystem().getIdentifier("status_bar_latest_event_content", "id", "android");
		// getIdentifier returns 0 when a name does not exist on the device.
		int EXTRA_LAYOUT_NARROW_ID = android.content.res.Resources.getSystem().getIdentifier("notification_template_material_big_media_narrow", "layout", "android");
		int EXTRA_LAYOUT_ID = android.content.res.Resources.getSystem().getIdentifier("notification_template_material_media", "layout", "android");

		RemoteViews smallRemoteView = buildRemoteViews(track, false);
		RemoteViews bigRemoteView = buildRemoteViews(track, true);

		bigRemoteView.addView(android.R.id.empty, new RemoteViews("android", EXTRA_LAYOUT_NARROW_ID));

		// The custom views are nested into the system media templates.
		RemoteViews bigRemoteViewContainer = new RemoteViews("android", EXTRA_LAYOUT_NARROW_ID);
		// Emptying the template's content container first leaves only the custom view inside it.
		bigRemoteViewContainer.removeAllViews(EXTRA_BACK_ID);
		bigRemoteViewContainer.addView(EXTRA_BACK_ID, bigRemoteView);

		RemoteViews smallRemoteViewContainer = new RemoteViews("android", EXTRA_LAYOUT_ID);
		smallRemoteViewContainer.removeAllViews(EXTRA_BACK_ID);
		smallRemoteViewContainer.addView(EXTRA_BACK_ID, smallRemoteView);

		return buildMediaStyleNotification(track, contentIntent, smallRemoteViewContainer, bigRemoteViewContainer);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private Notification buildMediaStyleNotification(Track track, PendingIntent contentIntent, RemoteViews smallRemoteView, RemoteViews bigRemoteViewContainer) {
		// Swiping the notification away sends the stop broadcast.
		PendingIntent deleteIntent = playlist.createPendingBroadcast("callenia.music.stop");


		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(playlist.isPlaying() ? R.drawable.notif_play : R.drawable.notif_pause)
				.setTicker(track == null ? null : track.getTitle())
				.setContentIntent(contentIntent)
				.setColor(0xFF000000)
				.setDeleteIntent(deleteIntent)
				.setContent(smallRemoteView)
				.setVisibility(Notification.VISIBILITY_PUBLIC);

		// createNotificationChannel with an existing id does not change a channel's importance, so
		// the channel can be created again on every build.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			assert notificationManager != null;

			// Low importance posts the notification without sound.
			NotificationChannel playbackChannel = new NotificationChannel("media.playback.channel", getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
			playbackChannel.setDescription(getString(R.string.channel_hint));
			playbackChannel.setShowBadge(false);
			playbackChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			notificationManager.createNotificationChannel(playbackChannel);
			builder.setChannelId("media.playback.channel");
		}

		Notification n = builder.build();
		// Assigned after build because the builder only receives the collapsed content view here.
		n.bigContentView = bigRemoteViewContainer;

		return n;
	}

	/**
	 * The layout depends on expanded, API level and the package check. Preferences default to prev
	 * hidden and play and next shown; artwork is shown only when pref_artwork holds 2, which is
	 * also the default.
	 */
	private RemoteViews buildRemoteViews(Track track, boolean expanded) {
		final int layoutId;
		if (expanded) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				layoutId = R.layout.notification_big_n;
			} else if (isMiuiDevice()) {
				layoutId = R.layout.notification_big_miui;
			} else {
				layoutId = R.layout.notification_big;
			}
		} else {
			if (isMiuiDevice()) {
				layoutId = R.layout.notification_miui;
			} else {
				layoutId = R.layout.notification;
			}
		}

		RemoteViews remoteViews = new RemoteViews(getPackageName(), layoutId);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean showPrevButton = sp.getBoolean(getString(R.string.pref_notification_prev_button), false);
		boolean showPlayButton = sp.getBoolean(getString(R.string.pref_notification_play_button), true);
		boolean showNextButton = sp.getBoolean(getString(R.string.pref_notification_next_button), true);
		boolean showArtwork = sp.getInt(getString(R.string.pref_artwork), 2) == 2;

		// Button preferences apply only to the collapsed view; the expanded layout keeps all its
		// buttons.
		if (!expanded) {
			remoteViews.setViewVisibility(R.id.btn_playpause, showPlayButton ? View.VISIBLE : View.GONE);
			remoteViews.setViewVisibility(R.id.btn_prev, showPrevButton ? View.VISIBLE : View.GONE);
			remoteViews.setViewVisibility(R.id.btn_next, showNextButton ? View.VISIBLE : View.GONE);
		}

		remoteViews.setImageViewResource(R.id.btn_playpause, playlist.isPlaying() ? R.drawable.btn_pause_normal : R.drawable.btn_play_normal);
		remoteViews.setOnClickPendingIntent(R.id.btn_playpause, getPlayPauseIntent());
		remoteViews.setOnClickPendingIntent(R.id.btn_prev, playlist.createPendingBroadcast("callenia.music.prev"));
		remoteViews.setOnClickPendingIntent(R.id.btn_next, playlist.createPendingBroadcast("callenia.music.next"));
		remoteViews.setOnClickPendingIntent(R.id.remove, playlist.createPendingBroadcast("callenia.music.stop"));
		// The remove button shows only when the manager is not playing while this service's
		// playing flag is still set, as after pausePlayback.
		remoteViews.setViewVisibility(R.id.remove, !playlist.isPlaying() && playing ? View.VISIBLE : View.INVISIBLE);

		remoteViews.setImageViewResource(R.id.icon, playlist.isPlaying() ? R.drawable.notif_play : R.drawable.notif_pause);

		if (track != null) {
			remoteViews.setTextViewText(R.id.title, track.getTitle());
			remoteViews.setTextViewText(R.id.artist, track.getArtist());
			remoteViews.setTextViewText(R.id.album, track.getAlbum());

			// The collapsed view returns here, skipping the track counter and the cover.
			if (!expanded) { return remoteViews; }

			remoteViews.setTextViewText(R.id.number, PlayerFragment.trackCounterText(playlist));

			// Without a preference match or artwork, control falls through and the cover slot is
			// hidden below.
			if (showArtwork && playlist.getArtwork() != null) {
				//cover
				remoteViews.setViewVisibility(R.id.cover, View.VISIBLE);
				remoteViews.setImageViewBitmap(R.id.cover, playlist.getArtwork());

				return remoteViews;
			}
		} else {
			remoteViews.setTextViewText(R.id.title, null);
			remoteViews.setTextViewText(R.id.artist, null);
			remoteViews.setTextViewText(R.id.album, null);

			if (!expanded) { return remoteViews; }

			remoteViews.setTextViewText(R.id.number, null);
		}

		// Reached for an expanded view without a cover image.
		remoteViews.setViewVisibility(R.id.cover, View.GONE);

		return remoteViews;
	}

	/**
	 * The position is saved before anything else.
	 */
	private void shutdownForeground(boolean removeNotification) {
		playlist.savePosition();
		// Cleared before updateNotification, so the rebuilt notification hides the remove button
		// and isActive in scheduleStopIfIdle can return false.
		playing = false;
		stopForeground(removeNotification);
		pausedByFocusLoss = false;

		if (removeNotification) {
			foregroundActive = false;
		} else {
			updateNotification();
		}

		scheduleStopIfIdle();

		// With playback over, the CPU no longer needs to stay awake.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private Notification buildMediaNotification(Track track, PendingIntent contentIntent) {
		RemoteViews smallRemoteView = buildRemoteViews(track, false);
		RemoteViews bigRemoteView = buildRemoteViews(track, true);

		return buildMediaStyleNotification(track, contentIntent, smallRemoteView, bigRemoteView);
	}

	/**
	 * keepNotification takes effect only on Lollipop and later.
	 */
	private void stopPlayback(boolean keepNotification) {
		remoteController.stop();

		releasePlayer();

		// For example, keepNotification true on API 19 still passes true and removes the
		// notification.
		shutdownForeground(!keepNotification || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
	}

	/**
	 * API 24 and later use the plain media notification, API 21 to 23 the template-wrapped one,
	 * and older versions a bare Notification with only the collapsed view.
	 */
	private Notification buildNotification(Track track) {
		Intent contentIntent = new Intent(this, Main.class);
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingContentIntent = PendingIntent.getActivity(this,
				0,
				contentIntent,
				0);

		Notification notification;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return buildMediaNotification(track, pendingContentIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return buildLegacyNotification(track, pendingContentIntent);
		} else {
			notification = new Notification(playlist.isPlaying() ? R.drawable.notif_play : R.drawable.notif_pause,
					track == null ? null : track.getTitle(), 0);
			notification.contentView = buildRemoteViews(track, false);
			notification.contentIntent = pendingContentIntent;
		}

		return notification;
	}

	/**
	 * Does nothing unless the player is playing; pause, seek to 0 and start replay the track from
	 * its beginning.
	 */
	public static void restartTrack() {
		if (isPlayerPlaying()) {
			mediaPlayer.pause();
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}
	}

	private boolean hasBoundClients() {
		return boundClients > 0;
	}

	/**
	 * getPackageInfo throws when the package is not installed; that case and any other failure
	 * count as not detected, and the result is cached either way.
	 */
	private boolean isMiuiDevice() {
		if (!miuiChecked) {
			try {
				PackageManager pm = getPackageManager();
				PackageInfo info = pm.getPackageInfo("com.miui.system", 0);
				miuiDetected = (info != null);
			} catch (Throwable ignored) {
				miuiDetected = false;
			}
			miuiChecked = true;
		}
		return miuiDetected;
	}

	/**
	 * pref_service_stop holds a delay in milliseconds: the default -1 disables the timed stop, 0
	 * stops at once, and for example 30000 posts a stop 30 seconds later.
	 */
	private void scheduleStopIfIdle() {
		if (isActive()) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int stopDelay = prefs.getInt(getString(R.string.pref_service_stop), -1);

		if (stopDelay == 0) {
			stopSelf();
		}

		if (stopDelay <= 0) {
			return;
		}

		// Earlier pending stops are dropped so only the latest delay counts, and the handler is
		// reused.
		if (stopHandler != null) {
			stopHandler.removeCallbacksAndMessages(null);
		}

		if (stopHandler == null) {
			stopHandler = new Handler();
		}

		stopHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopHandler = null;

				// A client may have bound or playback may have started during the delay.
				if (isActive()) {
					return;
				}

				stopSelf();
			}
		}, stopDelay);
	}

	/**
	 * The service counts as active if a client is bound, it holds the playing flag, or the manager
	 * reports playing.
	 */
	private boolean isActive() {
		return hasBoundClients() || isPlaybackActive() || playlist.isPlaying();
	}

	@Override
	public IBinder onBind(Intent intent) {
		++boundClients;

		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(shutdownReceiver);
		unregisterReceiver(trackChangedReceiver);
		remoteController.unregister(audioManager);

		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		// Nulling the static field makes the static helpers treat the player as absent.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}

		mediaPlayer = null;

		releaseEffects();

		RatingDatabase.closeInstance();
	}

	/**
	 * Both shutdown and audio-becoming-noisy events, such as headphones being unplugged, stop
	 * playback through the manager.
	 */
	private class StopReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			playlist.stopPlayback();
		}
	}

	private final BroadcastReceiver shutdownReceiver = new StopReceiver();
	private final BroadcastReceiver becomingNoisyReceiver = new StopReceiver();
	private final IntentFilter becomingNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	/**
	 * During playback a track change re-enters the foreground with a new notification and new
	 * metadata; otherwise a notification that is still shown is only refreshed.
	 */
	private final BroadcastReceiver trackChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isPlaybackActive()) {
				startForegroundPlayback();
			} else if (isForegroundActive()) {
				updateNotification();
			}
		}
	};
	/**
	 * Ringing and off-hook pause playback; returning to idle resumes it only if focus is also
	 * held.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				phoneIdle = true;
				resumeAfterFocusGain();

				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				phoneIdle = false;
				pauseForFocusLoss();

				break;
			}
		}
	};
	/**
	 * Every loss, including the can-duck kind, pauses playback instead of lowering volume; any
	 * gain sets the flag and tries to resume.
	 */
	private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:

				hasAudioFocus = true;
				resumeAfterFocusGain();

				break;

			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

				hasAudioFocus = false;
				pauseForFocusLoss();

				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		playlist = PlaybackManager.getInstance(this);
		// The player must exist before the effects, which attach to its audio session id.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.reset();
		mediaPlayer.setOnCompletionListener(this);

		// When the equalizer is disabled, the effects are created later by their getters.
		if (playlist.equalizer.isEnabled()) {
			initAudioEffects();
		}

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioManager.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
		remoteController.register(audioManager);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			audioAttributes = new AudioAttributes.Builder()
					.setLegacyStreamType(AudioManager.STREAM_MUSIC)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.build();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setOnAudioFocusChangeListener(audioFocusListener)
				.setAudioAttributes(audioAttributes)
				.setAcceptsDelayedFocusGain(true)
				.build();
		}

		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Not reference counted, so a single release drops it however many times it was acquired.
		wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MediaService.class.getName());
		wakeLock.setReferenceCounted(false);

		WidgetUpdater.updateShuffleRepeat(playlist);
		// Broadcasts the playlist and track state at startup.
		sendBroadcast(new Intent("callenia.music.playlist_changed"));
		sendBroadcast(new Intent("callenia.music.track_changed"));

		IntentFilter shutdownFilter = new IntentFilter();
		shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
		shutdownFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
		registerReceiver(shutdownReceiver, shutdownFilter);
		registerReceiver(trackChangedReceiver, new IntentFilter("callenia.music.track_changed"));

		playlist.loadArtwork();
		playlist.fetchLyrics();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (action != null) {
			if (action.equals("callenia.music.notification.update_required")) {
				if (isForegroundActive()) {
					updateNotification();
				}
			}

			if (action.equals("callenia.music.system.play")) {
				startPlayback();
			}

			if (action.equals("callenia.music.system.stop")) {
				// Without the extra the notification is removed.
				stopPlayback(intent.getBooleanExtra("callenia.music.flags.keep_notification", false));
			}

			if (action.equals("callenia.music.system.pause")) {
				pausePlayback();
			}

			scheduleStopIfIdle();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Lowered before the idle check so an unbind by the last client can schedule the stop.
		--boundClients;

		scheduleStopIfIdle();

		return super.onUnbind(intent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		scrobbleNotifier.notifyCompleted(playlist.getCurrentTrack());

		// Clearing currentTrack keeps startPlayback from taking the finished track for the one
		// still loaded.
		mp.reset();
		currentTrack = null;
		playlist.resetPosition();
		// The next track is played only if the manager advanced and still reports playing;
		// otherwise playback stops.
		if (playlist.advance(true)) {
			if (playlist.isPlaying()) {
				playlist.play();
			} else {
				playlist.stopPlayback();
			}
		} else {
			playlist.stopPlayback();
		}
	}

	/**
	 * Effects use priority 0 on the player's session. Saved band levels apply only when their
	 * count matches, so 5 saved levels on a 10-band equalizer are skipped. Any failure releases
	 * all effects, leaving the getters able to return null.
	 */
	private void initAudioEffects() {
		try {
			equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
			short[] savedLevels = playlist.equalizer.getBands();
			if (savedLevels != null && savedLevels.length == equalizer.getNumberOfBands()) {
				for (short i = 0; i < savedLevels.length; i++) {
					equalizer.setBandLevel(i, savedLevels[i]);
				}
			}
			equalizer.setEnabled(playlist.equalizer.isEnabled());

			bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
			if (bassBoost.getStrengthSupported()) {
				bassBoost.setStrength(playlist.equalizer.getBassBoost());
			}
			bassBoost.setEnabled(playlist.equalizer.isEnabled());

			virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
			if (virtualizer.getStrengthSupported()) {
				virtualizer.setStrength(playlist.equalizer.getVirtualizer());
			}
			virtualizer.setEnabled(playlist.equalizer.isEnabled());
		} catch (Throwable t) {
			releaseEffects();
		}
	}

	/**
	 * All three conditions must hold, so the end of a call while focus is still lost does not
	 * resume.
	 */
	private void resumeAfterFocusGain() {
		if (pausedByFocusLoss && phoneIdle && hasAudioFocus) {
			pausedByFocusLoss = false;
			playlist.play();
		}
	}

	/**
	 * Marks only a track that was playing, so an already paused track is left paused.
	 */
	private void pauseForFocusLoss() {
		if (playlist.isPlaying()) {
			pausedByFocusLoss = true;
			playlist.pause();
		}
	}

	/**
	 * While playing, the button sends stop with keep_notification on Lollipop and later and pause
	 * below that; otherwise it sends play.
	 */
	private PendingIntent getPlayPauseIntent() {
		if (playlist.isPlaying()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return playlist.createPendingBroadcast("callenia.music.stop", "callenia.music.flags.keep_notification");
			} else {
				return playlist.createPendingBroadcast("callenia.music.pause");
			}
		}

		return playlist.createPendingBroadcast("callenia.music.play");
	}

	/**
	 * Loads the track's details before they go into the notification and metadata.
	 */
	private Track loadCurrentTrack() {
		Track track = playlist.getCurrentTrack();
		if (track != null) {
			track.ensureLoaded(this);
		}
		return track;
	}

	private void startForegroundPlayback() {
		Track t = loadCurrentTrack();
		// Id 1 is shared with updateNotification, so each posting replaces the last.
		startForeground(1, buildNotification(t));
		playing = true;
		foregroundActive = true;
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		remoteController.updateMetadata(t, playlist.getArtwork());
	}

	private void updateNotification() {
		Track t = loadCurrentTrack();

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		assert nm != null;
		nm.notify(1, buildNotification(t));
	}

	private boolean isForegroundActive() {
		return foregroundActive;
	}

	private boolean isPlaybackActive() {
		return playing;
	}

	/**
	 * A refused focus request stops playback; a delayed one marks the track as paused by focus
	 * loss, and the listener resumes it on gain.
	 */
	private void startPlayback() {
		if (!hasAudioFocus) {
			switch (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? this.audioManager.requestAudioFocus(audioFocusRequest)
					: this.audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
				case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
					hasAudioFocus = true;
					break;
				case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
					playlist.stopPlayback();
					return;
				case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
					pauseForFocusLoss();
					return;
			}
		}

		if (mediaPlayer.isPlaying()) {
			// Compares identity: the same track object already playing is left alone, and another
			// one stops the player.
			if (currentTrack == playlist.getCurrentTrack()) {
				return;
			} else {
				mediaPlayer.stop();
			}
		}

		try {
			currentTrack = playlist.getCurrentTrack();
			if (currentTrack == null) {
				return;
			}
			// The reset returns the player to its idle state, which setDataSource requires.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(currentTrack.getPath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mediaPlayer.setAudioAttributes(audioAttributes);
			}
			// prepare blocks the calling thread until the file is ready, and only then is the
			// duration known.
			mediaPlayer.prepare();
			currentTrack.setDuration(mediaPlayer.getDuration());
		} catch (IOException e) {
			// An unreadable track can't start, so playback stops as when focus is refused.
			playlist.stopPlayback();
			return;
		}

		// For example, a saved position of 90000 starts playback 1 minute 30 seconds in.
		mediaPlayer.seekTo(playlist.getPosition());
		mediaPlayer.start();
		startForegroundPlayback();
		scrobbleNotifier.setNowPlaying(playlist.getCurrentTrack());
		audioManager.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
		// Unregistered in releasePlayer when the player was playing.
		registerReceiver(becomingNoisyReceiver, becomingNoisyFilter);
	}

	private void releasePlayer() {
		// Focus is kept after a focus-loss pause so the listener still receives the gain that
		// resumes playback.
		if (hasAudioFocus && !pausedByFocusLoss) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				audioManager.abandonAudioFocusRequest(audioFocusRequest);
			} else {
				audioManager.abandonAudioFocus(audioFocusListener);
			}
			hasAudioFocus = false;
		}

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			// The position is saved only if the player's track is still the manager's current one,
			// so it is not carried over to a new track.
			if (playlist.getCurrentTrack() == currentTrack) {
				playlist.setPosition(mediaPlayer.getCurrentPosition());
			}
			mediaPlayer.stop();
			mediaPlayer.reset();
			currentTrack = null;
			scrobbleNotifier.notifyPaused(playlist.getCurrentTrack());
			unregisterReceiver(becomingNoisyReceiver);
		}
	}

	private void pausePlayback() {
		// Saves the position so the next startPlayback resumes from it.
		releasePlayer();
		// The paused state stays in the foreground with its notification, and this marks the
		// service as playing. The session's paused state is set after its metadata update, which
		// reports playing.
		startForegroundPlayback();
		remoteController.pause();
	}

	private static boolean isPlayerPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * Nulling each field lets the getters create the effects again.
	 */
	private void releaseEffects() {
		if (equalizer != null) { equalizer.release(); }
		equalizer = null;
		if (bassBoost != null) { bassBoost.release(); }
		bassBoost = null;
		if (virtualizer != null) { virtualizer.release(); }
		virtualizer = null;
	}

	/**
	 * Created on demand; returns null if initAudioEffects failed.
	 */
	public Equalizer getEqualizer() {
		if (equalizer == null) {
			initAudioEffects();
		}
		return equalizer;
	}

	public void seekTo(int position) {
		// Clamped to 0 through the duration: with a duration of 200000, 250000 becomes 200000 and
		// -5 becomes 0; with no track the duration is 0, so every position becomes 0.
		if (position < 0) {
			position = 0;
		} else if (position > getDuration()) {
			position = getDuration();
		}

		// A playing player seeks directly; otherwise the position is stored for the next
		// startPlayback.
		if (isPlayerPlaying()) {
			mediaPlayer.pause();
			mediaPlayer.seekTo(position);
			mediaPlayer.start();
		} else {
			playlist.setPosition(position);
		}
	}

	public BassBoost getBassBoost() {
		if (bassBoost == null) {
			initAudioEffects();
		}
		return bassBoost;
	}

	public Virtualizer getVirtualizer() {
		if (virtualizer == null) {
			initAudioEffects();
		}
		return virtualizer;
	}

	/**
	 * Bound clients call getService for direct access to this service.
	 */
	public class LocalBinder extends Binder {
		public MediaService getService() {
			return MediaService.this;
		}
	}

	public int getCurrentPosition() {
		return isPlayerPlaying() ? mediaPlayer.getCurrentPosition() : playlist.getPosition();
	}

	/**
	 * Returns the duration stored on the track by startPlayback, or 0 when there is no current
	 * track.
	 */
	public int getDuration() {
		if (playlist.getCurrentTrack() != null) {
			return playlist.getCurrentTrack().getDuration();
		}

		return 0;
	}
}
