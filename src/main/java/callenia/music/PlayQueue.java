/*
 * Keeps a history of played tracks with a cursor into it, and a pool of upcoming tracks, all drawn
 * from a shared playlist. The state can be saved as a string of playlist indices and restored from
 * one. The constructor restores such a string or, if that fails, fills the pool with the whole
 * playlist, then pushes the current track. previous and next move the cursor, and previous draws a
 * random upcoming track once the cursor is at the newest entry.
 */
package callenia.music;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import callenia.core.StringUtils;

/**
 * For converting the playlist to a simpler, serialized form,
 *  and assisting with history navigation.
 */
public class PlayQueue {
	private final List<Track> playlist;
	private final List<Track> upcoming = new ArrayList<Track>();
	/**
	 * Newest entry first, because pushHistory adds at the front; position indexes into it, with 0
	 * as the newest.
	 */
	private final LinkedList<Track> history  = new LinkedList<Track>();
	private int position = 0;
	private final int maxHistory;
	
	private final Random random = new Random();

	public PlayQueue(List<Track> playlist, String preference, Track currentTrack, int maxHistory) {
		this.playlist = playlist;
		this.maxHistory = maxHistory;

		if (!restore(preference)) {
			resetUpcoming();
		}
		
		if (currentTrack != null) {
			pushHistory(currentTrack);
		}
	}

	public PlayQueue(List<Track> playlist, Track currentTrack, int maxHistory) {
		this(playlist, "", currentTrack, maxHistory);
	}
	
	/**
	 * Blank entries and indices outside the playlist are skipped. A non-numeric entry makes
	 * Integer.parseInt throw, and the exception propagates out of restore.
	 */
	private void parseIndices(List<Track> out, String field) {
		for (String entry : field.split(",")) {
			if (StringUtils.isEmpty(entry)) continue;
			
			int index = Integer.parseInt(entry);
			if (index < 0 || index >= playlist.size()) continue;
			out.add(playlist.get(index));
		}
	}
	
	private void writeIndices(List<Track> in, StringBuilder field) {
		boolean first = true;
		for (Track track : in) {
			if (first) first = false;
			else field.append(',');
			// indexOf returns the first match, so duplicates all save the same index. A track not
			// in the playlist saves -1, which parseIndices drops on restore.
			field.append(playlist.indexOf(track));
		}
	}
	
	public void resetUpcoming() {
		upcoming.clear();
		upcoming.addAll(playlist);
	}
	
	public void addUpcoming(Collection<? extends Track> tracks) {
		upcoming.addAll(tracks);
	}
	
	/**
	 * Removes every history occurrence and moves position down for each one before it, so the
	 * cursor still points at the same entry. upcoming loses only its first match.
	 */
	public void removeTrack(Track track) {
		while (history.contains(track)) {
			int index = history.indexOf(track);
			if (index < position) position--;
			history.remove(index);
		}
		upcoming.remove(track);
	}

	public boolean restore(String data) {
		if (StringUtils.isEmpty(data)) return false;
		String[] fields = data.split(";");
		// The format is upcoming;history;position, for example "2,0;1;0" for upcoming [t2, t0],
		// history [t1] and position 0. String.split drops trailing empty fields, and anything that
		// does not split into exactly three is rejected before any state changes.
		if (fields.length != 3) return false;

		clear();
		
		// restore upcoming queue
		parseIndices(upcoming, fields[0]);
		
		// restore history
		parseIndices(history, fields[1]);
		
		// restore position
		position = Integer.parseInt(fields[2]);
		// Capped at the history size.
		if (position > history.size()) position = history.size();
		
		return true;
	}
	
	public void clear() {
		upcoming.clear();
		history.clear();
		position = 0;
	}
	
	/**
	 * Pushes the track onto the history unless it is already at the current
	 *  position, then trims the history to its maximum length.
	 */
	public void pushHistory(Track track) {
		if (track != null) {
			Track prev = history.size() > position ? history.get(position) : null;
			if (prev == null || prev != track) {
				history.addFirst(track);
				position = 0;
			}
			// remove the track from the upcoming queue
			if (position == 0) upcoming.remove(track);
		}
		
		while (history.size() > maxHistory) history.removeLast();
	}
	
	public int size() {
		return upcoming.size() + position;
	}
	
	/**
	 * Moves the cursor toward newer entries. At the newest entry it returns a random upcoming
	 * track without removing it, or null when the pool is empty.
	 */
	public Track previous() {
		if (position > history.size()) position = history.size();
		if (position > 0) return history.get(--position);
		if (upcoming.size() == 0) return null;
		return upcoming.get(random.nextInt(upcoming.size()));
	}
	
	/**
	 * Moves the cursor toward older entries and returns null at the oldest, leaving position
	 * unchanged.
	 */
	public Track next() {
		if (position < history.size() - 1) 
			return history.get(++position);
		return null;
	}

	public String serialize() {
		StringBuilder data = new StringBuilder();
		writeIndices(upcoming, data);
		data.append(';');
		writeIndices(history, data);
		data.append(';');
		data.append(position);
		return data.toString();
	}
}
