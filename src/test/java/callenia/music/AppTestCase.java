/*
 * Gives each Robolectric test a fresh temporary folder whose "music" subfolder holds generated
 * songs, plus helpers that read and write the app's default shared preferences by resource key.
 * storePlaylist writes the root folder and the playlist that Host.prepare later reads, so it must
 * run before prepare. replyWithCover feeds the artwork receiver a made-up ordered-broadcast answer
 * and polls the player until artwork appears. passTime moves the main looper's clock forward and
 * then settles the host.
 */
package callenia.music;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * A test on a music folder of its own, with the app's preferences at hand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The rule makes a new root before each test and deletes it afterwards, so songs and stored
     * paths never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    protected String key(int id) {
        return Host.app().getString(id);
    }

    /**
     * mkdirs returns false when the folder already exists and that result is ignored, so repeated
     * calls all return the same folder.
     */
    protected File music() throws IOException {
        final File music = new File(folder.getRoot(), "music");
        music.mkdirs();
        return music;
    }

    /**
     * A six-second song in the music folder.
     */
    protected File song(String path, String title, String artist, byte[]... frames) throws IOException {
        // The frames are passed through to Songs.write unchanged, and the album is always "Album".
        return Songs.write(new File(music(), path), title, artist, "Album", 96000, frames);
    }

    /**
     * Sets the music folder as the only root and the given files as the stored playlist.
     */
    protected void storePlaylist(File... files) throws IOException {
        // Each path is followed by a newline, so the stored string ends with one, and an empty
        // argument list stores an empty playlist.
        final StringBuilder paths = new StringBuilder();
        for (File file : files) {
            paths.append(file.getPath()).append('\n');
        }
        // commit writes synchronously, so the values are in place before Host.prepare or Main
        // reads them.
        prefs().edit().putString(key(R.string.pref_root_folders), music().getPath())
                .putString("Playlist", paths.toString()).putInt("Playlist.Current", 0).commit();
    }

    protected static android.app.Fragment page(Main main, int index) {
        // The pager's adapter hands out the page fragment, and each cast fails with
        // ClassCastException if the layout holds other types.
        return ((MainPagerAdapter) ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getAdapter()).getFragment(index);
    }

    /**
     * A companion app's answer to an ordered broadcast, as the result receiver gets it.
     */
    protected static BroadcastReceiver.PendingResult reply(String data) {
        // The data string becomes the result data that the receiver reads once this is set as its
        // pending result, and the true argument marks the broadcast as ordered.
        return new BroadcastReceiver.PendingResult(0, data, null, 0, true, false, null, 0, 0);
    }

    /**
     * The artwork companion app answers the request with a cover file; waits until it is decoded.
     */
    protected void replyWithCover(Intent request) throws Exception {
        final File art = new File(folder.getRoot(), "cover.png");
        try (FileOutputStream png = new FileOutputStream(art)) {
            // A real 4 by 4 PNG gives the decoder a genuine image to load.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        final PlaybackManager.ArtworkReceiver artwork = new PlaybackManager.ArtworkReceiver();
        artwork.setPendingResult(reply(art.getPath()));
        artwork.onReceive(Host.app(), request);
        final PlaybackManager player = PlaybackManager.getInstance(Host.app());
        // Up to 200 rounds of 10 ms, about two seconds; the real sleep gives time to work that the
        // looper does not drive, and a timeout ends silently, leaving the caller's assertions to
        // fail.
        for (int i = 0; i < 200 && player.getArtwork() == null; i++) {
            Thread.sleep(10);
            Host.settle();
        }
    }

    protected static void passTime(int millis) {
        // idleFor advances the paused looper's clock and runs every task that falls due in that
        // window; settle then delivers any service starts those tasks caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }
}
