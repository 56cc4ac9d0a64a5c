/*
 * Covers Main's startup paths and its surrounding screens. Without the storage permission it asks
 * for it, shows PermissionFragment on the next launch and restarts Main once granted. On a first
 * run RootFolderFragment ranks the folders by track count, and with root folders stored it shows a
 * three-page pager and a drawer menu. Companion apps found by the PackageManager add menu items
 * whose results change the stored root folders. Each test calls Host.prepare before
 * Host.launchMain, and clears the started activities before the step whose restart it checks.
 */
package callenia.music;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import callenia.music.files.FilesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Main's screens: the storage permission, the first run's music folders, the pages and the drawer.
 */
public class MainTest extends AppTestCase {

    @Test
    public void withoutStorageItAsksAndRestartsOnTheAnswer() throws Exception {
        Host.prepare(music());
        // Denied after prepare, which grants it.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final Main first = Host.launchMain();
        // The first launch asks right away.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);

        final Main main = Host.launchMain();
        // A second launch, still denied, shows the explanatory screen instead of asking at once.
        assertTrue(main.getFragmentManager().findFragmentById(android.R.id.content) instanceof PermissionFragment);
        // The regex removes "[b]" and "[/b]", which the view shows without.
        assertEquals(main.getString(R.string.permission_storage).replaceAll("\\[/?b]", ""),
                ((TextView) main.findViewById(android.R.id.text1)).getText().toString());
        main.findViewById(android.R.id.button1).performClick();
        final ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Cleared so that the next started activity is the restart.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunRanksFoldersByTracksAndKeepsTheChecked() throws Exception {
        song("Two/a.mp3", "A", "X");
        song("Two/b.mp3", "B", "X");
        for (String name : new String[] {"a", "b", "c"}) {
            // Twofold holds three tracks and Two holds two, with Two's name a prefix of Twofold's.
            song("Twofold/" + name + ".mp3", name, "Y");
        }
        new File(music(), "Empty").mkdirs();
        // This folder lies outside the music folder.
        folder.newFolder("other");
        Host.prepare(music());
        // A screen of 320 dots an inch in the medium density bucket: sizes follow the density.
        Host.app().getResources().getDisplayMetrics().xdpi = 320;
        final Main main = Host.launchMain();

        final ListView list = ((RootFolderFragment) main.getFragmentManager().findFragmentById(android.R.id.content)).getListView();
        assertEquals(3, list.getCount());
        // At this density the row's top padding is 20 pixels.
        assertEquals(20, list.getAdapter().getView(0, null, list).getPaddingTop());
        // "Two" counts its own tracks, not those of "Twofold" beside it.
        assertEquals(new File(music(), "Twofold").getPath(), list.getItemAtPosition(1));
        assertEquals(new File(music(), "Two").getPath(), list.getItemAtPosition(2));
        final Button next = (Button) main.findViewById(android.R.id.button1);
        // Next stays disabled until a folder is checked.
        assertFalse(next.isEnabled());
        // Checking row 2, Two, enables Next.
        list.performItemClick(null, 2, 2);
        assertTrue(next.isEnabled());

        shadowOf(main).clearNextStartedActivities();
        next.performClick();
        // Only the checked folder is stored.
        assertEquals(new File(music(), "Two").getPath(), prefs().getString(key(R.string.pref_root_folders), null));
        assertEquals(Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After the restart, with a root stored, Main shows the pager.
        assertNotNull(Host.launchMain().findViewById(R.id.pager));
    }

    @Test
    public void pagesAndDrawerMenu() throws Exception {
        // An empty playlist, with the music folder stored as the root, so Main skips the first-run
        // screen.
        storePlaylist();
        Host.prepare(music());
        final Main main = Host.launchMain();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Main opens on the middle page.
        assertEquals(1, pager.getCurrentItem());

        // The first start opens the drawer, with its hint, until the hint is ticked.
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        final LinearLayout menu = (LinearLayout) main.findViewById(R.id.menu);
        // Six items with no companion apps, compared with eight in the last test, where two are
        // installed.
        assertEquals(6, menu.getChildCount());
        ((CheckBox) menu.findViewById(android.R.id.checkbox)).setChecked(true);
        // Ticking the hint stores DRAWER_KNOWN at once.
        assertTrue(prefs().getBoolean("DRAWER_KNOWN", false));

        shadowOf(main).clearNextStartedActivities();
        // Item 0 opens the equalizer screen.
        menu.getChildAt(0).performClick();
        assertEquals(EqualizerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.getChildAt(4).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Confirming item 4's dialog starts a chooser that wraps an ACTION_SENDTO mail intent as
        // EXTRA_INTENT.
        final Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        // A second of frames lets the drawer finish sliding closed.
        Host.frames(main, 1000);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // The menu key opens the drawer, and back closes it.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Host.frames(main, 1000);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        main.onBackPressed();
        Host.frames(main, 1000);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // On page 0 with the drawer closed, back shows the exit toast.
        pager.setCurrentItem(0);
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_confirmation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void companionItemsAndTheSavedPlaylistsFolder() throws Exception {
        final File track = song("Rock/a.mp3", "A", "X");
        storePlaylist(track);
        final File saved = Songs.write(new File(folder.getRoot(), "lists/Saved/b.mp3"), "B", "Y", "Z", 100);
        final PackageManager packages = Host.app().getPackageManager();
        // Both companion activities are registered before launch, so the menu gains two items.
        shadowOf(packages).addActivityIfNotPresent(new ComponentName("callenia.music.playlist", "callenia.music.playlist.Save"));
        shadowOf(packages).addActivityIfNotPresent(new ComponentName("callenia.music.sleep", "callenia.music.sleep.Timer"));
        Host.prepare(music());
        final Main main = Host.launchMain();
        final LinearLayout menu = (LinearLayout) main.findViewById(R.id.menu);
        assertEquals(8, menu.getChildCount());

        menu.getChildAt(1).performClick();
        final ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Item 1 starts the save activity for a result and passes the playlist paths as "files".
        assertEquals(Arrays.asList(track.getPath()), Arrays.asList(request.intent.getStringArrayExtra("files")));
        // The folder above Saved, the folder holding the saved list.
        final String root = saved.getParentFile().getParent();
        // The folder is saved even when no root folder list is stored any more.
        prefs().edit().remove(key(R.string.pref_root_folders)).commit();
        // The result names that folder as both "root" and "path".
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("root", root).putExtra("path", root));
        Host.settle();

        // The stored root folders now hold only that folder.
        assertEquals(Arrays.asList(root), Arrays.asList(Settings.getRootFolders(main)));
        final ListView files = ((FilesFragment) page(main, 0)).getListView();
        // Row 0 is the search row, and row 1 is the Saved folder under the new root.
        assertEquals("Saved", files.getItemAtPosition(1).toString());
    }
}
