/*
 * Builds RemoteViews for every placed instance of three widget providers and pushes them through
 * AppWidgetManager. Public update methods pick a bitmask of parts; refreshWidgets makes one
 * skin-aware ResourceResolver per refresh and runs updateWidgets for each WidgetSpec, which fills
 * the selected parts from the PlaybackManager's current state, rebinds the button intents and
 * sends either a full or a partial update. Legacy specs get only title, play/pause, cover and
 * buttons; resizable specs also get visibility from their size options. resetWidgets first swaps
 * every widget to an empty layout, then redraws them all.
 */
package callenia.music;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import callenia.core.ResourceResolver;

public class WidgetUpdater {

	private static class Flags {
		/**
		 * True only when every bit of flag is set in flags.
		 */
		public static boolean hasFlag(int flags, int flag) {
			return (flags & flag) == flag;
		}
	}
	/**
	 * Describes one widget size: its layout, its provider class, and which extra parts it gets.
	 */
	private static class WidgetSpec {
		public int layoutId;
		public Class<?> providerClass;
		public boolean legacy; // api before 11
        /**
         * Only resizable widgets get visibility rules from their size options.
         */
        public boolean resizable;

        public WidgetSpec(int layoutId, Class<?> providerClass, boolean legacy, boolean resizable) {
            this.resizable = resizable;
			this.layoutId = layoutId;
			this.providerClass = providerClass;
			this.legacy = legacy;
		}
	}

    public static WidgetSpec widget44 = new WidgetSpec(R.layout.widget44, WidgetProvider44.class, false, true);
    public static WidgetSpec widget42 = new WidgetSpec(R.layout.widget42, WidgetProvider42.class, false, false);
	/**
	 * Legacy only on devices before Honeycomb, where this size shows just the title text.
	 */
	public static WidgetSpec widget41	= new WidgetSpec(
			R.layout.widget41,
			WidgetProvider41.class,
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB, // legacy mode
                false
	);


	/**
	 * Scales so the longer side equals 250 dp in pixels, keeping the aspect ratio; a bitmap
	 * smaller in both directions is returned as is. At 2 px per dp the limit is 500, so 1000x600
	 * becomes 500x300.
	 */
	private static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
		int maxWidgetSize = 250;
		int dim = MusicUtils.dpToPx(context, maxWidgetSize);
		if (bitmap.getWidth() < dim && bitmap.getHeight() < dim)
			return bitmap;

		float scale = (float) dim / Math.max(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), false);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void updateWidgets(ResourceResolver skinHelper, PlaybackManager playbackManager, AppWidgetManager widgetManager, WidgetSpec widget, int flags, boolean partially) {
		ComponentName cn = new ComponentName(playbackManager.getContext(), widget.providerClass);
		for (int widgetId :	widgetManager.getAppWidgetIds(cn)) {
			// A fresh RemoteViews per widget id, since the visibility step below can differ
			// between widgets.
			RemoteViews views = new RemoteViews(skinHelper.getContext().getPackageName(), skinHelper.resolve(widget.layoutId));
			applyWidgetParts(skinHelper, playbackManager, views, widget.legacy, widget.resizable, flags, partially);
			// Buttons are rebound on every update, full or partial, so the play/pause action
			// follows the current playing state.
			bindButtons(skinHelper, playbackManager, views);

            if (widget.resizable) {
                // Size options exist only from Jelly Bean, so older devices skip the visibility
                // step.
                Bundle o = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                        ?
                        null
                    : widgetManager.getAppWidgetOptions(widgetId);
                if (o != null) {
                    WidgetProvider44.applyVisibility(playbackManager.getContext(), views, o);
                }
            }

			// A partial update merges only the actions set above into the widget's existing views;
			// a full update replaces them.
			if (partially) {
				widgetManager.partiallyUpdateAppWidget(widgetId, views);
			} else {
				widgetManager.updateAppWidget(widgetId, views);
			}
		}
	}

	public static void bindButtons(ResourceResolver resourceResolver, PlaybackManager playbackManager, RemoteViews views) {
        Context context = playbackManager.getContext();
		// Link to the main activity
		Intent intent = new Intent(context, Main.class);
		// The new-task flag is needed because the activity is started from outside an activity
		// context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pending =PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(android.R.id.background, pending);

		// The play/pause button sends play while stopped and stop while playing, chosen when the
		// views are built.
		String action = !playbackManager.isPlaying() ? "callenia.music.play" : "callenia.music.stop";

		pending = playbackManager.createPendingBroadcast(action);
		views.setOnClickPendingIntent(resourceResolver.resolve(R.id.btn_playpause), pending);

		pending = playbackManager.createPendingBroadcast("callenia.music.prev");
		views.setOnClickPendingIntent(resourceResolver.resolve(R.id.btn_prev), pending);

		pending = playbackManager.createPendingBroadcast("callenia.music.next");
		views.setOnClickPendingIntent(resourceResolver.resolve(R.id.btn_next), pending);
	}

	private static void bindTrackText(ResourceResolver resourceResolver, PlaybackManager playbackManager, RemoteViews views, boolean legacy) {
		Track currentTrack = playbackManager.getCurrentTrack();
		if (currentTrack != null) {
			currentTrack.ensureLoaded(playbackManager.getContext());
			views.setTextViewText(resourceResolver.resolve(R.id.title), currentTrack.getTitle());
			// Legacy layouts get only the title.
			if (!legacy) {
				views.setTextViewText(resourceResolver.resolve(R.id.artist), currentTrack.getArtist());
				views.setTextViewText(resourceResolver.resolve(R.id.album), currentTrack.getAlbum());
			}
		} else {
			// With no track the title shows the default text, and artist and album are blanked so
			// a partial update does not leave old text behind.
			views.setTextViewText(resourceResolver.resolve(R.id.title), playbackManager.getContext().getResources().getString(R.string.widget_default_text));
			if (!legacy) {
				views.setTextViewText(resourceResolver.resolve(R.id.artist), "");
				views.setTextViewText(resourceResolver.resolve(R.id.album), "");
			}
		}
	}

	/**
	 * A full update binds every part; a partial one binds only the flagged parts, and a new title
	 * also refreshes the track number and cover. So updateTrackText, passing FLAG_TITLE_TEXT (2),
	 * binds text, number and cover but not play/pause or toggles.
	 */
	private static void applyWidgetParts(ResourceResolver resourceResolver, PlaybackManager playbackManager, RemoteViews views, boolean legacy, boolean resizable, int flags, boolean partially) {
		// Set correct drawable for pause state
		if (!partially || Flags.hasFlag(flags, FLAG_PLAYPAUSE)) {
			bindPlayPause(resourceResolver, playbackManager, views);
		}

		if (!partially || Flags.hasFlag(flags, FLAG_TITLE_TEXT)) {
			bindTrackText(resourceResolver, playbackManager, views, legacy);
		}

		if (!partially || Flags.hasFlag(flags, FLAG_TITLE_TEXT) || Flags.hasFlag(flags, FLAG_TRACK_NUMBER)) {
			bindNumber(resourceResolver, playbackManager, views, legacy);
		}

		if (!partially || Flags.hasFlag(flags, FLAG_TOGGLES)) {
			bindShuffleRepeat(resourceResolver, playbackManager, views, legacy);
		}

		if (!partially || Flags.hasFlag(flags, FLAG_TITLE_TEXT) || Flags.hasFlag(flags, FLAG_COVER)) {
			bindCover(resourceResolver, playbackManager, views);
		}
	}

	/**
	 * One bit per widget part: play/pause 1, title text 2, track number 4, toggles 8, cover 16.
	 */
	private static class WidgetUpdateFlags {
		public static final int PLAYPAUSE = 1 << 0;
		public static final int TRACK_NUMBER = 1 << 2;
		public static final int COVER = 1 << 4;
		public static final int TITLE_TEXT = 1 << 1;
		public static final int TOGGLES = 1 << 3;
	}

	/**
	 * Sets every part bit; it is only passed with partially false, where the flags are not
	 * checked.
	 */
	private static final int FLAG_ALL = 0xFFFF;

	private static final int FLAG_PLAYPAUSE = WidgetUpdateFlags.PLAYPAUSE;
	private static final int FLAG_TRACK_NUMBER = WidgetUpdateFlags.TRACK_NUMBER;
	private static final int FLAG_COVER = WidgetUpdateFlags.COVER;
	private static final int FLAG_TITLE_TEXT = WidgetUpdateFlags.TITLE_TEXT;
	private static final int FLAG_TOGGLES = WidgetUpdateFlags.TOGGLES;
	

	public static void updateAll(PlaybackManager state) {
		refreshWidgets(state, FLAG_ALL, false);
	}

	private static void updateParts(PlaybackManager playbackManager, int flags) {
		refreshWidgets(playbackManager, flags, true);
	}

	private static void refreshWidgets(PlaybackManager playbackManager, int flags, boolean partially) {
		// A new resolver on each refresh, so widgets follow the skin currently stored in
		// preferences.
		ResourceResolver resourceResolver = new ResourceResolver(playbackManager.getContext(), new PreferenceSkinStore(playbackManager.getContext()), R.integer.skin_version);

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(resourceResolver.getContext());

		updateWidgets(resourceResolver, playbackManager, widgetManager, widget44, flags, partially);
		updateWidgets(resourceResolver, playbackManager, widgetManager, widget42, flags, partially);
		updateWidgets(resourceResolver, playbackManager, widgetManager, widget41, flags, partially);
	}


	/**
	 * Applies the empty layout to all of a provider's widgets in one call, and does nothing when
	 * none are placed.
	 */
	private static void clearWidgets(PlaybackManager playbackManager, AppWidgetManager widgetManager, WidgetSpec widget) {
		ComponentName cn = new ComponentName(playbackManager.getContext(), widget.providerClass);
		int[] ids = widgetManager.getAppWidgetIds(cn);
		if (ids != null && ids.length > 0) {
			RemoteViews views = new RemoteViews(playbackManager.getContext().getPackageName(), R.layout.widget_empty);
			widgetManager.updateAppWidget(ids, views);
		}
	}

	private static void bindPlayPause(ResourceResolver resourceResolver, PlaybackManager playbackManager, RemoteViews views) {
		boolean isPlaying = playbackManager.isPlaying();
		// Shows the pause icon while playing and the play icon otherwise.
		views.setImageViewResource(resourceResolver.resolve(R.id.btn_playpause), resourceResolver.resolve(isPlaying ? R.drawable.btn_pause : R.drawable.btn_play));
	}
	private static void bindNumber(ResourceResolver resourceResolver, PlaybackManager playbackManager, RemoteViews views, boolean legacy) {
		if (!legacy) {
			int numberId = resourceResolver.resolve(R.id.number);
			if (playbackManager.getCurrentTrack() != null) {
				views.setTextViewText(numberId, PlayerFragment.trackCounterText(playbackManager));
				views.setViewVisibility(numberId, View.VISIBLE);
			} else {
				views.setTextViewText(numberId, "");
				// INVISIBLE blanks the number but keeps its space in the layout.
				views.setViewVisibility(numberId, View.INVISIBLE);
			}
		}
	}

	public static void updatePlayPause(PlaybackManager state) {
		updateParts(state, FLAG_PLAYPAUSE);
	}

	private static void bindCover(ResourceResolver resourceResolver, PlaybackManager playbackManager, RemoteViews views) {
		// When loadArtwork() is false nothing is set, so a partial update leaves the previous
		// cover in place.
		if (!playbackManager.loadArtwork()) return;
		
		int coverResourceId = resourceResolver.resolve(R.id.cover);
		Bitmap cover = playbackManager.getArtwork();
		int coverBgResId;
		if (cover != null) {
			views.setImageViewBitmap(coverResourceId, scaleBitmap(playbackManager.getContext(), cover));
			coverBgResId = R.drawable.widget_cover_bg;
		} else {
			views.setImageViewResource(coverResourceId, resourceResolver.resolve(R.drawable.album_cover_default));
			coverBgResId = R.drawable.widget_cover_bg_default;
		}

		// The frame behind the cover differs for real artwork and for the default image.
		views.setInt(coverResourceId, "setBackgroundResource", resourceResolver.resolve(coverBgResId));
	}

	private static void bindShuffleRepeat(ResourceResolver resourceResolver, PlaybackManager playbackManager, RemoteViews views, boolean legacy) {
		if (!legacy) {
			int shuffleId = resourceResolver.resolve(R.id.btn_shuffle);
			// shuffle
			if (playbackManager.isShuffling()) {
				views.setViewVisibility(shuffleId, View.VISIBLE);
				views.setImageViewResource(shuffleId, resourceResolver.resolve(R.drawable.toggle_shuffle_on));
			} else {
				views.setViewVisibility(shuffleId, View.INVISIBLE);
			}

			// repeat
			int repeatId = resourceResolver.resolve(R.id.btn_repeat);
			// Repeat modes 0, 1 and 2 map to hidden, repeat-all and repeat-one; any other value
			// leaves the view as it was.
			switch (playbackManager.getRepeatMode()) {
			case 0:
				views.setViewVisibility(repeatId, View.INVISIBLE);
				break;
			case 1:
				views.setViewVisibility(repeatId, View.VISIBLE);
				views.setImageViewResource(repeatId, resourceResolver.resolve(R.drawable.toggle_repeat_all));
				break;
			case 2:
				views.setViewVisibility(repeatId, View.VISIBLE);
				views.setImageViewResource(repeatId, resourceResolver.resolve(R.drawable.toggle_repeat_one));
				break;
			}
		}
	}

	public static void updateTrackText(PlaybackManager state) {
		updateParts(state, FLAG_TITLE_TEXT);
	}

	public static void updateShuffleRepeat(PlaybackManager state) {
		updateParts(state, FLAG_TOGGLES);
	}

	public static void updateNumber(PlaybackManager state) {
		updateParts(state, FLAG_TRACK_NUMBER);
	}

	public static void updateCover(PlaybackManager state) {
		updateParts(state, FLAG_COVER);
	}

	/**
	 * Clears every widget size to the empty layout, then runs a full update over the cleared
	 * widgets.
	 */
	public static void resetWidgets(PlaybackManager state) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(state.getContext());

		clearWidgets(state, widgetManager, widget41);
		clearWidgets(state, widgetManager, widget42);
		clearWidgets(state, widgetManager, widget44);

		updateAll(state);
	}


}
