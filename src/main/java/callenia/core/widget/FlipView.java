/*
 * Switches between two stacked child views in response to swipes or direct calls. trackSwipe is
 * called from both onInterceptTouchEvent and onTouchEvent. It records the down point and picks a
 * direction once the movement passes the touch slop along its stronger axis. It then asks the
 * listener which directions the shown side allows, and calls flip. flip swaps which side is
 * visible and slides the new one in.
 */
package callenia.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * Holds two sides, its first and its last child at inflation, and shows one at a time. A swipe
 * turns to the other side when the listener allows that direction for the side shown: bit 1 for a
 * swipe down, 2 up, 4 left and 8 right.
 */
public class FlipView extends FrameLayout {

    public interface OnCanFlipListener {
        /**
         * Returns a bit mask of the directions allowed for the side v now shown; 0 blocks all
         * swipes.
         */
        int canFlip(View v);
    }

    private final int touchSlop;
    private View[] sides;
    private int current = 0;
    private OnCanFlipListener listener;
    private float downX;
    private float downY;
    /**
     * Set once a gesture has flipped, so the rest of that gesture flips nothing more.
     */
    private boolean flipped;

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first and last children take part; any children in between are left as they
        // are.
        sides = new View[] {getChildAt(0), getChildAt(getChildCount() - 1)};
        sides[1].setVisibility(INVISIBLE);
    }

    public void setOnCanFlipListener(OnCanFlipListener listener) {
        this.listener = listener;
    }

    /**
     * Turns to the other side, which slides in from where the swipe in that direction starts.
     */
    public void flip(int direction) {
        current = 1 - current;
        sides[1 - current].setVisibility(INVISIBLE);
        final View side = sides[current];
        side.setVisibility(VISIBLE);
        // A swipe down (1) slides the side in from above, up (2) from below, right (8) from the
        // left and left (4) from the right; other values slide nothing.
        final float fromY = direction == 1 ? -1f : direction == 2 ? 1f : 0f;
        final float fromX = direction == 8 ? -1f : direction == 4 ? 1f : 0f;
        final TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(300);
        side.startAnimation(animation);
    }

    /**
     * Shows the first side again.
     */
    public void reset() {
        // Unlike flip, this switches without an animation.
        if (current != 0) {
            current = 0;
            sides[1].setVisibility(INVISIBLE);
            sides[0].setVisibility(VISIBLE);
        }
    }

    private boolean trackSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                flipped = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (flipped) {
                    return true;
                }
                final float dx = event.getX() - downX;
                final float dy = event.getY() - downY;
                int direction = 0;
                // The axis with the larger movement wins, and only once it passes the slop: with a
                // slop of 16, dx 5 and dy 40 give a swipe down, bit 1.
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    direction = dy > 0 ? 1 : 2;
                } else if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    direction = dx < 0 ? 4 : 8;
                }
                if (direction != 0 && listener != null && (listener.canFlip(sides[current]) & direction) != 0) {
                    flipped = true;
                    flip(direction);
                    // Returning true from interception takes the rest of the gesture away from the
                    // child.
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return trackSwipe(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackSwipe(event);
        // Always true, so this view keeps getting the gesture's move events after the down.
        return true;
    }
}
