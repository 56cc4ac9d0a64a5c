/*
 * Extends the platform text view with an optional asset typeface and its own vertical drag and
 * fling scrolling. The constructor reads the typeface attribute and the fling limits. onTouchEvent
 * turns drags into clamped scrollTo calls and turns a fast release into a Scroller fling, which
 * computeScroll then steps frame by frame. scrollOffset is the shared position: it is resynced
 * from getScrollY after every touch event and from the scroller during a fling.
 */
package callenia.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import callenia.core.ResourceIds;

/**
 * Simple text view that supports custom typeface and fling scrolling.
 */
public class TextView extends android.widget.TextView {

    /**
     * Animates flings, and computeScroll reads the current position back from it.
     */
    private final Scroller scroller;
    /**
     * Fling thresholds in pixels per second, scaled for the screen density by ViewConfiguration.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    /**
     * Mirrors the view's vertical scroll position; it is the base for drag deltas and the start
     * point of a fling.
     */
    private int scrollOffset;
    private float lastTouchY;
    /**
     * Obtained lazily on the first touch event and recycled on a release that does not fling.
     */
    private VelocityTracker velocityTracker;

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.scroller = new Scroller(context);
        this.scrollOffset = 0;

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        // The styled attributes are read and recycled before the typeface is applied; without a
        // typeface attribute the default typeface stays.
        final TypedArray theme = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.TextView);
        String typefaceName = theme.getString(ResourceIds.Styleable.TextView_typeface);
        theme.recycle();

        if (typefaceName != null) {
            this.setTypeface(Typeface.createFromAsset(context.getAssets(), typefaceName));
        }
    }

    @Override
    public void computeScroll() {
        // Runs on each draw pass. computeScrollOffset stays true while a fling is running, and
        // postInvalidate requests the next frame so the animation keeps advancing.
        if (this.scroller.computeScrollOffset()) {
            this.scrollOffset = this.scroller.getCurrY();
            this.scrollTo(0, this.scrollOffset);
            this.postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class still sees every event, so its own touch behaviour runs before the
        // scrolling logic.
        super.onTouchEvent(event);

        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);

        final int action = event.getAction();
        final float currentTouchY = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running fling at its current position.
                if (!this.scroller.isFinished()) {
                    this.scroller.abortAnimation();
                }
                this.lastTouchY = currentTouchY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: a last Y of 300 and a current Y of 280 give
                // 20, which scrolls the content 20 pixels further down.
                final int deltaY = (int) (this.lastTouchY - currentTouchY);
                this.lastTouchY = currentTouchY;

                int newOffset = this.scrollOffset + deltaY;

                // Enforce upper bound
                if (deltaY > 0) {
                    // The height of all text lines minus the view height is the largest allowed
                    // offset: 1000 pixels of text in a 400 pixel view give 600. Text shorter than
                    // the view gives a negative value, which the lower bound then raises to 0.
                    final int bottomY = this.getLayout().getLineTop(this.getLineCount()) - this.getHeight();
                    if (newOffset > bottomY) {
                        newOffset = bottomY;
                    }
                }

                // Enforce lower bound. Top is always 0
                if (newOffset < 0) {
                    newOffset = 0;
                }

                // Don't update if the offset is unchanged
                if (this.scrollOffset != newOffset) {
                    this.scrollTo(0, newOffset);
                    this.computeScroll();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                final int velocityY = (int) velocityTracker.getYVelocity();

                if (Math.abs(velocityY) > this.minFlingVelocity) {
                    final int bottomY = this.getLayout().getLineTop(this.getLineCount()) - this.getHeight();
                    // The velocity is negated because an upward finger motion has a negative Y
                    // velocity but must raise the offset; the fling is bounded to 0..bottomY.
                    this.scroller.fling(0, this.scrollOffset, 0, -velocityY, 0, 0, 0, bottomY);

                    this.postInvalidate();
                    break;
                }

                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
        }
        // Keeps scrollOffset equal to the real scroll after a scrollTo or the start of a fling.
        scrollOffset = getScrollY();
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }
}
