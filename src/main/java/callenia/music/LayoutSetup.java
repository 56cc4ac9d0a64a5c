/*
 * Applies the window flags common to the app's activities, and opens an app store search for skin
 * packages.
 */
package callenia.music;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

/**
 * Window setup shared by the app's screens, and the way to more skins.
 */
public class LayoutSetup {

    /**
     * Lays the window out under a translucent status bar; every page pads itself by the status bar
     * height, and WindowResizeFixer keeps such a window's content sized. No effect before KitKat.
     */
    public static void setup(Activity activity) {
        // KitKat is the first release with FLAG_TRANSLUCENT_STATUS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Skins are apps named callenia.music.skin.*; this searches the app store for them. Nothing
     * happens when no store is installed.
     */
    public static void showMoreSkins(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as a service or application
        // context, start the store.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=callenia.music.skin"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
