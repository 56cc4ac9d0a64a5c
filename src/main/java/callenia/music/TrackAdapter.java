/*
 * Binds playlist tracks to rows in two layouts, one for the current track and one for all others,
 * with view ids resolved through the skin's ResourceResolver. Each bind loads the track's metadata
 * if needed, fills number, title, artist, duration and rating image, and wires an optional remove
 * button whose clicks go to the owning PlaylistFragment. showRemove changes only in
 * loadPreferences, which the fragment calls before setting the adapter and again when that setting
 * changes.
 */
package callenia.music;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import callenia.core.FilterableAdapter;
import callenia.core.ResourceResolver;

public class TrackAdapter extends FilterableAdapter<Track> {
    private final PlaylistFragment fragment;
    /**
     * Indexed by view type (0 for normal rows, 1 for the current track). Each slot holds the
     * rating level drawables taken from the first row created with that type, and a track's rating
     * indexes into that slot.
     */
    private Drawable[][] drawables = new Drawable[2][];
    private boolean showRemove = false;

    private final int numberId;
    private final int timeId;
    private final int titleId;
    private final int artistId;
    private final int ratingId;
    private final int removeId;

    /**
     * Minimum width for the remove button's touch area: 32 dp converted to pixels.
     */
    private final int touchPadding;

    private class ViewHolder {
        public final TextView numberView;
        public final TextView titleView;
        public final TextView artistView;
        public final TextView timeView;
        public final ImageView ratingView;
        public final View removeButton;

        public ViewHolder(View view) {
            numberView = (TextView) view.findViewById(numberId);
            titleView = (TextView) view.findViewById(titleId);
            artistView = (TextView) view.findViewById(artistId);
            timeView = (TextView) view.findViewById(timeId);
            ratingView = (ImageView) view.findViewById(ratingId);
            removeButton = view.findViewById(removeId);
        }
    }

    public TrackAdapter(Context context, ResourceResolver skinHelper, List<Track> tracks, PlaylistFragment fragment) {
        super(context, skinHelper.getInflater(), tracks, skinHelper.resolve(R.layout.view_tracks_row), skinHelper.resolve(R.layout.view_tracks_row_current));

        this.fragment = fragment;

        numberId = skinHelper.resolve(R.id.number);
        timeId = skinHelper.resolve(R.id.time);
        titleId = skinHelper.resolve(R.id.title);
        artistId = skinHelper.resolve(R.id.artist);
        ratingId = skinHelper.resolve(R.id.rating);
        removeId = skinHelper.resolve(R.id.remove);

        touchPadding = MusicUtils.dpToPx(context, 32);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getView sets the tag to the row's position on every bind, so recycled rows always
            // report their current position.
            int position = (Integer) v.getTag();
            fragment.removeItem(position);
        }
    };

    public void loadPreferences() {
        showRemove = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                .getBoolean(getContext().getString(R.string.pref_remove_button), false);
    }

    @Override
    public int getItemViewType(int position) {
        final Track track = getItem(position);
        final PlaybackManager manager = ((Main)getContext()).getAppState();
        // Returns 1 only when this exact object is the current track, since == compares
        // references.
        return (manager != null && manager.getCurrentTrack() == track) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Track track = getItem(position);
        // Metadata is loaded on the binding thread. Only the first bind of a track queries the
        // media store; later binds see the loaded flag.
        track.ensureLoaded(getContext());

        final View v = super.getView(position, convertView, parent);
        final int itemViewType = getItemViewType(position);

        // A recycled view already carries its holder, while a newly inflated one has none and gets
        // one below.
        ViewHolder holder = (ViewHolder) v.getTag();

        if (holder == null) {
            holder = new ViewHolder(v);
            v.setTag(holder);

            if (drawables[itemViewType] == null) {
                drawables[itemViewType] = MusicUtils.getLevelDrawables(
                        holder.ratingView.getDrawable());
            }
        }

        holder.numberView.setText(Integer.toString(position + 1));
        holder.titleView.setText(track.getTitle());
        holder.artistView.setText(track.getArtist());
        holder.timeView.setText(MusicUtils.formatDuration(track.getDuration()));
        // The rating must be a valid index into the level drawables for this view type.
        holder.ratingView.setImageDrawable(drawables[itemViewType][track.getRating()]);

        final View removeButton = holder.removeButton;
        removeButton.setVisibility(showRemove ? View.VISIBLE : View.GONE);
        removeButton.setTag(position);
        removeButton.setOnClickListener(clickListener);
        // A row gets its touch delegate once and keeps it across rebinds. It is cleared only when
        // a rebind finds the remove button hidden.
        if (v.getTouchDelegate() == null) {
            // Need to post this runnable, because sizes are not yet measured.
            if (showRemove) {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        // Widens the touch area to at least touchPadding, or to the button's own
                        // width if that is larger.
                        final Rect bounds = MusicUtils.getClipRect(removeButton,
                                Math.max(removeButton.getWidth(), touchPadding));
                        v.setTouchDelegate(new TouchDelegate(bounds, removeButton));
                    }
                });
            }
        } else if (!showRemove) {
            v.setTouchDelegate(null);
        }

        return v;
    }
}
