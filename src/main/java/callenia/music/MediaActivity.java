/*
 * Base activity that creates the skin resolver in onCreate and keeps a bound MediaService while
 * started. onStart starts and binds the service through bindTask, and onServiceConnected stores it
 * in the public service field that fragments read; onStop unbinds, and the field is cleared only
 * when the connection reports a disconnect. Subclasses return false from shouldBindService to skip
 * binding.
 */
package callenia.music;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

import callenia.core.ResourceResolver;

public abstract class MediaActivity extends Activity implements ServiceConnection {
	public ResourceResolver skinHelper;
	public MediaService service;
	private PlaybackManager appState;
	protected PreferenceSkinStore skinStore;

	/**
	 * Created on first call and cached for the activity's lifetime.
	 */
	public PlaybackManager getAppState() {
		if (appState == null) {
			appState = PlaybackManager.getInstance(this);
		}
		return appState;
	}

	protected boolean shouldBindService() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both are created before super.onCreate, so anything that call sets up can already use
		// the resolver.
		skinStore = new PreferenceSkinStore(this);
		
		skinHelper = new ResourceResolver(
			this,
			skinStore,
			R.integer.skin_version
		);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder comes from the in-process MediaService, so it can be cast to its LocalBinder.
		service = ((MediaService.LocalBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (shouldBindService()) {
			bindTask.run();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (shouldBindService()) {
			unbindService(this);
		}
	}

	/**
	 * Binds at once on most versions; on API 28 it waits until this process is in the foreground,
	 * reposting itself every 100 ms.
	 */
	Runnable bindTask = new Runnable() {
		Handler handler;

		private boolean isAppInForeground() {
			// only checked on API 28; on other versions the service is bound at once
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
					if (info.pid == android.os.Process.myPid()
							&& info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
						return true;
				}
				return false;
			}
			return true;
		}

		@Override
		public void run() {
			if (isAppInForeground()) {
				Intent serviceIntent = new Intent(MediaActivity.this, MediaService.class);
				// Started as well as bound, so the service keeps running after unbindService in
				// onStop.
				MediaActivity.this.startService(serviceIntent);
				bindService(serviceIntent, MediaActivity.this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? BIND_IMPORTANT : 0);
			} else {
				// The Handler is made on the first retry and reused for later ones.
				if (handler == null)
					handler = new Handler();
				handler.postDelayed(this, 100);
			}
		}
	};
}
