/*
 * Binds the shared list of FileEntry objects to rows showing name, type icon, rating icon and
 * check icon, reusing views through a ViewHolder kept in each row's tag. The check icon's listener
 * flips the entry's flag, redraws only that icon and asks the owning FilesFragment to update its
 * actions panel. Filtering keeps entries whose display name contains the typed text, ignoring
 * case, and each row gets a TouchDelegate so the check icon answers taps over a larger area.
 */
package callenia.music.files;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import callenia.core.FilterableAdapter;
import callenia.core.ResourceResolver;
import callenia.core.StringUtils;
import callenia.music.MusicUtils;
import callenia.music.R;

public class FileListAdapter extends FilterableAdapter<FileEntry>
{
    private final FilesFragment owner;
    private final Drawable[] typeIcons;
    private final Drawable[] checkIcons;
    private final int filenameId;
    private final int filetypeId;
    private final int checkboxId;
    private final int ratingId;
    private final int touchSize;
    /**
     * Built from the first inflated row's rating drawable and indexed directly by
     * FileEntry.getRating.
     */
    private Drawable[] ratingIcons;

    /**
     * One listener serves every row; the entry comes from the view tag set in getView, so a single
     * toggle needs no notifyDataSetChanged.
     */
    private final View.OnClickListener checkClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ImageView button = (ImageView) v;
            FileEntry entry = (FileEntry) v.getTag();
            entry.toggleChecked();
            button.setImageDrawable(checkIcons[entry.getCheckState()]);
            owner.updateActionsPanel();
        }
    };

    public FileListAdapter(Context context, ResourceResolver resolver, List<FileEntry> entries, FilesFragment owner)
    {
        super(context, resolver.getInflater(), entries, resolver.resolve(R.layout.view_files_row));
        this.owner = owner;
        // Indexed by getType: 1 search, 2 folder (ParentEntry uses it), 3 playlist, 4 other file;
        // slot 0 is unused.
        this.typeIcons = new Drawable[]{
                null,
                resolver.getDrawable(R.drawable.find),
                resolver.getDrawable(R.drawable.folder),
                resolver.getDrawable(R.drawable.filelist),
                resolver.getDrawable(R.drawable.file)
        };
        // Indexed by getCheckState: 1 checked, 2 unchecked, and 0 yields a null drawable so parent
        // and search rows show no check mark.
        this.checkIcons = new Drawable[]{
                null,
                resolver.getDrawable(R.drawable.btn_check_on),
                resolver.getDrawable(R.drawable.btn_check_off)
        };
        this.filenameId = resolver.resolve(R.id.filename);
        this.filetypeId = resolver.resolve(R.id.filetype);
        this.checkboxId = resolver.resolve(R.id.checkbox);
        this.ratingId = resolver.resolve(R.id.rating);
        // Minimum side of the enlarged touch area, 32dp converted to pixels.
        this.touchSize = MusicUtils.dpToPx(context, 32);
    }

    @Override
    protected boolean matchesFilter(FileEntry entry, CharSequence constraint)
    {
        // A null constraint is passed on as null rather than as the text "null".
        return StringUtils.containsIgnoreCase(entry.toString(), constraint != null ? constraint.toString() : null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FileEntry entry = getItem(position);
        // Must precede binding, because the rating indexes ratingIcons below.
        entry.ensureRatingLoaded(getContext());

        final ViewHolder holder;
        // A recycled view without a holder tag is not reused; passing null to super forces a fresh
        // inflation.
        if (convertView == null || convertView.getTag() == null)
        {
            convertView = super.getView(position, null, parent);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

            // Derived once, from the first row's drawable, and shared by every later row.
            if (ratingIcons == null)
            {
                ratingIcons = MusicUtils.getLevelDrawables(holder.ratingView.getDrawable());
            }
        }
        else
            holder = (ViewHolder) convertView.getTag();

        holder.nameView.setText(entry.toString());
        holder.typeIcon.setImageDrawable(typeIcons[entry.getType()]);
        holder.ratingView.setImageDrawable(ratingIcons[entry.getRating()]);
        // The tag lets the shared checkClickListener find the entry of a recycled row.
        holder.checkBox.setTag(entry);
        holder.checkBox.setImageDrawable(checkIcons[entry.getCheckState()]);
        holder.checkBox.setOnClickListener(checkClickListener);

        // Each row view gets its delegate once; it stays valid across recycling because it points
        // at the same check view. Posting defers the bounds until the row is laid out and the
        // check view has a width.
        if (convertView.getTouchDelegate() == null)
        {
            final View row = convertView;
            final View checkView = holder.checkBox;
            convertView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Passes the larger of the check view's measured width and touchSize to
                    // MusicUtils.getClipRect to size the delegate's hit rectangle.
                    Rect checkBounds =
                            MusicUtils.getClipRect(checkView, Math.max(checkView.getWidth(), touchSize));
                    row.setTouchDelegate(new TouchDelegate(checkBounds, checkView));
                }
            });
        }

        return convertView;
    }

    /**
     * Caches the four child views so findViewById runs once per inflated row.
     */
    private class ViewHolder
    {
        public final TextView nameView;
        public final ImageView typeIcon;
        public final ImageView ratingView;
        public final ImageView checkBox;

        public ViewHolder(View row)
        {
            nameView = (TextView) row.findViewById(filenameId);
            typeIcon = (ImageView) row.findViewById(filetypeId);
            ratingView = (ImageView) row.findViewById(ratingId);
            checkBox = (ImageView) row.findViewById(checkboxId);
        }
    }
}
