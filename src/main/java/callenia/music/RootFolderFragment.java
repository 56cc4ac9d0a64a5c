/*
 * First-run screen for choosing the folders that hold music. When the view is created, it scans
 * the filesystem roots for folders with more than one track and shows them in a multiple-choice
 * list under a tip header. The continue button is enabled only while at least one row is ticked.
 * Continue saves the chosen paths, separated by newlines, under the root-folders preference, then
 * finishes the activity and starts it again with the same intent.
 */
package callenia.music;

import android.app.ListFragment;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import callenia.music.files.FileTypes;

public class RootFolderFragment extends ListFragment {
    
    /**
     * A candidate folder with its track count as score; compareByScore orders by descending score,
     * e.g. this = 3 against another = 10 gives 10 - 3 = 7 > 0, so 3 sorts after 10 and folders
     * with more tracks come first.
     */
    private static class FolderEntry implements Comparable {
        public File dir;
        public int score;

        public FolderEntry(File dir, int score) {
            this.dir = dir;
            this.score = score;
        }

        public int compareByScore(FolderEntry another) {
            return another.score - score;
        }

        @Override
        public int compareTo(Object another) {
            return compareByScore((FolderEntry) another);
        }
    }
    
    /**
     * Holds the paths in list order; list position i maps to rootPaths index i - 1 because the
     * header takes position 0.
     */
    private List<String> rootPaths = new ArrayList<>();
    private Button continueButton;
    
    private List<String> listRootPaths() {
        final List<FolderEntry> folders = new ArrayList<>();
        
        final File[] roots = File.listRoots();
        
        for (File root : roots) {
            final int trackCount = MusicUtils.countTracksInFolder(getActivity(), root);
            // Roots with zero or one track are skipped entirely.
            if (trackCount > 1)
                collectFolders(new FolderEntry(root, trackCount), folders);
        }
        
        // With no candidate found, the external storage directory is offered with score 0, so the
        // list always has a row.
        if (folders.size() == 0)
            folders.add(new FolderEntry(Environment.getExternalStorageDirectory(), 0));
        
        Collections.sort(folders);
        
        final List<String> paths = new ArrayList<>();
        for (FolderEntry f : folders)
            paths.add(f.dir.getAbsolutePath());
        
        return paths;
    }
    
    /**
     * Recursively decides whether folder itself goes into folders or whether its music subfolders
     * are examined instead. Only subfolders with more than one track are followed; those with
     * exactly one track are neither followed nor counted as empty.
     */
    private void collectFolders(FolderEntry folder, List<FolderEntry> folders) {
        
        final List<FolderEntry> subFolders = new ArrayList<>();
        
        int audioFileCount = 0;
        int emptyFolderCount = 0;
        File[] files = folder.dir.listFiles();
        boolean inaccessible = false;
        // When listing fails or returns nothing, the subfolders come from
        // MusicUtils.listSubfolders and the folder counts as inaccessible.
        if (files == null || files.length == 0) {
            files = MusicUtils.listSubfolders(getActivity(), folder.dir).toArray(new File [0]);
            inaccessible = true;
        }
        for (File f : files) {
            if (f.isHidden())
                continue;
            
            if (f.isDirectory()) {
                final int trackCount = MusicUtils.countTracksInFolder(getActivity(), f);
                if (trackCount > 1)
                    subFolders.add(new FolderEntry(f, trackCount));
                if (trackCount == 0)
                    emptyFolderCount++;
            } else {
                if (FileTypes.isAudioFile(f) || FileTypes.isPlaylistFile(f))
                    audioFileCount++;
            }
        }
        
        // an unreadable folder holding only a few music folders is descended into instead of listed
        boolean skipFolder = false;
        if (audioFileCount == 0 && emptyFolderCount == 0 && subFolders.size() < 3 && inaccessible) {
            skipFolder = true;
        }
        
        // A folder is kept when its music subfolders plus audio and playlist files outnumber five
        // times its empty subfolders. For example, 2 music subfolders, 1 file and 1 empty
        // subfolder gives 3 > 5, which is false, so the search goes down into the 2 subfolders.
        // With no empty subfolders, a single music subfolder or file is enough.
        if (!skipFolder && subFolders.size() + audioFileCount > emptyFolderCount * 5) {
            folders.add(folder);
            return;
        }
        
        // Reached when the folder is skipped or fails the ratio; audio files sitting directly in
        // it are then not covered by any listed path.
        for (FolderEntry f : subFolders)
            collectFolders(f, folders);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.view_initial_setup, container, false);
        
        view.setPadding(0, MusicUtils.getStatusBarHeight(getActivity()), 0, 0);
        
        continueButton = (Button) view.findViewById(android.R.id.button1);
        continueButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                final StringBuilder paths = new StringBuilder();
                
                final ListView list = getListView();
                final int itemCount = list.getCount();
                final SparseBooleanArray checked = list.getCheckedItemPositions();
                
                boolean first = true;
                for (int i = 0; i < itemCount; ++i) {
                    
                    // Only ticked positions add a path.
                    if (!checked.get(i))
                        continue;
                    
                    // The newline goes between entries, never before the first or after the last.
                    if (first)
                        first = false;
                    else
                        paths.append("\n");
                    
                    paths.append(rootPaths.get(i - 1)); // offset by header view
                }
                
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putString(getString(R.string.pref_root_folders), paths.toString())
                    .apply();
                
                // Relaunches the activity with its original intent once the preference edit has
                // been applied.
                getActivity().finish();
                startActivity(getActivity().getIntent());
            }
        });
        
        final int padding = MusicUtils.dpToPx(getActivity(), 20);
        
        final TextView textView = new TextView(getActivity());
        textView.setText(R.string.initial_setup_tip);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setPadding(0, padding, 0, padding);
        textView.setOnClickListener(null);
        
        final ListView list = (ListView) view.findViewById(android.R.id.list);
        
        list.addHeaderView(textView);
        
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // All positions are checked again after each click, so unticking the last row disables the
        // button again.
        super.onListItemClick(l, v, position, id);
        
        final int itemCount = l.getCount();
        final SparseBooleanArray checked = l.getCheckedItemPositions();
        
        for (int i = 0; i < itemCount; ++i)
            if (checked.get(i)) {
                continueButton.setEnabled(true);
                return;
            }
        
        continueButton.setEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The scan runs each time the view is created, before the adapter is set.
        rootPaths = listRootPaths();
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), 
                android.R.layout.simple_list_item_multiple_choice,
                android.R.id.text1,
                rootPaths);
        setListAdapter(adapter);
        
        // Multiple choice lets getCheckedItemPositions report every ticked row for the click
        // handlers.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }
}
