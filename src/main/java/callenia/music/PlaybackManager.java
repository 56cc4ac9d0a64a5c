/*
 * Holds the player's state for the whole process: the playlist, the current track and its
 * position, the play flag, the repeat and shuffle modes, and the current track's lyrics and
 * artwork. getInstance creates the one stored instance and restores that state from the default
 * shared preferences. Mutators then write back what changed, while playback itself is driven by
 * intents sent to MediaService, and every change is announced with a broadcast and a widget
 * update. Lyrics and artwork come from the track first. Otherwise an ordered broadcast asks an
 * external component, its reply lands in LyricReceiver or ArtworkReceiver, and a check one second
 * later fills in an empty entry if nothing matching arrived.
 */
package callenia.music;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import callenia.core.StringUtils;
import callenia.music.tag.Id3;
import callenia.music.id3.TagFileReader;
import callenia.music.id3.CommentFrame;
import callenia.music.id3.FrameId;
import callenia.music.id3.SyncedLyricsFrame;

public class PlaybackManager {

    /**
     * Final receiver of the ordered artwork request; its result data is the path of an image file,
     * or null when the lookup found none.
     */
    public static class ArtworkReceiver extends BroadcastReceiver {
        private void handleArtworkBroadcast(PlaybackManager playlist, Intent request, String result) {
            Track currentTrack = playlist.getCurrentTrack();
            // Results are applied only while the same artist and album are current and artwork is
            // enabled, so a late reply for an earlier track is dropped.
            if (currentTrack != null
                && playlist.isArtworkEnabled()
                && StringUtils.areEqual(currentTrack.getArtist(), request.getStringExtra("artist"))
                && StringUtils.areEqual(currentTrack.getAlbum(), request.getStringExtra("album"))) {
                // A null result stores an empty snapshot for the track, so loadArtwork does not
                // start another lookup for it.
                if (result == null) {
                    playlist.setArtwork(currentTrack, null);
                } else {
                    new ArtworkLoader(playlist, currentTrack, result).execute();
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent request) {
            // If the process has no instance yet, getInstance restores the stored state first.
            handleArtworkBroadcast(PlaybackManager.getInstance(context), request, getResultData());
        }

        /**
         * Decodes the image file off the main thread and hands the bitmap back on the main thread.
         */
        private static class ArtworkLoader extends AsyncTask<Void, Void, Bitmap> {
            final PlaybackManager playlist;
            final Track track;
            final String image;

            public ArtworkLoader(PlaybackManager playlist, Track track, String image) {
                this.playlist = playlist;
                this.track = track;
                this.image = image;
            }

            @Override
            protected Bitmap doInBackground(Void... values) {
                // A missing or unreadable file gives a null cover, the same as no artwork.
                try {
                    FileInputStream fin = new FileInputStream(image);
                    // decodeStream gives null for data it cannot decode, which is then stored like
                    // a missing cover.
                    Bitmap cover = BitmapFactory.decodeStream(fin);
                    fin.close();
                    return cover;
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(Void... values) {
            }

            @Override
            protected void onPostExecute(Bitmap cover) {
                Track currentTrack = playlist.getCurrentTrack();
                // Identity check: if the current track changed while decoding, the bitmap is
                // discarded.
                if (currentTrack == track) {
                    playlist.setArtwork(currentTrack, cover);
                }
            }

            @Override
            protected void onPreExecute() {
            }
        }
    }

    /**
     * Final receiver of the ordered lyrics request; its result data is the lyrics text, or null if
     * none were found.
     */
    public static class LyricReceiver extends BroadcastReceiver {

        private void handleLyricBroadcast(PlaybackManager playlist, Intent request, String result) {
            Track currentTrack = playlist.getCurrentTrack();
            // Title, artist and album must all match the current track, or the reply is ignored.
            if (currentTrack != null
                && StringUtils.areEqual(currentTrack.getTitle(), request.getStringExtra("title"))
                && StringUtils.areEqual(currentTrack.getArtist(), request.getStringExtra("artist"))
                && StringUtils.areEqual(currentTrack.getAlbum(), request.getStringExtra("album"))) {
                // Assigned straight to the outer instance's field; notifyTrackChanged then tells
                // listeners to read the new text.
                playlist.lyrics = new TrackFilter(currentTrack, result, false);
                playlist.notifyTrackChanged();
            }
        }

        @Override
        public void onReceive(Context context, Intent request) {
            handleLyricBroadcast(PlaybackManager.getInstance(context), request, getResultData());
        }
    }

    /**
     * Stores the equalizer bands, bass boost and virtualizer under Eq.* keys in the default shared
     * preferences. Nothing is cached: each getter reads the preferences again. Each setter writes
     * with apply, which updates memory at once and writes to disk in the background.
     */
    public class EqualizerSettings {

        public void setBassBoost(short bassBoost) {
            // Shorts are stored as ints and narrowed back to short by getBassBoost and
            // getVirtualizer.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("Eq.BassBoost", bassBoost).apply();
        }

        public void setEnabled(boolean enabled) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Eq.On", enabled).apply();
        }

        /**
         * Stored as comma-joined levels: {-300, 0, 150} becomes "-300,0,150".
         */
        public void setBands(short[] levels) {
            StringBuilder eq = new StringBuilder();
            boolean comma = false;
            for (short level : levels) {
                if (comma) eq.append(',');
                eq.append(level);
                comma = true;
            }
            // An empty array stores an empty string, which getBands reads back as null.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Eq.Bands", eq.toString()).apply();
        }

        public boolean isEnabled() {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Eq.On", false);
        }

        public void setVirtualizer(short depth) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("Eq.Virtualizer", depth).apply();
        }

        public short[] getBands() {
            String eqSetting = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("Eq.Bands", null);
            // A missing or empty setting gives null; a malformed entry makes parseShort throw
            // NumberFormatException.
            if (StringUtils.isEmpty(eqSetting)) return null;
            String[] bands = eqSetting.split(",");
            short[] result = new short[bands.length];
            for (int i = 0; i < bands.length; i++) {
                result[i] = Short.parseShort(bands[i]);
            }
            return result;
        }

        public short getBassBoost() {
            return (short)PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("Eq.BassBoost", 0);
        }

        public short getVirtualizer() {
            return (short)PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("Eq.Virtualizer", 0);
        }
    }

    /**
     * Set only by getInstance; peekInstance never stores the instances it makes.
     */
    private static PlaybackManager instance;

    /**
     * Static, so the throwaway instance from peekInstance sees the same list as the singleton.
     */
    private static final List<Track> playlist = new ArrayList<Track>();
    /**
     * Kept only in memory, so a freshly created instance always starts as not playing.
     */
    private boolean playing;
    private Track currentTrack;
    /**
     * Lyrics and artwork are kept together with the track they belong to, and are checked with
     * matches before reuse.
     */
    private TrackFilter lyrics;
    private TrackSnapshot artwork;
    /**
     * Null while shuffle is off; isShuffling and every shuffle branch test exactly this.
     */
    private PlayQueue shuffleQueue;

    private final int shuffleSize = 5;
    private final Context context;
    /**
     * new Handler() binds to the looper of the thread that creates the instance, and the
     * one-second lookup checks run there.
     */
    private final Handler handler = new Handler();

    private PlaybackManager(Context context) {
        this.context = context;
    }

    /**
     * setCurrent runs before the shuffle queue is rebuilt, so restoring the current track pushes
     * no history; the queue gets the current track through its constructor instead. When a track
     * is restored, setCurrent also sends a track change broadcast during loading.
     */
    private void loadPlaylist() {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);

        // Each non-blank line is one track path, and the separator must match the one savePlaylist
        // used.
        String storedPlaylist = cfg.getString("Playlist", null);
        playlist.clear();

        if (!StringUtils.isBlank(storedPlaylist)) {
            // Paths are joined with the same separator in savePlaylist; blank entries are skipped,
            // so an empty string yields an empty list.
            for (String entry : storedPlaylist.split(System.getProperty("line.separator"))) {
                if (!StringUtils.isBlank(entry)) playlist.add(new Track(entry));
            }
        }

        // For example, with three stored paths a saved index of 3 gives no current track and
        // position 0.
        int trackIndex = cfg.getInt("Playlist.Current", -1);
        // An index of -1 (saved when there was no current track) or one past the end leaves no
        // current track, and the saved position is then ignored.
        setCurrent(trackIndex < 0 || trackIndex >= playlist.size() ? null : playlist.get(trackIndex));
        position = currentTrack == null ? 0 : cfg.getInt("Playlist.Current.Position", 0);

        // If Mode.Repeat is stored as a boolean, getInt throws ClassCastException. true maps to 1
        // and false to 0, and setRepeatMode writes it back as an int so later reads succeed.
        try {
            // A stored int is taken as it is, without being written back.
            repeatMode = cfg.getInt("Mode.Repeat", 0);
        } catch (ClassCastException ex) {
            setRepeatMode(cfg.getBoolean("Mode.Repeat", false) ? 1 : 0);
        }

        if (cfg.getBoolean("Mode.Shuffle", false)) {
            // The queue is rebuilt from the saved serialized state, which is empty if shuffle was
            // off at the last save.
            shuffleQueue = new PlayQueue(playlist, cfg.getString("Playlist.Shuffle.State", ""), currentTrack, shuffleSize);
        } else shuffleQueue = null;
    }

    /**
     * Only paths are stored: tracks a and b become "a", the line separator, then "b"; an empty
     * list stores an empty string.
     */
    private void savePlaylist() {
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (Track track : playlist) {
            if (first) first = false; else sb.append(lineSeparator);
            sb.append(track.getPath());
        }

        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putString("Playlist", sb.toString()).apply();
    }

    /**
     * indexOf gives -1 when there is no current track, and loadPlaylist reads that as no
     * selection.
     */
    private void saveState() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("Playlist.Shuffle.State", shuffleQueue == null ? "" : shuffleQueue.serialize())
            .putInt("Playlist.Current", playlist.indexOf(currentTrack))
            .putInt("Playlist.Current.Position", position)
            .apply();
    }

    /**
     * Only announces the change; it writes nothing to preferences.
     */
    private void notifyTrackChanged() {
        context.sendBroadcast(new Intent("callenia.music.track_changed"));
        WidgetUpdater.updateTrackText(this);
    }

    private void notifyPlaylistChanged() {
        context.sendBroadcast(new Intent("callenia.music.playlist_changed"));
        // Every list change is written to preferences right away.
        savePlaylist();
        WidgetUpdater.updateNumber(this);
    }

    private void notifyPlayStatusChanged() {
        context.sendBroadcast(new Intent("callenia.music.playstatus_changed"));
        WidgetUpdater.updatePlayPause(this);
    }

    /**
     * 0 means the total must be computed again, and every change to the list's contents resets it.
     */
    private int cachedDuration;

    private void resetDuration() {
        cachedDuration = 0;
    }

    private boolean isArtworkEnabled() {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(context);
        // Any value other than 0 enables artwork; the default is 2.
        return cfg.getInt(context.getString(R.string.pref_artwork), 2) != 0;
    }

    /**
     * Expects a current track; fetchLyrics calls it only after checking for one. Only the two
     * lyrics frames are requested from the tag reader.
     */
    private boolean loadLyricsFromFile() {
        try {
            Id3.V2Tag tag = new TagFileReader()
                .readFile(new File(currentTrack.getPath()), false, false, new FrameId[] {FrameId.LYRICS, FrameId.SYNCED_LYRICS});

            // Synced lyrics win over plain lyrics. Any failure while reading tags returns false so
            // fetchLyrics starts the external lookup.
            SyncedLyricsFrame synced = FrameId.SYNCED_LYRICS.find(tag.frames);
            if (synced != null) {
                lyrics = buildLyrics(synced.entries);
                return true;
            }

            CommentFrame lyric = FrameId.LYRICS.find(tag.frames);
            if (lyric != null) {
                // The converter needs the context before convert is used.
                CodepageConverter.init(context);
                lyrics = new TrackFilter(currentTrack, CodepageConverter.convert(lyric.text), true);
                return true;
            }

        } catch (Throwable t) {
            // unreadable tags fall back to the external lookup
        }

        return false;
    }

    private TrackFilter buildLyrics(List<SyncedLyricsFrame.SyncPoint> entries) {
        CodepageConverter.init(context);

        // If any entry starts or ends with a newline, all entries are taken to carry their own
        // line breaks and none is added.
        boolean newlineOnly = false;
        // The loop stops at the first entry that qualifies, so newlineOnly is true if any entry
        // does; otherwise it ends false.
        for (SyncedLyricsFrame.SyncPoint point : entries) {
            newlineOnly = point.text != null
                       && (point.text.startsWith("\n") || point.text.endsWith("\n"));
            if (newlineOnly) break;
        }

        int pointer = 0;
        List<Marker> lines = new ArrayList<Marker>();
        StringBuilder sb = new StringBuilder();

        // Each marker holds the entry's timestamp and the character offset just past its line. For
        // example, entries "Hi" and "Yo" give "Hi\nYo\n" with offsets 3 and 6. The offset counts
        // the text before conversion.
        for (SyncedLyricsFrame.SyncPoint point : entries) {
            sb.append(CodepageConverter.convert(point.text));
            pointer += point.text.length();
            // With entries "Hi\n" and "Yo\n", no breaks are added and the offsets are again 3 and
            // 6.
            if (!newlineOnly) {
                sb.append("\n");
                pointer++;
            }
            lines.add(new Marker(point.timestamp, pointer));
        }

        return new TrackFilter(currentTrack, sb.toString(), true, lines);
    }

    /**
     * Lazily created singleton that holds the application context and loads stored state once.
     */
    public static PlaybackManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlaybackManager(context.getApplicationContext());
            instance.loadPlaylist();
        }
        return instance;
    }

    /**
     * Used by the artwork receiver's paths and by the delayed check; it announces a track change
     * and refreshes the widget cover.
     */
    private void setArtwork(Track track, Bitmap cover) {
        artwork = new TrackSnapshot(track, cover);
        notifyTrackChanged();
        WidgetUpdater.updateCover(this);
    }

    /**
     * Returns an unstored, unloaded instance when none exists, so callers can query without
     * loading preferences.
     */
    public static PlaybackManager peekInstance(Context context) {
        // A throwaway instance has the field defaults: not playing, no current track, repeat 0 and
        // shuffle off.
        return instance == null ? new PlaybackManager(context.getApplicationContext()) : instance;
    }

    public Context getContext() {
        return context;
    }

    public Intent createIntent(Class<?> receiver, String action, String... params) {
        Intent i = new Intent(context, receiver).setAction(action);
        // Each name in params becomes a boolean extra set to true.
        for (String param : params) i.putExtra(param, true);
        return i;
    }

    public Intent createServiceIntent(String action, String... params) {
        return createIntent(MediaService.class, action, params);
    }

    private void setCurrent(Track track) {
        // Selecting the same track again neither records shuffle history nor notifies.
        if (currentTrack == track) return;
        currentTrack = track;

        if (shuffleQueue != null) shuffleQueue.pushHistory(track);

        notifyTrackChanged();
    }

    /**
     * Reselecting the current track succeeds only when repeat is on. While playing, selectTrack
     * restarts playback; otherwise the track is only selected and saved.
     */
    private boolean playTrack(Track selected) {
        // For a one-track list with repeat on, advance wraps to the same track, and this returns
        // true and leaves the selection unchanged.
        if (selected == getCurrentTrack()) {
            return repeatMode != 0;
        }

        if (isPlaying()) {
            selectTrack(selected);
            return true;
        }

        // When not playing, the track starts from 0, and its index and position are saved at once.
        position = 0;
        setCurrent(selected);
        saveState();
        notifyTrackChanged();

        return true;
    }

    /**
     * Returns true when the artwork is settled for now (no track, a matching snapshot, artwork
     * disabled or art found in the track), and false while an external lookup is pending.
     */
    public boolean loadArtwork() {
        if (currentTrack == null) {
            artwork = null;
        } else if (artwork == null || !artwork.matches(currentTrack)) {
            if (isArtworkEnabled()) {
                artwork = currentTrack.loadAlbumArt(context);
                if (artwork == null) {
                    // start a lookup for this missing artwork
                    Intent request = new Intent();
                    request.setClassName("callenia.music.internet", "callenia.music.internet.Artwork");
                    request.putExtra("artist", currentTrack.getArtist());
                    request.putExtra("album", currentTrack.getAlbum());
                    // The reply arrives as result data in artworkReceiver; returning false means
                    // the cover is still pending.
                    context.sendOrderedBroadcast(request, null, artworkReceiver, null, 0, null, null);

                    // check result, if lookup failed
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fields are read when this runs, so the track checked is
                            // whichever one is current a second after the request.
                            if (PlaybackManager.this.artwork == null || !artwork.matches(currentTrack)) {
                                setArtwork(currentTrack, null);
                            }
                        }
                    }, 1000);

                    return false;
                }
            } else {
                // With artwork disabled, an empty snapshot marks the track as handled, so later
                // calls return at once.
                artwork = new TrackSnapshot(currentTrack, null);
            }

            // The widget cover is refreshed here only for outcomes settled here; a pending lookup
            // refreshes it through setArtwork.
            WidgetUpdater.updateCover(this);
        }

        return true;
    }

    /**
     * Works like loadArtwork: true when lyrics are settled, false while an external lookup is
     * pending. The current track is read through the stored instance.
     */
    public boolean fetchLyrics() {
        Track currentTrack = instance.getCurrentTrack();
        if (currentTrack == null) {
            lyrics = null;
        } else if (lyrics == null || !lyrics.matches(currentTrack)) {
            if (loadLyricsFromFile()) {
                return true;
            }

            // start a lookup for this missing lyrics
            Intent request = new Intent();
            request.setClassName("callenia.music.internet", "callenia.music.internet.Lyric");
            request.putExtra("title", currentTrack.getTitle());
            request.putExtra("artist", currentTrack.getArtist());
            request.putExtra("album", currentTrack.getAlbum());
            context.sendOrderedBroadcast(request, null, lyricReceiver, null, 0, null, null);

            // Same fallback for lyrics: after a second with no match, the current track gets an
            // empty lyrics entry.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lyrics == null || !lyrics.matches(instance.getCurrentTrack())) {
                        lyrics = new TrackFilter(instance.getCurrentTrack());
                        notifyTrackChanged();
                    }
                }
            }, 1000);

            return false;
        }

        return true;
    }

    public void addTracks(Collection<? extends Track> items) {
        // The shuffle queue learns of the new items before they join the list.
        if (shuffleQueue != null) shuffleQueue.addUpcoming(items);
        playlist.addAll(items);
        resetDuration();
        // Appending leaves the current track's index unchanged, so only the list is saved, by
        // notifyPlaylistChanged.
        notifyPlaylistChanged();
    }

    /**
     * The target index applies after removal: A,B,C with moveTrack(0, 2) gives B,C,A.
     */
    public void moveTrack(int from, int to) {
        Track track = playlist.remove(from);
        playlist.add(to, track);
        notifyPlaylistChanged();
        // Moving can shift the current track's index: with A,B,C and C current, moveTrack(0, 2)
        // leaves C at index 1, so the saved index is refreshed when not playing.
        if (!isPlaying()) saveState();
    }

    /**
     * Reselecting the current track only resumes it if it is paused. A different track starts from
     * 0; play sends the play command even while already playing, but broadcasts a status change
     * only if playback was stopped.
     */
    public void selectTrack(Track selected) {
        if (getCurrentTrack() == selected) {
            if (!isPlaying()) play();
        } else {
            position = 0;
            setCurrent(selected);
            play();
        }
    }

    public void enqueueAfterCurrent(Collection<? extends Track> items) {
        if (shuffleQueue != null) shuffleQueue.addUpcoming(items);
        // With no current track indexOf gives -1, so items go to the front.
        playlist.addAll(playlist.indexOf(getCurrentTrack()) + 1, items);
        resetDuration();
        // Items land right after the current track (current index 1 means insertion at 2), so its
        // own index is unchanged and only the list is saved.
        notifyPlaylistChanged();
    }

    /**
     * How modes are read elsewhere: 0 is off, 2 repeats the finished track in advance, and any
     * other nonzero value wraps around the list.
     */
    public void setRepeatMode(int mode) {
        this.repeatMode = mode;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("Mode.Repeat", repeatMode).apply();
        WidgetUpdater.updateShuffleRepeat(this);
    }

    public void setShuffle(boolean on) {
        // Unchanged mode keeps the existing queue and its history.
        if (on == isShuffling()) return;
        // A new queue starts from the current track. Its serialized state is written only by
        // saveState, while this writes just the mode flag.
        shuffleQueue = on ? new PlayQueue(playlist, currentTrack, shuffleSize) : null;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("Mode.Shuffle", on).apply();
        notifyTrackChanged();
        WidgetUpdater.updateShuffleRepeat(this);
    }

    public Intent createReceiverIntent(String action, String... params) {
        return createIntent(MediaReceiver.class, action, params);
    }

    /**
     * Every entry with that path is reset, duplicates included, and the cached total duration is
     * kept.
     */
    public void invalidateTrack(String path) {
        if (path == null) return;
        for (Track track : playlist) {
            if (path.equals(track.getPath())) track.resetLoaded();
        }
    }

    public void clearArtwork() {
        // Dropping the snapshot first makes loadArtwork load the current track's art again, even
        // though it matched.
        artwork = null;
        loadArtwork();
    }

    /**
     * Removing the current track moves to the next one, or the previous one at the end. If it is
     * the only track, playback stops and nothing is selected.
     */
    public void removeAt(int index) {
        // Traced on A,B,C: removing current B selects C, and removing current C selects B. In a
        // one-track list trackIndex stays equal to index, so playback stops and null is selected.
        int trackIndex = playlist.indexOf(getCurrentTrack());
        if (trackIndex == index) {
            // move to the following track, or the preceding one at the end of the list
            int nextIndex = trackIndex + 1;
            if (nextIndex < playlist.size()) {
                trackIndex = nextIndex;
            } else if (trackIndex - 1 >= 0) {
                trackIndex--;
            }
            Track selected;
            if (index == trackIndex) {
                stopPlayback();
                selected = null;
            } else {
                selected = playlist.get(trackIndex);
            }
            // The new selection is made while the removed track is still in the list, so the
            // indexes above are those from before removal.
            playTrack(selected);
        }
        // The track is looked up before it is removed from the list.
        if (shuffleQueue != null) shuffleQueue.removeTrack(playlist.get(index));
        playlist.remove(index);
        resetDuration();
        notifyPlaylistChanged();
        notifyTrackChanged();
        // Removing a track before the current one shifts the current index down by one; saveState
        // records that when not playing.
        if (!isPlaying()) saveState();
    }

    private int position;
    private int repeatMode;
    /**
     * One receiver of each kind is reused as the final receiver for every ordered request.
     */
    private final LyricReceiver lyricReceiver = new LyricReceiver();
    private final ArtworkReceiver artworkReceiver = new ArtworkReceiver();
    /**
     * Public handle to the Eq.* preferences, which reads through this instance's context.
     */
    public final EqualizerSettings equalizer = new EqualizerSettings();

    public boolean isPlaying() {
        return playing;
    }

    public boolean isLyricsPlainText() {
        return lyrics == null || lyrics.isPlainText();
    }

    /**
     * Listeners hear of the change only if playback was running; silent keeps the notification.
     */
    public void stop(boolean silent) {
        // The flag is cleared before the stop command goes out, so listeners of the status
        // broadcast read false.
        boolean toggle = isPlaying();
        playing = false;
        if (silent) {
            sendServiceCommand("callenia.music.system.stop", "callenia.music.flags.keep_notification");
        } else {
            sendServiceCommand("callenia.music.system.stop");
        }
        if (toggle) notifyPlayStatusChanged();
    }

    public boolean isShuffling() {
        return shuffleQueue != null;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public List<Track> getPlaylist() {
        return playlist;
    }

    /**
     * The stored current index is not rewritten here, but the saved list becomes empty, so
     * loadPlaylist treats any stored index as out of range.
     */
    public void clearPlaylist() {
        if (shuffleQueue != null) shuffleQueue.clear();
        playlist.clear();
        resetDuration();
        // Position is cleared before setCurrent announces the empty selection.
        position = 0;
        setCurrent(null);
        notifyPlaylistChanged();
    }

    public Bitmap getArtwork() {
        return artwork == null ? null : artwork.getCover();
    }

    public String getLyricsText() {
        return lyrics == null ? null : lyrics.getText();
    }

    public List<Marker> getLyricLines() {
        return lyrics == null ? null : lyrics.getMarkers();
    }

    public int getTrackCount() {
        return playlist.size();
    }

    public int getShufflePosition() {
        return shuffleQueue == null ? 0 : shuffleQueue.size();
    }

    public int getTotalDuration() {
        if (cachedDuration == 0) {
            int time = 0;
            // Iterates over a copy of the shared list, so changes to the list while durations load
            // cannot raise ConcurrentModificationException. A total of 0 counts as "not computed",
            // so an all-zero playlist is summed again on every call.
            for (Track t : new ArrayList<Track>(playlist)) {
                t.ensureLoaded(context);
                time += t.getDuration();
            }
            cachedDuration = time;
        }
        return cachedDuration;
    }

    /**
     * -1 when no track is selected, or when the current track is no longer in the list.
     */
    public int getCurrentIndex() {
        return playlist.indexOf(currentTrack);
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    public void resetPosition() {
        position = 0;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Repeat mode 2 repeats only on natural completion; a manual skip still moves on.
     */
    public boolean advance(boolean onCompletion) {
        // keep playing the finished item in single song repeat mode
        if (repeatMode == 2 && onCompletion && playlist.contains(currentTrack)) return true;

        if (shuffleQueue != null) {
            // previous() steps toward newer history, or picks a random upcoming track at the front.
            Track track = shuffleQueue.previous();
            // An exhausted shuffle queue restarts only when repeat is on.
            if (track == null && repeatMode != 0) {
                shuffleQueue.resetUpcoming();
                track = shuffleQueue.previous();
            }
            if (track == null) return false;
            return playTrack(track);
        }
        // With no current track the index becomes 0, so the first track is picked.
        int index = playlist.indexOf(currentTrack) + 1;
        // For three tracks with index 2 current, repeat off gives index 3 and returns false, while
        // repeat on wraps to 0.
        if (repeatMode != 0 && index >= playlist.size()) index = 0;
        if (index >= 0 && index < playlist.size()) {
            return playTrack(playlist.get(index));
        }
        return false;
    }

    public boolean skipToNext() {
        return advance(false);
    }

    public boolean skipToPrevious() {
        if (shuffleQueue != null) {
            // next() steps back to the older history entry.
            Track track = shuffleQueue.next();
            // Shuffle history has no wrap-around: once it is exhausted this returns false,
            // whatever the repeat mode.
            if (track == null) return false;
            return playTrack(track);
        }
        // With repeat off, stepping back from index 0 gives -1 and returns false.
        int index = playlist.indexOf(currentTrack) - 1;
        // With repeat on, stepping back from the first track wraps to the last.
        if (repeatMode != 0 && index < 0) index = playlist.size() - 1;
        if (index >= 0 && index < playlist.size()) {
            return playTrack(playlist.get(index));
        }
        return false;
    }

    private void sendServiceCommand(String action, String... params) {
        Intent request = createServiceIntent(action, params);
        // Only the play command goes through startForegroundService on API 26 and later; every
        // command also goes through startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "callenia.music.system.play".equals(action)) {
            context.startForegroundService(request);
        }
        context.startService(request);
    }

    public PendingIntent createPendingBroadcast(String action, String... params) {
        Intent request = createReceiverIntent(action, params);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // With no extras the request code is 0, so such intents share one PendingIntent. With
        // extras, the low 28 bits of the clock give a non-negative code, between 0 and 268435455,
        // so FLAG_UPDATE_CURRENT does not overwrite another pending intent's extras.
        int id = params.length == 0 ? 0 : (int)(System.currentTimeMillis() & 0xFFFFFFF);
        return PendingIntent.getBroadcast(context, id, request, flags);
    }

    public void savePosition() {
        saveState();
    }

    public void play() {
        boolean toggle = isPlaying();

        // With no current track, play first selects one; on an empty list it returns without
        // changing the play state.
        if (getCurrentTrack() == null) skipToNext();
        if (getCurrentTrack() == null) return;

        // If skipToNext picked a track while stopped, playTrack only selected it; the command
        // below is what starts it.
        playing = true;
        sendServiceCommand("callenia.music.system.play");
        // Calling play while already playing resends the command but sends no status broadcast.
        if (!toggle) notifyPlayStatusChanged();
    }

    /**
     * Restarts the current track instead of going back once MediaService.getPosition passes 3000
     * and the rewind preference is on.
     */
    public boolean rewindIfNeeded() {
        // With the preference unset, this always returns false.
        if (MediaService.getPosition(this) > 3000
         && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_rewind), false)) {
            MediaService.restartTrack();
            setPosition(0);
            notifyTrackChanged();
            return true;
        } else return false;
    }

    public void pause() {
        // Does nothing while stopped, so pausing twice sends one command and one broadcast.
        if (!isPlaying()) return;
        playing = false;
        sendServiceCommand("callenia.music.system.pause");
        notifyPlayStatusChanged();
    }

    public void stopPlayback() {
        stop(false);
    }

    public void setPosition(int position) {
        // Every call writes the whole saved state, including the shuffle queue and the current
        // index.
        this.position = position;
        saveState();
    }
}
