/*
 * Adds an optional neutral button to a list preference's dialog; setExtraButton must be called
 * before the dialog is shown.
 */
package callenia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference whose dialog has an extra (neutral) button.
 */
public class SkinListPreference extends ListPreference {

    private int extraButtonText;
    private DialogInterface.OnClickListener extraButtonListener;

    public SkinListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is called when the button is pressed; closing the dialog is left to it.
     */
    public void setExtraButton(int textRes, DialogInterface.OnClickListener listener) {
        extraButtonText = textRes;
        extraButtonListener = listener;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // The superclass fills in the list first. The button is added only once a listener is set,
        // so without setExtraButton the dialog looks like a plain ListPreference's.
        if (extraButtonListener != null)
            builder.setNeutralButton(extraButtonText, extraButtonListener);
    }
}
