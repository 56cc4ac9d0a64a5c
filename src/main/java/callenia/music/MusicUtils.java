/*
 * Static helpers shared by the player's screens and widgets: screen-size and orientation checks,
 * dp and sp conversions, duration text, drawable helpers that build and drive a cross-fading
 * pressed state for image buttons, and MediaStore queries over track paths. The folder queries
 * match the DATA column of external audio with a LIKE prefix, so they only see tracks the media
 * scanner has indexed. No state is kept between calls.
 */
package callenia.music;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicUtils {
  /**
   * Projections for the two MediaStore queries: the file path column for listing, and one
   * aggregate column for counting.
   */
  private static final String[] dataProjection = {MediaStore.Audio.AudioColumns.DATA};
  private static final String[] countProjection = new String[] {"count(*) AS count"};

  // Only landscape on large screen
  public static boolean isLandscapeLargeScreen(Context context) {
    final Configuration conf = context.getApplicationContext().getResources().getConfiguration();
    return conf.orientation == Configuration.ORIENTATION_LANDSCAPE && isLargeScreen(conf);
  }

  // Only landscape on a screen that is not large
  public static boolean isLandscapeSmallScreen(Context context) {
    final Configuration conf = context.getApplicationContext().getResources().getConfiguration();
    return conf.orientation == Configuration.ORIENTATION_LANDSCAPE && !isLargeScreen(conf);
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private static boolean isLargeScreen(Configuration conf) {
    // The mask keeps only the size bits of screenLayout, so other flags packed into the same int
    // do not affect the comparison.
    final int screenSizeMask = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return screenSizeMask == Configuration.SCREENLAYOUT_SIZE_LARGE ||
        screenSizeMask == Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  public static int dpToPx(Context context, final int dp) {
    // Scales by the logical density. With density 2 (320 dpi bucket), 10 dp gives 20 px.
    final float scale = context.getResources().getDisplayMetrics().density;
    return Math.round(dp * scale);
  }

  /**
   * Converts by the ratio of font scaling to plain density, so the result differs from sp only
   * when font scaling differs from density. Example: scaledDensity 2.6 and density 2 turn 13 sp
   * into round(16.9) = 17.
   */
  public static int spToDp(final Context context, final int sp) {
    final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
    final float densityPixel = context.getResources().getDisplayMetrics().density;
    return Math.round(sp * fontScale / densityPixel);
  }

  /**
   * Splits millis with integer division; hours appear only when nonzero, and minutes are
   * zero-padded only then. Example: 3725000 gives 1, 2 and 5, so 1:02:05; 65000 gives 1:05.
   */
  public static String formatDuration(int millis) {
    int hours = millis / (60 * 60 * 1000);
    int mins = (millis % (60 * 60 * 1000)) / (60 * 1000);
    int seconds = ((millis % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

    String result = "";
    if (hours > 0)
      result += hours + ":";

    if (hours > 0 && mins < 10)
      result += "0";
    result += mins + ":";

    if (seconds < 10)
      result += "0";
    result += seconds;

    return result;
  }

  /**
   * Swaps the button's state list for the one built by createPressedStateDrawable and returns its
   * transition, so the caller can drive the cross-fade on the drawable now shown.
   */
  public static TransitionDrawable applyPressedTransition(final ImageButton button) {
    final Drawable buttonBackground = MusicUtils.createPressedStateDrawable(button.getDrawable());
    button.setImageDrawable(buttonBackground);
    return getPressedTransition(buttonBackground);
  }

  /**
   * Expects the drawable built by createPressedStateDrawable: child index 1 is the second state
   * added there, the catch-all state holding the transition.
   */
  public static TransitionDrawable getPressedTransition(Drawable button) {
    final StateListDrawable stateDrawable = (StateListDrawable)button;
    stateDrawable.selectDrawable(1);
    return (TransitionDrawable)stateDrawable.getCurrent();
  }

  /**
   * Fills slots 0 to 5 with the child shown at each level; the list is left at level 5 afterwards.
   */
  public static Drawable[] getLevelDrawables(Drawable drawable) {
    final Drawable[] result = new Drawable[6];
    final LevelListDrawable levelList = (LevelListDrawable)drawable;
    for (int level = 0; level <= 5; ++level) {
      levelList.setLevel(level);
      result[level] = levelList.getCurrent();
    }
    return result;
  }

  /**
   * Takes a strip clipSize wide ending at the view's right edge, or the leftmost clipSize pixels
   * when the view ends before that. Example: right 300, clipSize 100 gives (200, 0, 300, 1000);
   * right 50 gives (0, 0, 100, 1000).
   */
  public static Rect getClipRect(View view, int clipSize) {
    return(view.getRight() >= clipSize)
        ?(new Rect(view.getRight() - clipSize, 0, view.getRight(), 1000))
        :(new Rect(0, 0, clipSize, 1000));
  }

  /**
   * Reads the source list's first two children as the unpressed and pressed images, so it needs a
   * StateListDrawable with at least two children. The returned list shows the unpressed image when
   * pressed and the cross-fade transition in every other state.
   */
  public static Drawable createPressedStateDrawable(final Drawable button) {
    final StateListDrawable stateDrawable = (StateListDrawable)button;
    stateDrawable.selectDrawable(0);
    final Drawable unpressedImage = stateDrawable.getCurrent();
    stateDrawable.selectDrawable(1);
    final Drawable pressedImage = stateDrawable.getCurrent();

    final TransitionDrawable transition = new TransitionDrawable(new Drawable[] {unpressedImage, pressedImage});
    transition.setCrossFadeEnabled(true);

    final StateListDrawable pressedState = new StateListDrawable();
    pressedState.addState(new int[]{android.R.attr.state_pressed}, unpressedImage);
    pressedState.addState(new int[]{}, transition);
    return pressedState;
  }

  /**
   * Collects each distinct first path segment below rootFolder among indexed tracks, in cursor
   * order. Example: /sdcard becomes /sdcard/ with prefix length 8; /sdcard/Music/a.mp3 has its
   * next slash at 13 and yields Music.
   */
  public static Collection<File> listSubfolders(Context context, final File rootFolder) {
    String root = rootFolder.getAbsolutePath();
    // The trailing slash keeps sibling names such as /sdcard2 out of the match and makes
    // prefixLength point at the first character of the child name.
    if (!root.endsWith("/"))
      root += "/";

    final int prefixLength = root.length();

    final Cursor trackCursor = context.getContentResolver().query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        dataProjection,
        MediaStore.Audio.AudioColumns.DATA + " like ?",
        new String[] {root + "%"}, null);

    final List<File> subfolders = new ArrayList<File>();
    final Set<String> knownFolders = new HashSet<String>();

    if (trackCursor != null) {
      while (trackCursor.moveToNext()) {
        final String filePath = trackCursor.getString(0);

        final int slashPos = filePath.indexOf("/", prefixLength);
        // -1 means the track sits directly in root; equality means an empty segment from a double
        // slash.
        if (slashPos <= prefixLength)
          continue;
        final String name = filePath.substring(prefixLength, slashPos);
        if (knownFolders.contains(name))
          continue;
        knownFolders.add(name);
        subfolders.add(new File(root + name));
      }

      trackCursor.close();
    }

    return subfolders;
  }

  /**
   * Counts tracks at any depth under folder, using the folder path plus /% as the pattern, for
   * example /sdcard/Music/%. A null cursor or a non-positive count gives 0.
   */
  public static int countTracksInFolder(Context context, File folder) {
    final Cursor trackCursor = context.getContentResolver().query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        countProjection,
        MediaStore.Audio.AudioColumns.DATA + " like ?",
        new String[] {new File(folder, "%").getAbsolutePath()}, null);

    if (trackCursor != null) {
      trackCursor.moveToFirst();
      final int result = trackCursor.getInt(0);
      trackCursor.close();
      if (result > 0)
        return result;
    }

    return 0;
  }

  /**
   * Looks up the platform status_bar_height dimension by name; below KitKat, or when the lookup
   * returns id 0, the result stays 0.
   */
  public static int getStatusBarHeight(Context context) {
    int result = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      int resourceId = context.getResources().getIdentifier(
          "status_bar_height", "dimen", "android");
      if (resourceId > 0)
        result = context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }
}
