/*
 * Widget provider whose optional rows are shown or hidden by the height the host reports.
 * applyVisibility stacks estimated row heights in dp and keeps each view only while the running
 * total stays below that height.
 */
package callenia.music;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WidgetProvider44 extends BaseWidgetProvider {
  /**
   * Returns unchanged with no options. maxHeight is read from the minimum-height option. Example
   * with font scale equal to density: top starts at 13 + 54 = 67, then artist 82, album 94 since
   * gapHeight / 2 is 2, indicators 109, cover 169; a height of 100 keeps artist and album and
   * hides the rest.
   */
  public static void applyVisibility(final Context context, final RemoteViews view, final Bundle newOptions) {
    if (newOptions == null)
      return;

    final int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    final int rowHeight = 54;
    final int gapHeight = 5;      // Gap between rows.
    final int maxFontSp = 13;
    final int minFontSp = 10;
    int top = MusicUtils.spToDp(context, maxFontSp) + rowHeight;

    top += gapHeight + (MusicUtils.spToDp(context, minFontSp));
    view.setViewVisibility(R.id.artist, top < maxHeight ? View.VISIBLE : View.GONE);

    top += gapHeight / 2 + (MusicUtils.spToDp(context, minFontSp));
    view.setViewVisibility(R.id.album, top < maxHeight ? View.VISIBLE : View.GONE);

    top += gapHeight + (MusicUtils.spToDp(context, minFontSp));
    view.setViewVisibility(R.id.indicators, top < maxHeight ? View.VISIBLE : View.GONE);

    top += 60;
    view.setViewVisibility(R.id.cover, top < maxHeight ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle newOptions) {
    // Ignores the new options and refreshes every widget through the manager from peekInstance.
    WidgetUpdater.updateAll(PlaybackManager.peekInstance(context));
  }
}
