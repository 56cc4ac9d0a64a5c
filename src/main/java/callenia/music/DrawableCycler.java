/*
 * Shows one of several drawables on an image button and can fade the shown one through a
 * pressed-state transition. crossFade works on the slot last chosen with showDrawable, which
 * starts at the first drawable, so the intended image should be shown before fading it.
 */
package callenia.music;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageButton;

public class DrawableCycler {

    private final ImageButton imageButton;
    private final Drawable[] drawables;
    private final TransitionDrawable[] transitions;
    private int index = 0;

    /**
     * The array passed in is kept, not copied, and its slots are overwritten by crossFade; valid
     * indexes run from 0 to drawables.length - 1, and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public DrawableCycler(ImageButton imageButton, Drawable... drawables) {
        this.imageButton = imageButton;
        this.drawables = drawables;
        transitions = new TransitionDrawable[drawables.length];
    }

    public void showDrawable(int nextIndex) {
        index = nextIndex;
        imageButton.setImageDrawable(drawables[index]);
    }

    public void crossFade(int duration) {
        // Each slot gets its transition once, and later fades of the same slot reuse it.
        if (transitions[index] == null) {
            
            // transitions are built lazily, the first time the current drawable is faded
            drawables[index] = MusicUtils.createPressedStateDrawable(drawables[index]);
            transitions[index] = MusicUtils.getPressedTransition(drawables[index]);
            // Set the image again because the slot now holds the drawable returned by
            // createPressedStateDrawable, not the one the button was showing.
            showDrawable(index); 
        }
        transitions[index].startTransition(duration);
    }

}
