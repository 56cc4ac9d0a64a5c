/*
 * Turns the platform seek bar on its side. Measurement and size callbacks swap width and height,
 * drawing rotates the canvas, and updateProgressFromTouch maps the touch Y coordinate to progress.
 * The change listener is kept in a field of its own and is called only from that touch path,
 * always with fromUser true, so setValue and setProgress never call it.
 */
package callenia.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Seek bar that is drawn and operated vertically.
 */
public class VerticalSeekBar extends SeekBar implements ValueControl {

    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Maps the touch Y to progress, with max at the top. For a height of 200, left and right
     * padding of 10 and a max of 100, the extent is 180, so Y 55 gives offset (int)(100*45/180)=25
     * and progress 75. Positions out of range are clamped to 0..max, and the listener fires only
     * when the progress actually changes.
     */
    private void updateProgressFromTouch(MotionEvent event) {
        final int extent = this.getHeight() - this.getPaddingLeft() - this.getPaddingRight();
        final int offset = (int) (this.getMax() * (event.getY() - this.getPaddingLeft()) / extent);

        int result = this.getMax() - offset;
        if (result < 0) {
            result = 0;
        }
        if (result > this.getMax()) {
            result = this.getMax();
        }

        if (this.getProgress() != result) {
            this.setProgress(result);
            if (this.changeListener != null) {
                this.changeListener.onProgressChanged(this, result, true);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and then shifting left by the height puts the horizontal drawing
        // upright inside the view, with the start of the bar at the bottom.
        canvas.rotate(-90);
        canvas.translate(-this.getHeight(), 0);

        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped and then swaps the result back, so the base bar lays out
        // along the view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        this.setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the sizes swapped so the base class sizes its track and thumb for the rotated
        // orientation.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar declines the whole gesture.
        if (!this.isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            // Down notifies the start of tracking before the first progress update; up or cancel
            // applies a last update and then notifies the stop.
            case MotionEvent.ACTION_DOWN:
                if (this.changeListener != null) {
                    this.changeListener.onStartTrackingTouch(this);
                }
                this.updateProgressFromTouch(event);
                this.setPressed(true);
                this.setSelected(true);
                break;
            case MotionEvent.ACTION_MOVE:
                super.onTouchEvent(event);
                this.updateProgressFromTouch(event);
                this.setPressed(true);
                this.setSelected(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.updateProgressFromTouch(event);
                if (this.changeListener != null) {
                    this.changeListener.onStopTrackingTouch(this);
                }
                this.setPressed(false);
                this.setSelected(false);
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Stored only here and not passed to the base class.
        this.changeListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the size callback with the current dimensions, which passes them swapped to the
        // base class again after each progress change.
        this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
    }

    @Override
    public void setOnValueChangeListener(final OnValueChangeListener listener) {
        // Replaces any earlier seek bar listener; the start and stop of tracking are ignored.
        this.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onValueChanged(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void setValue(int value) {
        this.setProgress(value);
    }
}
