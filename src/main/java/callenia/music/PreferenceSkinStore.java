/*
 * Supplies the skin name for ResourceResolver from the app's default shared preferences and, when
 * the resolver reports a bad skin file, removes that preference and tells the user.
 */
package callenia.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import callenia.core.ResourceResolver;

public class PreferenceSkinStore implements ResourceResolver.SkinSource {
	private final Context appContext;

	public PreferenceSkinStore(Context context) {
		// The application context is kept so the store never holds an activity.
		appContext = context.getApplicationContext();
	}

	@Override
	public String getSkinName() {
		return getSharedPreferences()
				.getString(getPrefKey(), "");
	}

	@Override
	public void onSkinError(String fileName) {
		// Removing the key makes getSkinName return its empty default from then on.
		getSharedPreferences()
				.edit()
				.remove(getPrefKey())
				.apply();

		Toast.makeText(appContext, fileName + System.getProperty("line.separator") + "Resetting to default...", Toast.LENGTH_LONG).show();
	}

	private String getPrefKey() {
		return appContext.getString(R.string.pref_skin);
	}

	private SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}
}
