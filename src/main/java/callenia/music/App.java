package callenia.music;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application itself, with some default stuff.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String artworkKey = this.getString(R.string.pref_artwork);

        // Migrate artwork setting to the new integer
        if (preferences.contains(artworkKey)) {
            try {
                // If the value is already an int, getBoolean throws, so the migration runs only
                // once.
                boolean isArtworkEnabled = preferences.getBoolean(artworkKey, true);
                preferences.edit().remove(artworkKey).apply();
                preferences.edit().putInt(artworkKey, isArtworkEnabled ? 2 : 0).apply();
            } catch (Throwable ignored) {
                // The stored value is not a boolean, nothing to migrate
            }
        }
    }
}
