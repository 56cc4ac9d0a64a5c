/*
 * Drives the three home-screen widget providers through Robolectric's AppWidgetManager shadow. The
 * tests check what each widget shows as playback, shuffle, repeat, cover and playlist change. They
 * also check which broadcast a button sends and which rows the large widget hides at each height.
 * The helpers read views from the shadow's rendered view for a widget id.
 */
package callenia.music;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widgets.
 */
public class WidgetTest extends AppTestCase {

    /**
     * This is the shadow manager, set in each test after Host.prepare.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Widget ids in provider order: WidgetProvider41, WidgetProvider42 and WidgetProvider44.
     * resize and assertRows always use the third slot.
     */
    private int[] ids;

    private String text(int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private View view(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private int icon(int widget, int id) {
        // Compares icons by the resource id the drawable was created from, as recorded by its
        // shadow.
        return shadowOf(((ImageView) view(widget, id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks a button of the 4x2 widget and gives the action it sent to MediaReceiver.
     */
    private String click(int id) {
        view(ids[1], id).performClick();
        Host.settle();
        String action = null;
        // Broadcasts build up over the whole test, so the loop keeps the last intent addressed to
        // MediaReceiver. That is the one this click sent. If none was sent, the result is null.
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (intent.getComponent() != null && MediaReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                action = intent.getAction();
            }
        }
        return action;
    }

    private void resize(int height) {
        final Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        // Only the minimum height is set, and only on the large widget.
        AppWidgetManager.getInstance(Host.app()).updateAppWidgetOptions(ids[2], options);
    }

    private void assertRows(int artist, int album, int indicators, int cover) {
        assertEquals(artist, view(ids[2], R.id.artist).getVisibility());
        assertEquals(album, view(ids[2], R.id.album).getVisibility());
        assertEquals(indicators, view(ids[2], R.id.indicators).getVisibility());
        assertEquals(cover, view(ids[2], R.id.cover).getVisibility());
    }

    @Test
    public void widgetsShowTheTrackAndTheirButtonsControlPlayback() throws Exception {
        storePlaylist(song("a.mp3", "Alpha", "Band A"), song("b.mp3", "Beta", "Band B"));
        Host.prepare(music());
        widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        ids = new int[] {widgets.createWidget(WidgetProvider41.class, R.layout.widget41),
                widgets.createWidget(WidgetProvider42.class, R.layout.widget42),
                widgets.createWidget(WidgetProvider44.class, R.layout.widget44)};
        // At a height of 200 the large widget shows every row, so the shared checks below can find
        // artist, album and number on all three widgets.
        resize(200);
        final PlaybackManager player = PlaybackManager.getInstance(Host.app());
        // Repeat mode 1 shows the repeat-all icon. With shuffle off, the shuffle button is
        // invisible rather than gone.
        player.setRepeatMode(1);
        for (int id : ids) {
            assertEquals("Alpha", text(id, R.id.title));
            assertEquals("Band A", text(id, R.id.artist));
            assertEquals("Album", text(id, R.id.album));
            assertEquals("1 / 2", text(id, R.id.number));
            assertEquals(R.drawable.btn_play, icon(id, R.id.btn_playpause));
            assertEquals(View.INVISIBLE, view(id, R.id.btn_shuffle).getVisibility());
            assertEquals(View.VISIBLE, view(id, R.id.btn_repeat).getVisibility());
            assertEquals(R.drawable.toggle_repeat_all, icon(id, R.id.btn_repeat));
        }

        // Repeat mode 2 shows the repeat-one icon. Turning shuffle on makes its button visible
        // with the on icon.
        player.setRepeatMode(2);
        player.setShuffle(true);
        assertEquals(View.VISIBLE, view(ids[0], R.id.btn_shuffle).getVisibility());
        assertEquals(R.drawable.toggle_shuffle_on, icon(ids[0], R.id.btn_shuffle));
        assertEquals(R.drawable.toggle_repeat_one, icon(ids[0], R.id.btn_repeat));
        player.setShuffle(false);
        // Repeat mode 0 hides the repeat button.
        player.setRepeatMode(0);
        assertEquals(View.INVISIBLE, view(ids[0], R.id.btn_repeat).getVisibility());

        // The play/pause button sends play while stopped and stop while playing. Every widget
        // updates, as the checks on other ids after each click show.
        assertEquals("callenia.music.play", click(R.id.btn_playpause));
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.btn_pause, icon(ids[0], R.id.btn_playpause));
        assertEquals("callenia.music.next", click(R.id.btn_next));
        assertEquals("Beta", text(ids[0], R.id.title));
        assertEquals("Band B", text(ids[2], R.id.artist));
        assertEquals("2 / 2", text(ids[1], R.id.number));
        assertEquals("callenia.music.prev", click(R.id.btn_prev));
        assertEquals("Alpha", text(ids[0], R.id.title));
        assertEquals("callenia.music.stop", click(R.id.btn_playpause));
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.btn_play, icon(ids[2], R.id.btn_playpause));
        // A click on the background opens Main instead of sending a media action.
        click(android.R.id.background);
        assertEquals(Main.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // The artwork companion's cover replaces the default one.
        replyWithCover(new Intent().putExtra("artist", "Band A").putExtra("album", "Album"));
        // Every widget gets the companion's cover, and the cover keeps widget_cover_bg as its
        // background.
        for (int id : ids) {
            assertEquals(4, ((BitmapDrawable) ((ImageView) view(id, R.id.cover)).getDrawable()).getBitmap().getWidth());
            assertEquals(R.drawable.widget_cover_bg, shadowOf(view(id, R.id.cover).getBackground()).getCreatedFromResId());
        }

        player.clearPlaylist();
        // With an empty playlist the title shows the default text, the artist is empty and the
        // track number is hidden.
        assertEquals(Host.app().getString(R.string.widget_default_text), text(ids[1], R.id.title));
        assertEquals("", text(ids[1], R.id.artist));
        assertEquals(View.INVISIBLE, view(ids[1], R.id.number).getVisibility());
    }

    @Test
    public void theLargeWidgetHidesRowsByItsHeight() throws Exception {
        storePlaylist(song("a.mp3", "Alpha", "Band A"));
        Host.prepare(music());
        widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        // The zeros only fill slots so the large widget sits at index 2, where resize and
        // assertRows look.
        ids = new int[] {0, 0, widgets.createWidget(WidgetProvider44.class, R.layout.widget44)};
        // At density 1 the rows end at 82, 94, 109 and 169 dp.
        resize(95);
        // 95 is past 94, so artist and album show. It is below 109, so indicators and cover are
        // gone.
        assertRows(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
        resize(110);
        assertRows(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE);
        resize(170);
        assertRows(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        resize(82);
        // A row shows only when the height is greater than where the row ends, so 82 hides even
        // the artist row. This last resize also checks that shrinking hides rows again.
        assertRows(View.GONE, View.GONE, View.GONE, View.GONE);
    }
}
