/*
 * Base for the app's widget providers: whenever the system asks for an update, every placed widget
 * of all three sizes is fully redrawn from the playback state, not only the ids passed in.
 */
package callenia.music;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager widgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, widgetManager, appWidgetIds);
		PlaybackManager appState = PlaybackManager.peekInstance(context);
		WidgetUpdater.updateAll(appState);
	}
}
