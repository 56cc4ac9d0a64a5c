/*
 * Shows the playback manager's playlist in a drag-sort list, passes drop and remove gestures to
 * the PlaybackManager and then refreshes the TrackAdapter from it. While resumed, it listens for
 * playlist, track and file-info broadcasts. These refresh the rows, wake a background
 * DurationUpdater that recomputes the total duration and posts it to the time view, or scroll
 * toward the current track when follow-current is on. The scroll position is saved on pause in the
 * activity's private preferences and restored when the list is set up. onCreateView creates and
 * starts the duration thread, which onViewCreated then wakes.
 */
package callenia.music;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import callenia.core.ResourceResolver;
import callenia.core.StringUtils;

/**
 * A list fragment with drag&drop support.
 * Remove button can be optionally shown in the list.
 * Moving tracks via drag&drop and removing items via remove buttons
 * changes contents of the playlist.
 */
public class PlaylistFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        DragSortListView.DropListener, DragSortListView.RemoveListener {
    private TrackAdapter adapter;
    private TextView timeView;
    /**
     * A new thread is created and started in each onCreateView and interrupted in onDestroyView,
     * so each view lifetime gets its own thread.
     */
    private DurationUpdater timeThread;
    /**
     * Mirrors the follow-current-track preference. setupList reads it first, and
     * onSharedPreferenceChanged keeps it current afterwards.
     */
    private boolean followCurrent;
    /**
     * Bound to the looper of the thread that constructs the fragment. The duration thread posts
     * its text updates through it, so they run there rather than on the worker.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh behaviour uses two separate receiver instances, so each can be registered for
     * its own action and unregistered independently.
     */
    private final BroadcastReceiver playlistReceiver = new RefreshReceiver();
    private final BroadcastReceiver trackReceiver = new TrackChangedReceiver();
    private final BroadcastReceiver fileInfoReceiver = new RefreshReceiver();

    /**
     * An attempt to do something similar in concept to {@link android.widget.ListView#getChildAt(int)}.
     * However that one shows only visible/laid out child views.
     */
    private View getChildAtPosition(ListView listView, int position) {
        // Converts an adapter position to a child index. For example, position 12 with first
        // visible position 10 gives child 2. Null is returned when that row is not currently laid
        // out.
        int index = position - listView.getFirstVisiblePosition();
        if ((index >= 0) && (index < listView.getChildCount())) {
            return listView.getChildAt(index);
        } else {
            return null;
        }
    }

    private Main getMainActivity() {
        return (Main)getActivity();
    }

    private PlaybackManager getPlaybackManager() {
        return getMainActivity().getAppState();
    }

    private ResourceResolver getCoreResolver() {
        return getMainActivity().skinHelper;
    }

    private void updateScrollToCurrent() {
        if (!followCurrent)
            return;

        PlaybackManager manager = getPlaybackManager();
        if (manager != null && manager.getCurrentTrack() != null) {
            int trackPosition = manager.getPlaylist().indexOf(manager.getCurrentTrack());
            // Skips when the current track is not in the playlist (indexOf gives -1) or lies
            // beyond the list's count.
            if (trackPosition < 0 || !(trackPosition < getListView().getCount()))
                return;
            int firstPosition = getListView().getFirstVisiblePosition();
            int lastPosition = getListView().getLastVisiblePosition();
            // Only rows strictly inside the visible range count as fully shown. The first and last
            // visible rows may be cut off, so they still go on to ScrollToPosition.
            if (trackPosition > firstPosition && trackPosition < lastPosition)
                return;
            // Posted rather than run immediately, so the scroll happens after the list has laid
            // out any adapter changes.
            handler.post(new ScrollToPosition(trackPosition));
        }
    }

    private void setupList() {
        // The adapter wraps the manager's playlist list, so playlist edits appear after
        // notifyDataSetChanged.
        adapter = new TrackAdapter(getActivity(), getCoreResolver(), getPlaybackManager().getPlaylist(), this);
        adapter.loadPreferences();
        setListAdapter(adapter);

        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        final int position = pref.getInt("PlaylistPosition", 0);
        final int offset = pref.getInt("PlaylistPositionY", 0);
        // Restores the values onPause stored: the first visible position and its top offset.
        getListView().setSelectionFromTop(position, offset);

        followCurrent = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(getString(R.string.pref_follow_current_track), false);

        // When follow-current is on, this can override the restored position if the current track
        // is not strictly inside the visible rows.
        updateScrollToCurrent();
    }

    private void setupFooter() {
        // Applies only when the skin draws the time view over the list. An empty footer as tall as
        // the time view lets the last row scroll clear of it.
        if (timeView != null && getCoreResolver().getBoolean(R.bool.tracks_time_overlap)) {
            // there are no adapter at this moment, we have manually add another footer view
            final View footer = new View(getActivity());
            getListView().addFooterView(footer);
            getListView().setFooterDividersEnabled(false);
            timeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from API 16. On older versions the
                    // listener stays registered and re-checks the height on every layout.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        timeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    final int measuredHeight = timeView.getMeasuredHeight();
                    // Layout params are replaced only when the heights differ, which avoids a
                    // relayout on every pass.
                    if (measuredHeight != footer.getHeight()) {
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, measuredHeight);
                        footer.setLayoutParams(params);
                    }
                }
            });
        }
    }

    @Override
    public void remove(int i) {
        // Called by DragSortListView after a remove gesture or removeItem. The manager changes the
        // playlist first, and then the rows are rebuilt from it.
        getPlaybackManager().removeAt(i);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void drop(int from, int to) {
        // from and to are list positions passed straight to the manager's moveTrack before the
        // rows are refreshed.
        getPlaybackManager().moveTrack(from, to);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called by the remove button of the item at the specified position.
     */
    public void removeItem(int i) {
        ((DragSortListView)getListView()).removeItem(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ResourceResolver resolver = getCoreResolver();
        View view = resolver.inflate(container, R.layout.view_tracks);
        // Top padding equals the status bar height, so the content starts below it.
        view.setPadding(0, MusicUtils.getStatusBarHeight(getActivity()), 0, 0);
        TextView empty = (TextView)view.findViewById(android.R.id.empty);
        empty.setText(getString(R.string.playlist_empty_warning));
        timeView = (TextView)view.findViewById(resolver.resolve(R.id.time));
        // The thread idles in wait until wake is called; onViewCreated makes the first call.
        timeThread = new DurationUpdater();
        timeThread.start();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
        // Interrupting ends run, either at the loop check or through InterruptedException thrown
        // from wait.
        timeThread.interrupt();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Track track = (Track) l.getItemAtPosition(position);
        getPlaybackManager().selectTrack(track);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Receivers are registered in onResume and unregistered here, so broadcasts refresh the
        // list only while the fragment is resumed.
        getActivity().unregisterReceiver(playlistReceiver);
        getActivity().unregisterReceiver(trackReceiver);
        getActivity().unregisterReceiver(fileInfoReceiver);

        View view = getListView().getChildAt(0);
        // This is the top of the first child, which is negative when the row is partly scrolled
        // off. For example, position 5 shifted up 20 px stores 5 and -20.
        int top = (view == null) ? 0 : view.getTop();
        int position = getListView().getFirstVisiblePosition();
        getActivity().getPreferences(Context.MODE_PRIVATE)
                .edit().putInt("PlaylistPosition", position)
                .putInt("PlaylistPositionY", top)
                .apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().registerReceiver(playlistReceiver, new IntentFilter("callenia.music.playlist_changed"));
        getActivity().registerReceiver(trackReceiver, new IntentFilter("callenia.music.track_changed"));
        getActivity().registerReceiver(fileInfoReceiver, new IntentFilter("callenia.music.file_info_changed"));
        // adapter stays null until setupList has run from onViewCreated.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateScrollToCurrent();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The adapter caches remove-button visibility, so it must reload the preference and rebind
        // its rows.
        if (StringUtils.areEqual(key, getString(R.string.pref_remove_button))) {
            adapter.loadPreferences();
            adapter.notifyDataSetChanged();
        }
        if (StringUtils.areEqual(key, getString(R.string.pref_follow_current_track))) {
            followCurrent = sharedPreferences.getBoolean(getString(R.string.pref_follow_current_track), false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes the inflated layout's list is a DragSortListView.
        DragSortListView dslv = (DragSortListView) getListView();
        dslv.setDropListener(this);
        dslv.setRemoveListener(this);
        setupFooter();
        setupList();
        // Triggers the first total-duration computation for the freshly set up list.
        timeThread.wake();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Slightly delayed scroll to the specified position (using {@link android.os.Handler#post(Runnable)}).
     */
    private class ScrollToPosition implements Runnable {
        private final int position;

        ScrollToPosition(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            // Between posting and running, the view may have been destroyed or the list may have
            // shrunk.
            if (getView() == null || !(position < getListView().getCount()))
                return;
            final int firstPosition = getListView().getFirstVisiblePosition();
            final int lastPosition = getListView().getLastVisiblePosition();
            // Worked example: with first 0, last 9 and target 30, setSelection(21) is called, so
            // 30 ends up near the bottom. The reposted pass then handles the case where it is the
            // partly visible last row.
            if (position > lastPosition) {
                // it's better to jump immediately
                getListView().setSelection(position - lastPosition + firstPosition);
                // and then scroll to this track in the next iteration
                handler.post(this);
            } else if (position < firstPosition) {
                // passed current track from the top
                getListView().setSelection(position);
            } else if (position == lastPosition) {
                // not quite visible last element
                View child = getChildAtPosition(getListView(), position);
                assert child != null;
                // How far the row's bottom extends past the list's bottom. For example, top 900,
                // height 120 and list 960 give 60, and scrolling by 60 reveals the row.
                final int offset = child.getTop() + child.getMeasuredHeight() - getListView().getMeasuredHeight();
                if (offset > 0) {
                    getListView().smoothScrollBy(offset, 100);
                }
            } else if (position == firstPosition) {
                // not quite visible first element
                View child = getChildAtPosition(getListView(), position);
                assert child != null;
                // A negative top means the row is cut off above, and scrolling by that negative
                // amount moves it down into view.
                final int offset = child.getTop();
                if (offset < 0) {
                    getListView().smoothScrollBy(offset, 100);
                }
            }
        }
    }

    /**
     * Separate thread to calculate total duration.
     */
    private class DurationUpdater extends Thread {
        private final Object lock = new Object();
        /**
         * Records a wake that arrives while the thread is computing, so it is not lost. The thread
         * waits only when no wake is pending.
         */
        private boolean pending = false;

        public void wake() {
            synchronized (lock) {
                pending = true;
                lock.notify();
            }
        }

        @Override
        public void run() {
            while (!interrupted()) {
                synchronized (lock) {
                    try {
                        // A single if rather than a loop, so a spurious wakeup only costs one
                        // extra recomputation.
                        if (!pending)
                            lock.wait();
                        pending = false;
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // getActivity returns null once the fragment is detached, and the computation is
                // skipped in that case.
                final Activity activity = getActivity();
                if (activity != null) {
                    // Computed on this worker thread; only the resulting text update is posted
                    // through the handler.
                    final int duration = PlaybackManager.getInstance(activity).getTotalDuration();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // timeView is null when the skin layout has no time view.
                            if (timeView != null)
                                timeView.setText(MusicUtils.formatDuration(duration));
                        }
                    });
                }
            }
        }
    }

    /**
     * Refresh the list and the total duration.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // adapter may still be null if no view has been set up yet.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            timeThread.wake();
        }
    }

    /**
     * Update current track highlighting.
     */
    private class TrackChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Runs after the refresh, so both the highlighting and the scroll position follow the
            // new current track.
            updateScrollToCurrent();
        }
    }
}
