/*
 * Settings screen that builds its preference tree from the settings XML plus any installed
 * companion plugin screens, then wires summaries, skins, notification buttons and the music root
 * folders onto it. Root folders are stored as one newline-separated string under the
 * pref_root_folders key; setupRootFolders turns that string into non-persistent folder rows, and
 * updateRootFolderSummary writes the rows back into the string after every add, edit or remove.
 * The static saveRootFolder and getRootFolders use the same string from outside the activity.
 * While resumed, a shared-preferences listener reacts to codepage, skin, artwork and notification
 * button changes.
 */
package callenia.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import callenia.core.FolderPreference;
import callenia.core.SkinListPreference;
import callenia.core.StringUtils;

public class Settings extends PreferenceActivity {

  /**
   * Folder row with an extra remove widget from the pref_remove layout; a click on its cut view
   * asks the registered listener to drop this row, and does nothing when no listener is set.
   */
  private static class RootFolderPreference extends FolderPreference {
    private OnRemoveListener removeListener;

    public RootFolderPreference(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      setWidgetLayoutResource(R.layout.pref_remove);
    }

    public void setRemoveListener(final OnRemoveListener removeListener) {
      this.removeListener = removeListener;
    }

    @Override
    protected void onBindView(final View view) {
      super.onBindView(view);
      final View cutView = view.findViewById(android.R.id.cut);
      cutView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          if (removeListener != null)
            removeListener.onRemoveRequested(RootFolderPreference.this);
        }
      });

      // Block focus of the row's children so the remove button does not steal it.
      ViewParent p = cutView.getParent();
      // Climbs to the first ViewGroup ancestor, skipping parents that are not ViewGroups; with
      // none found, focus handling is left as it was.
      while (p != null && !(p instanceof ViewGroup))
        p = p.getParent();

      if (p != null)
        ((ViewGroup)p).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Callback for remove requests, implemented here by rootFolderRemoveListener.
     */
    public static abstract class OnRemoveListener {
      public abstract void onRemoveRequested(RootFolderPreference preference);
    }
  }

  /**
   * Runs when a folder row's path is edited: shows the new path on that row, then rebuilds the
   * stored list and group summary from all rows.
   */
  private final Preference.OnPreferenceChangeListener rootFolderChangeListener = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
      preference.setSummary(newValue.toString());
      updateRootFolderSummary();
      return false;
    }
  };

  /**
   * The row is removed from the group before the rebuild, so the rebuilt list no longer holds its
   * path.
   */
  private final RootFolderPreference.OnRemoveListener rootFolderRemoveListener = new RootFolderPreference.OnRemoveListener() {
    @Override
    public void onRemoveRequested(final RootFolderPreference preference) {
      final String prefRootFolders = getString(R.string.pref_root_folders);
      final PreferenceGroup rootFolders = (PreferenceGroup)findPreference(prefRootFolders);
      rootFolders.removePreference(preference);
      updateRootFolderSummary();
    }
  };

  /**
   * Gives 255 for a folder with at least one indexed track under it at any depth, and 119
   * otherwise.
   */
  private final FolderPreference.StateProvider rootFolderStateProvider = new FolderPreference.StateProvider() {
    @Override
    public int getState(File folder) {
      return (MusicUtils.countTracksInFolder(Settings.this, folder) > 0) ? 255 : 119;
    }
  };

  /**
   * Offers as children the subfolders that hold indexed tracks at any depth, as found by
   * listSubfolders.
   */
  private final FolderPreference.ChildrenProvider rootFolderChildrenProvider = new FolderPreference.ChildrenProvider() {
    @Override
    public Collection<File> getChildren(File root) {
      return MusicUtils.listSubfolders(Settings.this, root);
    }
  };

  /**
   * Text and folder preferences show the raw value; a list preference shows the entry at the
   * value's index, and a value not among the entry values leaves the summary unchanged. Example:
   * entry values 0 and 1 with entries Auto and Landscape and new value 1 give index 1, so
   * Landscape. Returning true lets the new value be stored.
   */
  Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
      if (EditTextPreference.class.isInstance(preference) || FolderPreference.class.isInstance(preference))
        preference.setSummary(newValue.toString());

      if (ListPreference.class.isInstance(preference)) {
        final ListPreference listPref = (ListPreference)preference;
        final int prefIndex = listPref.findIndexOfValue(newValue.toString());
        if (prefIndex >= 0)
          listPref.setSummary(listPref.getEntries()[prefIndex]);
      }
      return true;
    }
  };

  /**
   * Registered in onResume and removed in onPause; SharedPreferences keeps only weak references to
   * registered listeners, so this field holds it.
   */
  SharedPreferences.OnSharedPreferenceChangeListener sharedPreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
      // Any of the three notification button keys recomputes the combined notification summary,
      // and the adapter is notified so the row already drawn shows it.
      if (getString(R.string.pref_notification_prev_button).equals(key) ||
          getString(R.string.pref_notification_play_button).equals(key) ||
          getString(R.string.pref_notification_next_button).equals(key)) {
        updateNotificationSummary();
        ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
      }

      if (getString(R.string.pref_codepage).equals(key)) {
        // A new codepage resets the converter and calls resetLoaded on each track of the playback
        // manager's playlist.
        CodepageConverter.reset();

        for (final Track track : PlaybackManager.getInstance(Settings.this).getPlaylist())
          track.resetLoaded();
      }

      if (getString(R.string.pref_skin).equals(key)) {
        // After resetting widgets, the stored skin value is copied back into the list preference
        // and the summary listener is bound again, which also sets the summary.
        WidgetUpdater.resetWidgets(PlaybackManager.getInstance(Settings.this));
        final ListPreference skinPref = (ListPreference) findPreference(getString(R.string.pref_skin));
        final String theme = PreferenceManager.getDefaultSharedPreferences(Settings.this).getString(skinPref.getKey(), "");
        skinPref.setValue(theme);
        bindSummaryListener(R.string.pref_skin);
      }

      if (getString(R.string.pref_artwork).equals(key)) {
        // Clears the manager's artwork, then broadcasts the same action used for track changes.
        final PlaybackManager manager = PlaybackManager.getInstance(Settings.this);
        manager.clearArtwork();
        Settings.this.sendBroadcast(new Intent("callenia.music.track_changed"));
      }
    }
  };

  /**
   * Attached to the notification button checkboxes; each change sends the update_required action
   * explicitly to MediaService and returns true so the value is still stored.
   */
  Preference.OnPreferenceChangeListener notificationUpdateListener = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object o) {
      final Intent intent = new Intent("callenia.music.notification.update_required");
      intent.setComponent(new ComponentName(getApplicationContext(), MediaService.class));
      startService(intent);
      return true;
    }
  };

  /**
   * Appends the checkbox's title when checked, comma-separated after any existing text. Example:
   * from empty, with titles A and B both checked, it gives A, then A, B; an unchecked box returns
   * the string as it was.
   */
  private String appendCheckedPreferenceTitle(final String string, final int name) {
    final CheckBoxPreference pref = (CheckBoxPreference)findPreference(getString(name));
    return(pref.isChecked())
        ?(StringUtils.isEmpty(string) ? pref.getTitle().toString() : string + ", " + pref.getTitle())
        :string;
  }

  /**
   * The row is not persistent, so it never writes its own key; its path is stored only through
   * updateRootFolderSummary. Its order is the group's child count before adding minus one, for
   * example 2 when the group holds the add row and two folders.
   */
  private FolderPreference addRootFolderPreference(final PreferenceGroup rootFolders, final String rootFolderPath) {
    final RootFolderPreference rootFolderPref = new RootFolderPreference(this, null);
    rootFolderPref.setRemoveListener(rootFolderRemoveListener);
    rootFolderPref.setStateProvider(rootFolderStateProvider);
    rootFolderPref.setChildrenProvider(rootFolderChildrenProvider);
    rootFolderPref.setTitle(R.string.root_folder);
    rootFolderPref.setDialogTitle(R.string.root_folder);
    rootFolderPref.setDefaultValue(rootFolderPath);
    rootFolderPref.setSummary(rootFolderPath);
    rootFolderPref.setPersistent(false);
    rootFolderPref.setOrder(rootFolders.getPreferenceCount() - 1); // Order of 'to add'.
    rootFolderPref.setOnPreferenceChangeListener(rootFolderChangeListener);
    rootFolders.addPreference(rootFolderPref);
    return rootFolderPref;
  }

  /**
   * The add row is skipped, every other row must be a FolderPreference, and a repeated path keeps
   * only its first place. Example: rows /a, /b, /a store /a and /b joined by a newline. With only
   * the add row left an empty string is stored, which getRootFolders and setupRootFolders read as
   * no folders. The same text becomes the group summary, and the adapter is notified so it shows.
   */
  private void updateRootFolderSummary() {
    final String prefRootFolders = getString(R.string.pref_root_folders);
    final PreferenceGroup rootFolders = (PreferenceGroup)findPreference(prefRootFolders);
    final Preference addRootFolder = findPreference(getString(R.string.pref_add_root_folder));
    final StringBuilder summary = new StringBuilder();
    final Set<String> addedPaths = new HashSet<String>();
    boolean isFirst = true;

    for (int i = 0; i < rootFolders.getPreferenceCount(); ++i) {
      final Preference pref = rootFolders.getPreference(i);
      if (pref == addRootFolder)
        continue;

      final String folder = ((FolderPreference)pref).getPath();
      if (addedPaths.contains(folder))
        continue;

      addedPaths.add(folder);
      if (isFirst)
        isFirst = false;
      else
        summary.append("\n");
      summary.append(folder);
    }

    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    sharedPreferences.edit().putString(prefRootFolders, summary.toString()).apply();

    rootFolders.setSummary(summary.toString());
    ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
  }

  /**
   * Installs summaryChangeListener and calls it once with the current value, so the summary is set
   * before any change. A preference of another type gets the listener but no initial call.
   */
  private void bindSummaryListener(final int name) {
    final Preference pref = findPreference(getString(name));
    pref.setOnPreferenceChangeListener(summaryChangeListener);
    if (EditTextPreference.class.isInstance(pref))
      summaryChangeListener.onPreferenceChange(pref, ((EditTextPreference) pref).getText());
    if (ListPreference.class.isInstance(pref))
      summaryChangeListener.onPreferenceChange(pref, ((ListPreference) pref).getValue());
    if (FolderPreference.class.isInstance(pref))
      summaryChangeListener.onPreferenceChange(pref, ((FolderPreference)pref).getPath());
  }

  /**
   * Appends without checking for repeats; with no or an empty stored value the list becomes just
   * rootFolder. Example: stored /a plus /b gives /a and /b joined by a newline. Repeats leave
   * storage the next time updateRootFolderSummary runs.
   */
  public static void saveRootFolder(final Context context, final String rootFolder) {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    final String prefRootFolders = context.getString(R.string.pref_root_folders);

    final String stored = sharedPreferences.getString(prefRootFolders, null);
    final String paths = StringUtils.isEmpty(stored) ? rootFolder : stored + "\n" + rootFolder;
    sharedPreferences.edit().putString(prefRootFolders, paths).apply();
  }

  /**
   * Depth-first walk that ORs FLAG_ACTIVITY_NEW_TASK into the intent of every preference that has
   * one, groups included.
   */
  private void applyNewTaskFlags(final PreferenceGroup group) {
    for (int i = 0; i < group.getPreferenceCount(); ++i) {
      final Preference pref = group.getPreference(i);
      if (PreferenceGroup.class.isInstance(pref))
        applyNewTaskFlags((PreferenceGroup)pref);

      final Intent intent = pref.getIntent();
      if (intent == null)
        continue;

      intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
    }
  }

  /**
   * A missing or empty value gives an empty array; unlike setupRootFolders there is no external
   * storage default here.
   */
  public static String[] getRootFolders(final Context context) {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    final String prefRootFolders = context.getString(R.string.pref_root_folders);
    final String paths = sharedPreferences.getString(prefRootFolders, null);

    if (StringUtils.isEmpty(paths))
      return new String[0];

    return paths.split("\n");
  }

  /**
   * When the key has never been written, the external storage directory is the single default row.
   * The add row appends a row starting at /.
   */
  private void setupRootFolders() {
    final String prefRootFolders = getString(R.string.pref_root_folders);
    final PreferenceGroup rootFolders = (PreferenceGroup)findPreference(prefRootFolders);
    final String externalStorageFolder = Environment.getExternalStorageDirectory().getAbsolutePath();

    final Preference addRootFolder = findPreference(getString(R.string.pref_add_root_folder));
    addRootFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(final Preference preference) {
        addRootFolderPreference(rootFolders, "/");
        updateRootFolderSummary();
        return true;
      }
    });

    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    final String paths = sharedPreferences.getString(getString(R.string.pref_root_folders), externalStorageFolder);


    // An empty value is a list with every folder removed, so it gives no rows.
    if (!StringUtils.isEmpty(paths))
      for (final String path : paths.split("\n"))
        addRootFolderPreference(rootFolders, path);

    // Writes the rows back at once, so on first open the external storage default becomes the
    // stored value.
    updateRootFolderSummary();
  }

  /**
   * Does nothing when the screen has no preference for that key.
   */
  private void bindNotificationListener(final int name) {
    final Preference pref = findPreference(getString(name));
    if (pref != null)
      pref.setOnPreferenceChangeListener(notificationUpdateListener);
  }

  /**
   * The first entry is the built-in skin, with an empty value. Every installed package under
   * callenia.music.skin. follows, labelled by its app label with the "mMusic Skin " prefix
   * removed.
   */
  private void loadSkinEntries() {
    final ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
    final ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>();

    entries.add(getString(R.string.skin_default));
    entryValues.add("");

    for (final ApplicationInfo applicationInfo : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA))
      if (applicationInfo.packageName.startsWith("callenia.music.skin.")) {
        final String packageName = applicationInfo.packageName;
        String name = getPackageManager().getText(applicationInfo.packageName, applicationInfo.labelRes, applicationInfo).toString();
        // Example: a label mMusic Skin Dark becomes Dark; labels without the prefix are kept
        // whole.
        if (name.startsWith("mMusic Skin "))
          name = name.substring("mMusic Skin ".length(), name.length());
        entries.add(name);
        entryValues.add(packageName);
      }

    final SkinListPreference skinPref = (SkinListPreference)findPreference(getString(R.string.pref_skin));
    skinPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
    skinPref.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));

    // The dialog's extra button opens the skin list through LayoutSetup and then closes the
    // dialog.
    skinPref.setExtraButton(R.string.skin_more, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialogInterface, final int i) {
        LayoutSetup.showMoreSkins(Settings.this);
        dialogInterface.dismiss();
      }
    });
  }

  /**
   * Joins the checked prev, play and next titles in that order, falling back to the none hint when
   * none is checked; skipped when the notification preference is absent.
   */
  private void updateNotificationSummary() {
    final Preference pref = findPreference(getString(R.string.pref_notification));
    if (pref != null) {
      String summary = "";
      summary = appendCheckedPreferenceTitle(summary, R.string.pref_notification_prev_button);
      summary = appendCheckedPreferenceTitle(summary, R.string.pref_notification_play_button);
      summary = appendCheckedPreferenceTitle(summary, R.string.pref_notification_next_button);
      if (StringUtils.isEmpty(summary))
        summary = getString(R.string.category_notification_hint_none);

      pref.setSummary(summary);
    }
  }

  /**
   * Wraps each package context in a ContextThemeWrapper with that package's application theme, so
   * resources read through it resolve against that theme.
   */
  public Context createPackageContext(final String packageName, final int flags) throws PackageManager.NameNotFoundException {
    final Context context = super.createPackageContext(packageName, flags);
    return new ContextThemeWrapper(context, context.getApplicationInfo().theme);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // Companion settings screens; each one's preferences join the tree only when an activity for
    // its component resolves.
    final ComponentName[] plugins = new ComponentName[] {
        new ComponentName("callenia.music.internet", "callenia.music.internet.Settings"),
        new ComponentName("callenia.music.sleep", "callenia.music.sleep.Settings"),
        new ComponentName("callenia.music.maintenance", "callenia.music.maintenance.Settings")
    };

    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings);
    final Intent intent = new Intent();
    for (final ComponentName plugin : plugins) {
      intent.setComponent(plugin);
      if (!getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty())
        addPreferencesFromIntent(intent);
    }

    // Runs after the plugin screens are added, so their intents get the flag too.
    applyNewTaskFlags(getPreferenceScreen());
    // Skin entries are loaded before the skin summary is bound, because the summary looks the
    // value up among the entry values.
    loadSkinEntries();
    bindSummaryListener(R.string.pref_skin);
    bindSummaryListener(R.string.pref_orientation);
    bindSummaryListener(R.string.pref_codepage);
    bindSummaryListener(R.string.pref_files_sort);
    bindSummaryListener(R.string.pref_files_long_action);
    bindSummaryListener(R.string.pref_artwork);
    bindSummaryListener(R.string.pref_service_stop);
    setupRootFolders();

    // With readAgain false, XML defaults are applied only if this has not been done before.
    PreferenceManager.setDefaultValues(this, R.xml.settings, false);

    bindNotificationListener(R.string.pref_notification_next_button);
    bindNotificationListener(R.string.pref_notification_play_button);
    bindNotificationListener(R.string.pref_notification_prev_button);
  }

  protected void onPause() {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    sp.unregisterOnSharedPreferenceChangeListener(sharedPreferencesListener);
    super.onPause();
  }

  protected void onResume() {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    sp.registerOnSharedPreferenceChangeListener(sharedPreferencesListener);
    // Changes made while paused reach no listener, so the notification summary is recomputed here.
    updateNotificationSummary();
    super.onResume();
  }
}
