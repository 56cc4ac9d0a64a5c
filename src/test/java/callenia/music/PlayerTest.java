/*
 * Drives the player page (page 1 of Main) through Robolectric. launch() stores a playlist of
 * tagged test songs, prepares the host and opens Main. The helpers read TextViews, click buttons
 * and find the drawable resource behind an ImageButton. Every click is followed by Host.settle(),
 * so the assertions after it see its effects. The tests cover playing, stepping, rewinding,
 * seeking by holding a button, the seek bar, the toggles and rating, lyrics from the tag and from
 * companion-app broadcasts, the empty-playlist hint, and shuffle history.
 */
package callenia.music;

import android.content.Intent;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player page.
 */
public class PlayerTest extends AppTestCase {

    /**
     * Both are set by launch(), so every test must call it before using text, click or icon.
     */
    private Main main;
    private View page;

    private void launch(File... playlist) throws Exception {
        storePlaylist(playlist);
        Host.prepare(music());
        main = Host.launchMain();
        page = page(main, 1).getView();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        Host.settle();
    }

    private int icon(int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from. This lets the
        // toggle icons be compared with R.drawable ids.
        return shadowOf(((ImageButton) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsStepsRewindsAndRates() throws Exception {
        final File a = song("a.mp3", "Alpha", "Band A");
        final File b = song("b.mp3", "Beta", "Band B");
        // With rewind on, prev restarts a track that has played for a while instead of stepping
        // back, as checked below after 3.5 s of Beta.
        prefs().edit().putBoolean(key(R.string.pref_rewind), true).commit();
        launch(a, b);
        assertEquals("Alpha", text(R.id.title));
        assertEquals("Band A", text(R.id.artist));
        // The number reads the 1-based position over the track count.
        assertEquals("1 / 2", text(R.id.number));

        click(R.id.btn_playpause);
        assertTrue(Host.service().getCurrentPosition() >= 0 && main.getAppState().isPlaying());
        Host.frames(main, 1200);
        // 1200 ms into a six-second test song shows as 0:01 / 0:06.
        assertEquals("0:01 / 0:06", text(R.id.time));

        click(R.id.btn_next);
        assertEquals("Beta", text(R.id.title));
        assertEquals("2 / 2", text(R.id.number));
        Host.frames(main, 3500);
        click(R.id.btn_prev);
        assertEquals("Beta", text(R.id.title));
        // The first prev after 3.5 s restarts Beta, so the position falls under a second.
        assertTrue(Host.service().getCurrentPosition() < 1000);
        click(R.id.btn_prev);
        // Beta has only just restarted, so this prev steps back to Alpha.
        assertEquals("Alpha", text(R.id.title));

        // Holding next seeks forward instead of skipping.
        page.findViewById(R.id.btn_next).performLongClick();
        Host.frames(main, 300);
        // The ACTION_UP ends the hold. The click that follows does not skip, so Alpha stays and
        // the position has moved past one second.
        page.findViewById(R.id.btn_next).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        click(R.id.btn_next);
        assertEquals("Alpha", text(R.id.title));
        assertTrue(Host.service().getCurrentPosition() > 1000);

        final SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        seekBar.setProgress(4000);
        ((PlayerFragment) page(main, 1)).onStopTrackingTouch(seekBar);
        Host.settle();
        assertTrue(Host.service().getCurrentPosition() >= 4000);

        click(R.id.btn_playpause);
        assertFalse(main.getAppState().isPlaying());

        click(R.id.btn_shuffle);
        assertEquals(R.drawable.toggle_shuffle_on, icon(R.id.btn_shuffle));
        // Repeat cycles from off to all, then to one, then back to off, each press changing the
        // icon.
        click(R.id.btn_repeat);
        assertEquals(R.drawable.toggle_repeat_all, icon(R.id.btn_repeat));
        click(R.id.btn_repeat);
        assertEquals(R.drawable.toggle_repeat_one, icon(R.id.btn_repeat));
        click(R.id.btn_repeat);
        assertEquals(R.drawable.toggle_repeat_off, icon(R.id.btn_repeat));

        final RatingBar rating = (RatingBar) page.findViewById(R.id.rating);
        // A rating the user sets on Alpha is stored under a's path. Changing the track reloads the
        // bar: 0 for the unrated Beta and 4 again for Alpha.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4, true);
        assertEquals(4, RatingDatabase.getInstance(main).getRating(a.getPath()));
        main.getAppState().selectTrack(main.getAppState().getPlaylist().get(1));
        Host.settle();
        assertEquals(0, (int) rating.getRating());
        main.getAppState().selectTrack(main.getAppState().getPlaylist().get(0));
        Host.settle();
        assertEquals(4, (int) rating.getRating());
    }

    @Test
    public void lyricsFromTheTagAndTheCompanionApps() throws Exception {
        final File plain = song("a.mp3", "Alpha", "Band A", Songs.lyrics("Hello lyrics"));
        final File synced = song("b.mp3", "Beta", "Band B", Songs.syncedLyrics("one", "two", "three"));
        final File none = song("c.mp3", "Gamma", "Band C");
        launch(plain, synced, none);
        final TextView lyric = (TextView) page.findViewById(R.id.lyric);
        // Plain lyrics come from the tag, and the lyric button is shown because the track has
        // them.
        assertEquals("Hello lyrics", lyric.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_lyric).getVisibility());
        click(R.id.btn_lyric);
        assertEquals(View.VISIBLE, lyric.getVisibility());
        // Showing the lyrics hides the cover in their place.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.cover).getVisibility());

        click(R.id.btn_next);
        click(R.id.btn_playpause);
        Host.frames(main, 1500);
        // Each synced line is followed by a newline.
        assertEquals("one\ntwo\nthree\n", lyric.getText().toString());
        final Spannable text = (Spannable) lyric.getText();
        final ForegroundColorSpan line = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals(4, text.getSpanStart(line));
        // After 1.5 s of playback the colour span covers characters 4 to 8, which is "two" and its
        // newline.
        assertEquals(8, text.getSpanEnd(line));

        // A track without lyrics asks the companion apps, whose replies are shown.
        click(R.id.btn_next);
        // Gamma has no lyrics in its tag, so the lyric button is hidden.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_lyric).getVisibility());
        final Intent request = new Intent().putExtra("title", "Gamma").putExtra("artist", "Band C").putExtra("album", "Album");
        final PlaybackManager.LyricReceiver lyrics = new PlaybackManager.LyricReceiver();
        lyrics.setPendingResult(reply("<b>Sung</b>"));
        // The receiver reads the reply set as its pending result. The bold markup in that reply is
        // shown as plain "Sung".
        lyrics.onReceive(main, request);
        Host.settle();
        assertEquals("Sung", lyric.getText().toString());

        replyWithCover(request);
        // A reply carrying a cover gives the app state its artwork.
        assertNotNull(main.getAppState().getArtwork());
    }

    @Test
    public void anEmptyPlaylistShowsTheHint() throws Exception {
        launch();
        // With an empty playlist the page shows its hint view.
        assertNotNull(page.findViewById(android.R.id.hint));
        main.getAppState().addTracks(java.util.Collections.singletonList(new Track(song("a.mp3", "A", "B").getPath())));
        Host.settle();
        assertNull(page.findViewById(android.R.id.hint));
        // Adding a track removes the hint without selecting anything, so the position reads 0.
        assertEquals("0 / 1", text(R.id.number));
    }

    @Test
    public void shuffleStepsThroughThePlaylistAndBack() throws Exception {
        final File[] files = new File[4];
        for (int i = 0; i < files.length; i++) {
            files[i] = song(i + ".mp3", "T" + i, "X");
        }
        launch(files);
        click(R.id.btn_shuffle);
        click(R.id.btn_playpause);
        final String first = text(R.id.title);
        click(R.id.btn_next);
        final String second = text(R.id.title);
        // Shuffle picks a different track for next.
        assertFalse(first.equals(second));
        click(R.id.btn_prev);
        // prev goes back to the first track through history instead of picking at random.
        assertEquals(first, text(R.id.title));
        click(R.id.btn_next);
        // next replays the history entry instead of making a new pick.
        assertEquals(second, text(R.id.title));

        // A finished track goes on to a random one not played yet.
        Host.frames(main, 6200);
        assertTrue(main.getAppState().isPlaying());
        // 6200 ms passes the end of a six-second song, so playback goes on by itself.
        assertFalse(text(R.id.title).equals(first) || text(R.id.title).equals(second));
    }
}
