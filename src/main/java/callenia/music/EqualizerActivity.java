/*
 * Opens the equalizer screen by placing an EqualizerFragment in the activity's content on first
 * creation, then applies the shared window setup.
 */
package callenia.music;

import android.os.Bundle;

/**
 * Shows the equalizer screen, bound to the playback service.
 */
public class EqualizerActivity extends MediaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets the fragment back from the fragment manager.
        if (savedInstanceState == null) {
            this.getFragmentManager().beginTransaction().add(android.R.id.content, new EqualizerFragment()).commit();
        }
        LayoutSetup.setup(this);
    }
}
