/*
 * Tests the Settings activity. It covers list preferences that store ints, the skin list that adds
 * installed skin packages, the editable root-folder list, and the summary of the notification
 * buttons. launch() prepares the host and builds the activity. click() taps a preference by
 * finding its row in the list adapter by identity, and pick() opens a list's dialog and taps an
 * item in the newest AlertDialog. rootRows keeps only the FolderPreference rows of the root-folder
 * group, and rootPaths maps them to their paths.
 */
package callenia.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callenia.core.FolderPreference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen.
 */
public class SettingsTest extends AppTestCase {

    private Settings settings;

    private void launch() throws Exception {
        Host.prepare(music());
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        Host.settle();
    }

    private Preference find(int key) {
        return settings.findPreference(key(key));
    }

    /**
     * Clicks the preference's row in the given list, as a tap on the screen does.
     */
    private static void click(ListView list, Preference preference) {
        // If the preference has no row in this list, nothing is clicked and no error is raised.
        final ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Opens a list's dialog and taps an item once the dialog is shown.
     */
    private void pick(int key, int item) {
        click(settings.getListView(), find(key));
        Host.settle();
        // The newest AlertDialog is the one the click just opened.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        Host.settle();
    }

    private List<FolderPreference> rootRows() {
        final PreferenceGroup roots = (PreferenceGroup) find(R.string.pref_root_folders);
        final List<FolderPreference> rows = new ArrayList<FolderPreference>();
        for (int i = 0; i < roots.getPreferenceCount(); i++) {
            if (roots.getPreference(i) instanceof FolderPreference) {
                rows.add((FolderPreference) roots.getPreference(i));
            }
        }
        return rows;
    }

    private List<String> rootPaths() {
        final List<String> paths = new ArrayList<String>();
        for (FolderPreference row : rootRows()) {
            paths.add(row.getPath());
        }
        return paths;
    }

    @Test
    public void listsStoreIntsAndSkinsIncludeInstalledApps() throws Exception {
        final PackageInfo skin = new PackageInfo();
        skin.packageName = "callenia.music.skin.night";
        skin.applicationInfo = new ApplicationInfo();
        skin.applicationInfo.packageName = skin.packageName;
        skin.applicationInfo.labelRes = 1;
        shadowOf(Host.app().getPackageManager()).installPackage(skin);
        // Fakes an installed skin package whose label resource 1 resolves to "Night". Its name
        // extends the prefix used in the market search checked below.
        shadowOf(Host.app().getPackageManager()).addStringResource(skin.packageName, 1, "Night");
        launch();

        final int[] keys = {R.string.pref_artwork, R.string.pref_service_stop, R.string.pref_codepage, R.string.pref_files_sort};
        final int[] items = {0, 2, 1, 1};
        // Each item maps to a stored int: artwork item 0 stores 0, service stop item 2 stores
        // 60000, codepage item 1 stores 1250, and file sort item 1 stores 1. The default of -2
        // would expose a value that was never stored.
        final int[] values = {0, 60000, 1250, 1};
        for (int i = 0; i < keys.length; i++) {
            pick(keys[i], items[i]);
            assertEquals(values[i], prefs().getInt(key(keys[i]), -2));
        }
        // The artwork summary follows the stored choice.
        assertEquals("Off", find(R.string.pref_artwork).getSummary().toString());

        click(settings.getListView(), find(R.string.pref_skin));
        final AlertDialog skins = ShadowAlertDialog.getLatestAlertDialog();
        // The installed package appears by its label after the built-in default.
        assertEquals(Arrays.asList("Default", "Night"), Arrays.asList(shadowOf(skins).getItems()));
        skins.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.settle();
        // The neutral button opens a market search for skin packages.
        assertEquals("market://search?q=callenia.music.skin", shadowOf(Host.app()).getNextStartedActivity().getDataString());

        // The skin app holds no skin resources, so it is tried and set back to the default.
        pick(R.string.pref_skin, 1);
        assertEquals(skin.packageName + "\nResetting to default...", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString(key(R.string.pref_skin), null));
        // The failed skin choice also puts the summary back to Default.
        assertEquals("Default", find(R.string.pref_skin).getSummary().toString());
    }

    @Test
    public void rootFoldersAreAddedChangedAndRemoved() throws Exception {
        song("Rock/a.mp3", "A", "X");
        song("Jazz/b.mp3", "B", "Y");
        final String music = music().getPath();
        final String other = folder.newFolder("other").getPath();
        // Root folders are stored as one preference, with paths separated by newlines.
        prefs().edit().putString(key(R.string.pref_root_folders), music + "\n" + other).commit();
        launch();
        assertEquals(Arrays.asList(music, other), rootPaths());

        click(settings.getListView(), find(R.string.pref_add_root_folder));
        // The add row appends "/" and writes the list back at once.
        assertEquals(Arrays.asList(music, other, "/"), rootPaths());
        assertEquals(music + "\n" + other + "\n/", prefs().getString(key(R.string.pref_root_folders), null));

        rootRows().get(1).getView(null, settings.getListView()).findViewById(android.R.id.cut).performClick();
        // The cut button on the second row removes "other" and saves the list right away.
        assertEquals(music + "\n/", prefs().getString(key(R.string.pref_root_folders), null));

        click(settings.getListView(), rootRows().get(0));
        final AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        final ListView folders = (ListView) ((ViewGroup) shadowOf(picker).getView()).getChildAt(1);
        // The picker's second child lists the parent folder first, then the subfolders in name
        // order, so Jazz comes before Rock.
        assertEquals(Arrays.asList(new File(music).getParentFile(), new File(music, "Jazz"), new File(music, "Rock")),
                Arrays.asList(folders.getItemAtPosition(0), folders.getItemAtPosition(1), folders.getItemAtPosition(2)));
        folders.performItemClick(null, 2, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Choosing Rock and confirming replaces the first root in place and keeps "/".
        assertEquals(new File(music, "Rock").getPath() + "\n/", prefs().getString(key(R.string.pref_root_folders), null));
    }

    @Test
    public void notificationSummaryListsTheCheckedButtons() throws Exception {
        launch();
        final PreferenceScreen notification = (PreferenceScreen) find(R.string.pref_notification);
        // By default the summary names the checked buttons, Play and Next.
        assertEquals("Play, Next", notification.getSummary().toString());

        click(settings.getListView(), notification);
        final Dialog buttons = notification.getDialog();
        click((ListView) buttons.findViewById(android.R.id.list), find(R.string.pref_notification_prev_button));
        // Checking Prev adds it to the summary in button order, before Play.
        assertEquals("Prev, Play, Next", notification.getSummary().toString());
        final Intent update = shadowOf(Host.app()).getNextStartedService();
        // A change to the buttons also starts the service with the notification-update action.
        assertEquals("callenia.music.notification.update_required", update.getAction());
    }
}
