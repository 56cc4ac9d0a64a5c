/*
 * Shows a browsable list of files under the configured root folders, with pathView holding the
 * current path relative to each root. refreshList rebuilds the shared entries list from a RootList
 * of those folders, adds the search and parent rows, sorts by the preferred comparator and
 * restores the scroll position kept in folderHistory. Tapping files toggles their check flag;
 * while any entry is checked an animated actions panel offers append, insert-after-current and
 * play, each gathering tracks recursively from directories and .m3u playlists for the
 * PlaybackManager. The path and folder history go to activity preferences in onPause and come back
 * in onCreateView, and receivers registered in onResume reload ratings or refresh the list when a
 * shown folder changes.
 */
package callenia.music.files;

import android.annotation.TargetApi;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import callenia.core.BackHandler;
import callenia.core.ResourceResolver;
import callenia.core.StringUtils;
import callenia.core.Utf8Reader;
import callenia.music.Main;
import callenia.music.MusicUtils;
import callenia.music.PlaybackManager;
import callenia.music.PowerButtonTransition;
import callenia.music.R;
import callenia.music.Settings;
import callenia.music.Track;

public class FilesFragment extends ListFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemLongClickListener,
        BackHandler
{
    /**
     * Each is null when its button is absent from the layout, since bindActionButton returns null
     * for a missing button.
     */
    private PowerButtonTransition selectAllButton;
    private PowerButtonTransition playButton;
    private PowerButtonTransition addButton;
    private PowerButtonTransition insertButton;

    private EditText searchField;
    private TextView pathView;
    private LinearLayout actionsPanel;
    private FileListAdapter adapter;
    private Animation flashAnimation;
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * Set when a show or hide animation starts, so updateActionsPanel does not restart an
     * animation already heading the right way.
     */
    private boolean panelVisible = false;

    /**
     * The same list object is handed to the adapter in onCreate and mutated in place, so the
     * adapter sees changes once notified.
     */
    private final List<FileEntry> entries = new ArrayList<FileEntry>();
    /**
     * Tracks scroll positions across folder navigation: savePosition and push before descending,
     * pop on going up, and refreshList scrolls to currentPosition.
     */
    private final FolderHistory folderHistory = new FolderHistory();

    /**
     * True when the next back press at the top level should only warn; every call to openEntry
     * re-arms it.
     */
    private boolean exitArmed = true;

    /**
     * Reloads the rating of matching entries when a broadcast's "file" extra lies directly in one
     * of the folders being shown.
     */
    private final BroadcastReceiver fileInfoReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle params = intent.getExtras();
            String path = params.getString("file");
            if (path == null) return;
            // getRootFolders gives the absolute folders shown now, one per root, so the file's
            // parent must equal one of them.
            if (Arrays.asList(getRootFolders()).contains(new File(path).getParent()))
            {
                for (FileEntry entry : entries)
                {
                    if (path.equals(entry.getPath()))
                    {
                        entry.loadRating(getActivity());
                    }
                }
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Rebuilds the list when the broadcast's "path" extra equals one of the folders being shown.
     */
    private final BroadcastReceiver listChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String path = intent.getStringExtra("path");
            if (Arrays.asList(getRootFolders()).contains(path))
            {
                refreshList();
            }
        }
    };

    private final TextWatcher searchWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Filters on every change, so the list narrows as the user types.
            adapter.getFilter().filter(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * Shows the button's content description in a toast placed near the button. Offsets are from
     * the bottom centre of the screen: x is the button centre minus half the screen width, y the
     * distance from the button's top to the screen bottom. Example: on a 1080-pixel-wide screen a
     * 100-pixel button at x 900 gives 900 + 50 - 540 = 410.
     */
    private View.OnLongClickListener longClickHandler = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            int[] locXY = new int[2];
            v.getLocationOnScreen(locXY);
            Toast toast = Toast.makeText(getActivity(), v.getContentDescription(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                             locXY[0] + v.getWidth() / 2 - getResources().getDisplayMetrics().widthPixels / 2,
                             getResources().getDisplayMetrics().heightPixels - locXY[1]);
            toast.show();
            return true;
        }
    };

    private Main getMainActivity()
    {
        return (Main) getActivity();
    }

    private PlaybackManager getPlayer()
    {
        return getMainActivity().getAppState();
    }

    private ResourceResolver getResolver()
    {
        return getMainActivity().skinHelper;
    }

    /**
     * Captures the first visible index and the top offset of the first child, using 0 when the
     * list has no children, so setSelectionFromTop can restore it exactly.
     */
    private FolderHistory.ScrollPosition getScrollState()
    {
        View firstItem = getListView().getChildAt(0);
        int top = firstItem != null ? firstItem.getTop() : 0;
        return new FolderHistory.ScrollPosition(getListView().getFirstVisiblePosition(), top);
    }

    /**
     * Returns null for a missing button so callers need no separate check for optional buttons.
     */
    private PowerButtonTransition bindActionButton(ImageButton button, int description, View.OnClickListener listener)
    {
        if (button == null) return null;
        button.setContentDescription(getString(description));
        button.setOnClickListener(listener);
        button.setOnLongClickListener(longClickHandler);
        return new PowerButtonTransition(button);
    }

    /**
     * Updates the relative path, adjusts folderHistory and rebuilds the list. For the parent row
     * the last segment is cut off; otherwise the entry's name is appended.
     */
    private void openEntry(FileEntry entry)
    {
        String path = pathView.getText().toString();
        if (entry instanceof ParentEntry)
        {
            int separatorPos = path.lastIndexOf(File.separatorChar);
            // Example: "Music/Rock" becomes "Music"; "Music" has no separator (index -1) and
            // becomes the empty top-level path.
            path = separatorPos > 0 ? path.substring(0, separatorPos) : "";
            folderHistory.pop();
        }
        else
        {
            // No separator is added at the top level because getRootFolders prepends one itself.
            path = StringUtils.isBlank(path) ? path : path + File.separator;
            path += entry.toString();
            // Saving before push lets this folder's scroll be restored when the user comes back
            // through the parent row.
            folderHistory.savePosition(getScrollState());
            folderHistory.push();
        }
        pathView.setText(path);
        refreshList();
        exitArmed = true;
    }

    /**
     * Entries have no setter for the flag, so only checked ones are toggled.
     */
    private void clearSelection()
    {
        for (FileEntry entry : entries)
        {
            if (entry.isChecked()) entry.toggleChecked();
        }
        adapter.notifyDataSetChanged();
        updateActionsPanel();
    }

    /**
     * Returns its argument so the call can wrap the collection handed to the player.
     */
    private Collection<Track> showEnqueuedToast(Collection<Track> tracks)
    {
        Resources res = getActivity().getResources();
        Toast.makeText(getActivity(),
                       res.getQuantityString(R.plurals.n_tracks_enqueued, tracks.size(), tracks.size()),
                       Toast.LENGTH_SHORT).show();
        return tracks;
    }

    /**
     * Appends the relative path to each configured root, for example root "/sdcard/Music" with
     * path "Rock" gives "/sdcard/Music/Rock"; at the top level the roots are returned unchanged.
     */
    private String[] getRootFolders()
    {
        String[] rootFolders = Settings.getRootFolders(getActivity());

        String path = pathView.getText().toString();
        if (!StringUtils.isBlank(path))
        {
            path = File.separator + path;
            for (int i = 0; i < rootFolders.length; i++)
            {
                rootFolders[i] += path;
            }
        }

        return rootFolders;
    }

    /**
     * Holds one File per current folder; refreshList expands this RootList into the rows.
     */
    private RootList buildRootList()
    {
        RootList list = new RootList(null);
        for (String root : getRootFolders())
        {
            list.addRoot(new File(root));
        }
        return list;
    }

    private boolean isPathEmpty()
    {
        return pathView.getText().length() == 0;
    }

    /**
     * Clears and hides the search field and keyboard, then rebuilds entries from scratch, which
     * also drops every check mark.
     */
    private void refreshList()
    {
        searchField.setText(null);
        searchField.setVisibility(View.GONE);
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        entries.clear();
        RootList rootList = buildRootList();
        entries.addAll(rootList.expand(getActivity()));
        // The search row appears only when there are real rows to search.
        if (!entries.isEmpty()) entries.add(new SearchEntry());

        // The parent row appears only below the top level.
        if (!isPathEmpty()) entries.add(new ParentEntry());

        // Both comparators put the search row (sort key -1) first and the parent row (0) next.
        Collections.sort(entries, getSortComparator());
        adapter.notifyDataSetChanged();

        // Restores the scroll saved for this folder in folderHistory.
        FolderHistory.ScrollPosition scrollPosition = folderHistory.currentPosition();
        getListView().setSelectionFromTop(scrollPosition.index, scrollPosition.top);
        updateActionsPanel();
    }

    /**
     * Preference value 0 sorts by name and 1 by modification time, newest first.
     */
    private Comparator<? super FileEntry> getSortComparator()
    {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        int order = preferences.getInt(getString(R.string.pref_files_sort), 0);
        switch (order)
        {
            case 0:
                return new FileEntry.NameComparator();

            case 1:
                return new FileEntry.DateComparator();

            default:
                return null;
        }
    }

    /**
     * Reads an .m3u file as UTF-8, skipping blank lines and lines starting with "#". Relative
     * lines are resolved against the playlist's folder, and only paths naming existing audio files
     * become tracks. Any exception stops reading and returns the tracks gathered so far; the
     * finally block closes the stream.
     */
    private List<Track> readPlaylist(String file)
    {
        List<Track> tracks = new ArrayList<Track>();
        InputStream is = null;
        try
        {
            File pls = new File(file);
            is = new FileInputStream(pls);
            BufferedReader reader = new BufferedReader(new Utf8Reader(is));
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (!StringUtils.isBlank(line) && !line.startsWith("#"))
                {
                    // Example: in "/sdcard/lists/a.m3u" the line "rock/song.mp3" becomes
                    // "/sdcard/lists/rock/song.mp3".
                    if (!line.startsWith(File.separator)) line = pls.getParent() + File.separator + line;
                    File trackFile = new File(line);
                    if (trackFile.exists() && trackFile.isFile() && FileTypes.isAudioFile(trackFile))
                    {
                        tracks.add(new Track(line));
                    }
                }
            }
            reader.close();
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            if (is != null) try { is.close(); } catch (IOException ignored) {}
        }
        return tracks;
    }

    /**
     * Expands the entry, sorts the result with the given comparator and feeds each item to
     * addTracks, which calls back here for directories, so nested folders are gathered in the same
     * order as the list.
     */
    private List<Track> collectTracks(FileEntry fileEntry, Comparator<? super FileEntry> comparator)
    {
        List<FileEntry> entries = fileEntry.expand(getActivity());
        Collections.sort(entries, comparator);
        ArrayList<Track> tracks = new ArrayList<Track>();
        tracks.ensureCapacity(entries.size());
        for (FileEntry entry : entries)
        {
            addTracks(entry, tracks);
        }
        return tracks;
    }

    /**
     * Directories recurse, playlists contribute their listed tracks, and any other entry becomes
     * one Track of its own path.
     */
    private void addTracks(FileEntry fileEntry, List<Track> tracks)
    {
        if (fileEntry.isDirectory())
            tracks.addAll(collectTracks(fileEntry, getSortComparator()));
        else if (fileEntry.isPlaylist())
            tracks.addAll(readPlaylist(fileEntry.getPath()));
        else
            tracks.add(new Track(fileEntry.getPath()));
    }

    /**
     * Tracks for one entry; used by long press and, per checked entry, by getCheckedTracks.
     */
    private Collection<Track> tracksOf(FileEntry entry)
    {
        LinkedList<Track> tracks = new LinkedList<Track>();
        addTracks(entry, tracks);
        return tracks;
    }

    /**
     * Tracks follow the order of entries, which is the sorted display order.
     */
    private Collection<Track> getCheckedTracks()
    {
        List<Track> tracks = new LinkedList<Track>();
        for (FileEntry entry : entries)
        {
            if (entry.isChecked())
                tracks.addAll(tracksOf(entry));
        }
        return tracks;
    }

    /**
     * Sets every adapter item to the given state and returns how many actually changed. Parent and
     * search rows ignore toggleChecked, stay unchanged and are not counted.
     */
    private int setAllChecked(boolean checked)
    {
        int changed = 0;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            FileEntry item = adapter.getItem(i);
            if (item.isChecked() != checked)
            {
                item.toggleChecked();
                if (item.isChecked() == checked) changed++;
            }
        }
        adapter.notifyDataSetChanged();
        updateActionsPanel();
        return changed;
    }

    /**
     * Returns true when the press is consumed and false to let the activity handle it.
     */
    @Override
    public boolean onBackPressed()
    {
        if (searchField.getVisibility() == View.VISIBLE)
        {
            // Undoes onListItemClick's removal of the search row; index 0 matches where both
            // comparators sort it.
            entries.add(0, new SearchEntry());
            adapter.clearFilter();

            searchField.setVisibility(View.GONE);
            searchField.setText(null);
            return true;
        }

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // When back navigation is disabled, the activity handles every back press outside search.
        boolean backNavigates = preferences.getBoolean(getString(R.string.pref_back_button_navigation), true);
        if (!backNavigates)
            return false;
        else if (isPathEmpty())
        {
            // At the top level the first press only warns; a second press before any navigation
            // returns false.
            if (exitArmed)
            {
                Toast.makeText(getActivity().getApplicationContext(), R.string.exit_confirmation, Toast.LENGTH_SHORT)
                     .show();
                exitArmed = false;
            }
            else
                return false;
        }
        else
            openEntry(new ParentEntry());
        return true;
    }

    /**
     * Starts the show animation if any entry is checked and the panel is hidden, or the hide
     * animation if none is checked and it is shown.
     */
    public void updateActionsPanel()
    {
        for (FileEntry entry : entries)
        {
            if (entry.isChecked())
            {
                if (!panelVisible) actionsPanel.startAnimation(showAnimation);
                return;
            }
        }
        if (panelVisible) actionsPanel.startAnimation(hideAnimation);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Animations are loaded before refreshList below, which calls updateActionsPanel and may
        // start them.
        flashAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.files_row_flash);
        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.files_panel_hide);
        hideAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                panelVisible = false;
                // Kept visible while sliding out and made invisible only when the animation ends.
                actionsPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                actionsPanel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.files_panel_show);
        showAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                panelVisible = true;
                actionsPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                actionsPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        refreshList();
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Registration is paired with the removal in onDestroyView.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter exists before any view, so refreshList can notify it later.
        adapter = new FileListAdapter(getActivity(), getResolver(), entries, this);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ResourceResolver resolver = getResolver();
        View view = resolver.inflate(container, R.layout.view_files);
        // Top padding keeps the list clear of the status bar.
        view.setPadding(0, MusicUtils.getStatusBarHeight(getActivity()), 0, 0);

        pathView = (TextView) view.findViewById(resolver.resolve(R.id.path));
        searchField = (EditText) view.findViewById(resolver.resolve(R.id.search));
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Restores what onPause stored under these keys; an empty path means the top level.
        pathView.setText(pref.getString("Path", ""));
        folderHistory.restore(pref.getString("FolderPosHistory", null));

        actionsPanel = (LinearLayout) view.findViewById(resolver.resolve(R.id.actions));
        actionsPanel.setVisibility(View.INVISIBLE);
        panelVisible = false;
        ImageButton addButton = (ImageButton) view.findViewById(resolver.resolve(R.id.btn_file_add));
        ImageButton insertButton = (ImageButton) view.findViewById(resolver.resolve(R.id.btn_file_ins));
        ImageButton playButton = (ImageButton) view.findViewById(resolver.resolve(R.id.btn_file_play));
        // A failed lookup leaves null, which bindActionButton turns into a null transition.
        ImageButton selectButton = null;
        try
        {
            // the select-all button is optional in the layout
            selectButton = (ImageButton) view.findViewById(resolver.resolve(R.id.btn_select_all));
        }
        catch (Throwable ignored)
        {
        }

        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setOnItemLongClickListener(this);

        this.addButton = bindActionButton(addButton, R.string.files_long_action1, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tracks are gathered before clearSelection resets the check flags.
                getPlayer().addTracks(showEnqueuedToast(getCheckedTracks()));
                clearSelection();
                FilesFragment.this.addButton.animate(300);
            }
        });

        this.insertButton = bindActionButton(insertButton, R.string.files_long_action2, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getPlayer().enqueueAfterCurrent(showEnqueuedToast(getCheckedTracks()));
                clearSelection();
                FilesFragment.this.insertButton.animate(300);
            }
        });

        this.playButton = bindActionButton(playButton, R.string.files_long_action3, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Replaces the playlist, then plays if skipToNext reports success and stops
                // otherwise.
                getPlayer().clearPlaylist();
                getPlayer().addTracks(showEnqueuedToast(getCheckedTracks()));
                if (getPlayer().skipToNext())
                    getPlayer().play();
                else
                    getPlayer().stopPlayback();
                clearSelection();
                FilesFragment.this.playButton.animate(300);
            }
        });
        this.selectAllButton = bindActionButton(selectButton, R.string.select_all, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When nothing changed because every item was already checked, the button unchecks
                // everything instead, so it works as a toggle.
                if (setAllChecked(true) == 0) setAllChecked(false);
                FilesFragment.this.selectAllButton.animate(300);
            }
        });

        searchField.addTextChangedListener(searchWatcher);
        searchField.setHint(getString(R.string.search_hint));
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        FileEntry entry = (FileEntry) parent.getItemAtPosition(position);

        // Parent and search rows return false, leaving the long press unhandled.
        if (entry instanceof ParentEntry) return false;
        if (entry instanceof SearchEntry) return false;

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The preference is stored as a string, default "1": 0 replaces the playlist and plays, 1
        // appends, 2 inserts after the current track; other values enqueue nothing but still flash
        // the row.
        int longAction = Integer.parseInt(
                preferences.getString(getString(R.string.pref_files_long_action), "1"));
        switch (longAction)
        {
            case 0:
                getPlayer().clearPlaylist();
                getPlayer().addTracks(showEnqueuedToast(tracksOf(entry)));
                if (getPlayer().skipToNext()) getPlayer().play();
                else getPlayer().stopPlayback();
                break;

            case 1:
                getPlayer().addTracks(showEnqueuedToast(tracksOf(entry)));
                break;

            case 2:
                getPlayer().enqueueAfterCurrent(showEnqueuedToast(tracksOf(entry)));
                break;
        }

        view.startAnimation(flashAnimation);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Directories, including the parent and search rows, navigate; any other entry toggles its
        // check mark.
        FileEntry entry = (FileEntry) l.getItemAtPosition(position);
        if (entry.isDirectory())
        {
            // jumpDrawablesToCurrentState needs Honeycomb, hence the TargetApi annotation.
            l.jumpDrawablesToCurrentState();
            // The search row reveals the field and leaves the list, to be re-added by
            // onBackPressed.
            if (entry instanceof SearchEntry)
            {
                searchField.setText(null);
                searchField.setVisibility(View.VISIBLE);
                searchField.requestFocus();
                InputMethodManager manager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                entries.remove(entry);
                adapter.notifyDataSetChanged();
            }
            else
            {
                openEntry(entry);
            }
        }
        else
        {
            entry.toggleChecked();
            adapter.notifyDataSetChanged();
            updateActionsPanel();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistered here because onResume registers them again.
        getActivity().unregisterReceiver(fileInfoReceiver);
        getActivity().unregisterReceiver(listChangedReceiver);
        // Saves this folder's scroll so it is kept in the history written below.
        folderHistory.savePosition(getScrollState());

        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        pref.edit()
            .putString("Path", pathView.getText().toString())
            .putString("FolderPosHistory", folderHistory.toString())
            .apply();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().registerReceiver(fileInfoReceiver, new IntentFilter("callenia.music.file_info_changed"));
        getActivity().registerReceiver(listChangedReceiver, new IntentFilter("callenia.music.filelist_changed"));

        // If search text survived the pause, the field is shown again and the search row removed,
        // as when search was opened.
        if (!StringUtils.isEmpty(searchField.getText().toString()))
        {
            searchField.setVisibility(View.VISIBLE);
            for (FileEntry entry : entries)
            {
                if (entry instanceof SearchEntry)
                {
                    entries.remove(entry);
                    // Breaking right after remove avoids a ConcurrentModificationException from
                    // the for-each iterator.
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only sort order and root folder changes alter the rows.
        if (StringUtils.areEqual(key, getString(R.string.pref_files_sort)) ||
            StringUtils.areEqual(key, getString(R.string.pref_root_folders)))
        {
            // Resets the scroll to the start, since the old position does not fit the new order or
            // folders.
            folderHistory.savePosition(FolderHistory.START);
            refreshList();
        }
    }
}
