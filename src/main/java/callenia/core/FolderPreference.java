/*
 * Lets the user pick a folder by walking the folder tree in a dialog, and stores its absolute path
 * as a string preference. onCreateDialogView builds a path label over a list and opens the saved
 * path, or the root when none is set. Each tap on a row calls showFolder, which refills the shared
 * adapter and records currentFolder. When the dialog closes with the positive button,
 * currentFolder becomes the new value. The optional providers replace the file system listing and
 * set each row's opacity.
 */
package callenia.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Preference holding a folder path, picked in a dialog that browses folders. The current path is
 * shown at the top, then a ".." row (except at "/") and the subfolders sorted by name.
 */
public class FolderPreference extends DialogPreference {

    /**
     * Gives the alpha (0..255) of a folder's row.
     */
    public interface StateProvider {
        /**
         * 255 draws the row fully opaque; 128, for example, draws it at about half opacity.
         */
        int getState(File folder);
    }

    /**
     * Gives the subfolders listed for a folder, in place of the file system's.
     */
    public interface ChildrenProvider {
        /**
         * The returned folders are still filtered for hidden ones and sorted by showFolder.
         */
        Collection<File> getChildren(File folder);
    }

    private String path;
    private StateProvider stateProvider;
    private ChildrenProvider childrenProvider;

    private File currentFolder;
    private TextView pathView;
    private FolderAdapter adapter;

    public FolderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStateProvider(StateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    public void setChildrenProvider(ChildrenProvider childrenProvider) {
        this.childrenProvider = childrenProvider;
    }

    public String getPath() {
        return path;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current path is the fallback if nothing was persisted.
        path = restorePersistedValue ? getPersistedString(path) : (String) defaultValue;
    }

    @Override
    protected View onCreateDialogView() {
        final Context context = getContext();
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Sixteen density-independent pixels in physical pixels: at density 2 the padding is 32,
        // with 16 below the label.
        final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        pathView = new TextView(context);
        pathView.setPadding(padding, padding, padding, padding / 2);
        layout.addView(pathView);

        adapter = new FolderAdapter(context);
        final ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parent row and the subfolder rows both hold a File, so tapping either one
                // navigates there.
                showFolder(adapter.getItem(position));
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // showFolder needs pathView and adapter, so it is called only after both exist.
        showFolder(new File(path == null ? "/" : path));
        return layout;
    }

    /**
     * Makes folder the current one and lists its parent and its visible subfolders.
     */
    private void showFolder(File folder) {
        currentFolder = folder;
        pathView.setText(folder.getAbsolutePath());

        final List<File> children = new ArrayList<File>();
        if (childrenProvider != null) {
            children.addAll(childrenProvider.getChildren(folder));
        } else {
            final File[] files = folder.listFiles();
            // listFiles gives null for an unreadable folder.
            if (files != null)
                for (File file : files)
                    if (file.isDirectory())
                        children.add(file);
        }

        final List<File> visible = new ArrayList<File>();
        // Hidden folders are dropped, whichever source supplied them.
        for (File child : children)
            if (!child.isHidden())
                visible.add(child);

        Collections.sort(visible, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Names compare without case, so "b" sorts before "C" even though plain string
                // order puts "C" first.
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        adapter.clear();
        // parent must be set before rows are added, because getView uses it to decide whether row
        // 0 is the ".." row. At the root getParentFile is null, so no such row is added.
        adapter.parent = folder.getParentFile();
        if (adapter.parent != null)
            adapter.add(adapter.parent);
        adapter.addAll(visible);
    }

    /**
     * The path is taken before the change listener is asked, so the listener can read it with
     * getPath; it is stored only when the listener agrees.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult)
            return;

        path = currentFolder.getAbsolutePath();
        if (callChangeListener(path))
            persistString(path);
        // The preference view is refreshed after a positive close whether or not the listener
        // accepted.
        notifyChanged();
    }

    /**
     * Rows of the folder list. The parent row, when there is one, comes first and reads "..".
     */
    private class FolderAdapter extends ArrayAdapter<File> {
        File parent;

        FolderAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final TextView view = (TextView) super.getView(position, convertView, viewGroup);
            final File folder = getItem(position);
            // Only row 0 can be the parent row, and only when the current folder has a parent.
            final boolean isParent = parent != null && position == 0;
            view.setText(isParent ? ".." : folder.getName());
            view.setAlpha(stateProvider == null ? 1f : stateProvider.getState(folder) / 255f);
            return view;
        }
    }
}
