/*
 * Saves a ListPreference's numeric choice as an int in shared preferences, converting to and from
 * the string value that ListPreference works with.
 */
package callenia.core;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference with numeric entry values that is stored as an int. The value is still read and
 * set as a string, as in ListPreference.
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Without this check a missing key would read as "0" instead of falling back to the
        // default.
        if (!shouldPersist() || !getSharedPreferences().contains(getKey()))
            return defaultReturnValue;
        return String.valueOf(getPersistedInt(0));
    }

    @Override
    protected boolean persistString(String value) {
        // Entry values must be numeric, since a non-numeric one makes parseInt throw
        // NumberFormatException.
        return persistInt(Integer.parseInt(value));
    }
}
