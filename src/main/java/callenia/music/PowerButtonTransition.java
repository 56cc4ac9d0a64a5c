package callenia.music;

import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageButton;

/**
 * Plays the pressed transition of a button: the power, next, previous, lyric and file action buttons.
 */
public class PowerButtonTransition {
	private final ImageButton button;
	private TransitionDrawable transition = null;

	public PowerButtonTransition(ImageButton btn) {
		this.button = btn;
	}

	public void animate(int durationMs) {
		// The transition is created on the first call and reused afterwards.
		if (transition == null) {
			transition = MusicUtils.applyPressedTransition(button);
		}

		transition.startTransition(durationMs);		
	}
}
