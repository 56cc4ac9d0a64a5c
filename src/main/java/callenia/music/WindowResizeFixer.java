/*
 * Keeps an activity's first content child as tall as the bottom of the visible window frame, from
 * KitKat on. apply builds an instance kept alive only by the global layout listener it registers;
 * on each pass that listener compares the frame bottom with lastHeight and writes it into the
 * child's layout params only when it changed.
 */
package callenia.music;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

// Resizes the activity's content view to the bottom of the visible display frame on every layout pass.
public class WindowResizeFixer {
  private final View contentView;
  private final ViewGroup.LayoutParams contentLayoutParams;
  private int lastHeight;

  private WindowResizeFixer(Activity activity) {
    lastHeight = 0;

    final ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
    // The content view must already be set, since the first child of the content frame is what
    // gets resized.
    contentView = content.getChildAt(0);

    contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int height = computeVisibleHeight();
        // Skipping equal heights ends the cycle where requestLayout causes another global layout
        // pass that would request again.
        if (height != lastHeight) {
          contentLayoutParams.height = height;
          contentView.requestLayout();
          lastHeight = height;
        }
      }
    });

    // Assigned after the listener is added but before any layout pass can call it.
    contentLayoutParams = contentView.getLayoutParams();
  }

  private int computeVisibleHeight() {
    final Rect r = new Rect();
    contentView.getWindowVisibleDisplayFrame(r);
    // Uses bottom, not height: a frame from 50 to 1200 gives 1200, not 1150.
    return r.bottom;
  }

  public static void apply(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      new WindowResizeFixer(activity);
  }
}
