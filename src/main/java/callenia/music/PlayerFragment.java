/*
 * Drives the now-playing screen. It inflates a skinned layout, wires its buttons, seek bar and
 * rating bar to the PlaybackManager, and shows time, track counter, cover art and lyrics. While
 * resumed it listens for three broadcasts that refresh play state, track info and the playlist
 * counter. The runnable lyricUpdater refreshes time, seek bar and lyric highlight, and reposts
 * itself every 100 ms while playing. SeekRepeater turns a long press on next or previous into
 * repeated seeks.
 */
package callenia.music;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.List;

import callenia.core.ResourceResolver;
import callenia.core.StringUtils;
import callenia.core.widget.FlipView;

public class PlayerFragment extends Fragment implements OnSeekBarChangeListener {
	private final Handler handler = new Handler();
	
	/**
	 * Assumes the host activity is Main; the cast fails otherwise.
	 */
	private Main getMainActivity() {
		return (Main) getActivity();
	}
	
	/**
	 * Null once the fragment is detached, and callers treat a null service as nothing to update.
	 */
	private MediaService getService() {
		if (getActivity() == null) return null;
		return ((Main)getActivity()).service;
	}
	
	private PlaybackManager getPlayer() {
		return getMainActivity().getAppState();
	}

    private ResourceResolver getSkin() {
        return getMainActivity().skinHelper;
    }

	private SeekBar seekBar;
	private RatingBar ratingBar;

	private TextView timeText;
	private TextView numberText;
	private TextView titleText;
	private TextView artistText;
	private TextView lyricText;
	private ImageView coverImage;
	private ImageButton playPauseButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton shuffleButton;
	private ImageButton repeatButton;
	private ImageButton lyricButton;
    /**
     * Drawable 0 is the play image and 1 the pause image, matching showDrawable(isPlaying ? 1 :
     * 0).
     */
    private DrawableCycler playPauseToggle;
    private PowerButtonTransition nextTransition;
    private PowerButtonTransition prevTransition;
    private PowerButtonTransition lyricTransition;
    private FlipView flipView;

    /**
     * Timed lyric markers from the player, or null for untimed lyrics. lyricIndex is the
     * highlighted marker, and -1 before the first highlight.
     */
    private List<Marker> lyricLines;
    private int lyricIndex;
	/**
	 * The same span object is used for every highlight: setting it again on the same text moves it
	 * instead of adding another. Its colour is the lyric view's default text colour, set in
	 * onCreateView.
	 */
	private ForegroundColorSpan highlightSpan = null;

	private void showTime(int currentMillis, int totalMillis) {
		timeText.setText(MusicUtils.formatDuration(currentMillis) + " / " + MusicUtils.formatDuration(totalMillis));
	}
	
	/**
	 * With 10 tracks, shuffling at shuffle position 3 shows "7 / 10", and not shuffling at index 4
	 * shows "5 / 10". With no current track the counter reads "0 / 10".
	 */
	public static String trackCounterText(PlaybackManager player) {
		int current = 0;
		if (player.getCurrentTrack() != null) {
			if (player.isShuffling()) {
				current = player.getTrackCount() - player.getShufflePosition();
			} else {
				current = player.getCurrentIndex() + 1;
			}
		}
		
		return current + " / " + player.getTrackCount();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags update the time here; progress set by code comes from lyricUpdater, which
		// already calls showTime.
		if (fromUser && getService() != null) {
			showTime(progress, getService().getDuration());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the periodic refresh so it does not move the thumb away from the user's finger.
		handler.removeCallbacks(lyricUpdater);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Removed again before updateProgress reposts the runnable, so only one refresh loop stays
		// pending.
		handler.removeCallbacks(lyricUpdater);
		if (getService() != null) getService().seekTo(seekBar.getProgress());
		updateProgress();
	}

    private void updateHint() {
        // The hint sits in front of the cover while the playlist is empty. Once tracks exist it is
        // removed and the cover shown again, and the lookup stops it being added twice.
        View old = getView().findViewById(android.R.id.hint);
        if (getPlayer().getTrackCount() > 0) {
            if (old != null) {
                ((ViewGroup) old.getParent()).removeView(old);
                coverImage.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (old != null) return;
        coverImage.setVisibility(View.INVISIBLE);

        View v;
        // If the skin fails to inflate the hint or set its tip, any exception falls back to the
        // app's own layout, which leaves the tip text unset.
        try {
            v = getSkin().inflate(null, R.layout.view_player_hint);
            TextView tip = (TextView) v.findViewById(android.R.id.message);
            tip.setText(getText(R.string.player_tip));
        } catch (Exception ex) {
            v = View.inflate(getActivity(), R.layout.view_player_hint, null);
        }
        ((ViewGroup) coverImage.getParent()).addView(v, 0, coverImage.getLayoutParams());
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_tip);
        v.findViewById(android.R.id.icon).startAnimation(animation);
    }

	private void updateShuffleIcon() {
        ResourceResolver skin = getSkin();
		shuffleButton.setImageDrawable(skin.getDrawable(getPlayer().isShuffling() ?
				R.drawable.toggle_shuffle_on : R.drawable.toggle_shuffle_off));
	}
	
	private void updateRepeatIcon() {
        ResourceResolver skin = getSkin();
		// Mode 1 shows repeat-all, 2 shows repeat-one, and any other value shows repeat-off.
		switch (getPlayer().getRepeatMode()) {
            case 1:
                repeatButton.setImageDrawable(skin.getDrawable(R.drawable.toggle_repeat_all));
                break;

            case 2:
                repeatButton.setImageDrawable(skin.getDrawable(R.drawable.toggle_repeat_one));
                break;

            default:
                repeatButton.setImageDrawable(skin.getDrawable(R.drawable.toggle_repeat_off));
                break;
		}
	}

	/**
	 * Seeks by a step every 100 ms while a long press lasts. running means a repost is pending.
	 * seeking stays true after the finger lifts, so the click that follows a long press does not
	 * also skip tracks; the next touch-down clears it.
	 */
	private class SeekRepeater {
		private int step;
		private boolean seeking = false;
		private boolean running = false;
		
		private final Runnable stepRunnable = new Runnable() {
			@Override
			public void run() {
				if (getService() != null) {
					int pos = getService().getCurrentPosition();
					getService().seekTo(pos + step);

					// The step grows 5% per tick, truncated to int, until it reaches a twentieth
					// of the duration. For 200000 ms the cap is 10000, and a step of 200 goes 210,
					// 220, 231, 242.
					if (Math.abs(step) < getService().getDuration() / 20)
						step *= 1.05;

					// While paused, lyricUpdater's loop is not running, so the screen is refreshed
					// here.
					if (!getPlayer().isPlaying())
						updateProgress();
				}
				if (running) handler.postDelayed(this, 100);
			}
		};
		
		public void startRepeat(int step) {
			// A second long press while running keeps the first step size.
			if (running) return;
			this.step = step;
			this.running = true;
			this.seeking = true;
			// The first seek happens at once, and later ones follow every 100 ms.
			stepRunnable.run();
		}
		
		public boolean isRepeating() {
			return this.seeking;
		}
		
		public void stopRepeat() {
			cancelPending();
			this.seeking = false;
		}
		
		public void cancelPending() {
			if (!running) return;
			running = false;
			handler.removeCallbacks(stepRunnable);
		}
	}

	private void updatePlayState() {
		updateProgress();
		playPauseToggle.showDrawable(getPlayer().isPlaying() ? 1 : 0);
	}
	
	private final SeekRepeater seekRepeater = new SeekRepeater();
	
	/**
	 * This receiver and the two below are registered in onResume and unregistered in onPause.
	 */
	private final BroadcastReceiver playStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			updatePlayState();
		}
	};
	
	private void updateTrackText() {
		numberText.setText(trackCounterText(getPlayer()));
	}
	
	private void updateTrackInfo() {
		updateTrackText();

		Track current = getPlayer().getCurrentTrack();
		
		if (current != null) {
			// Loads the track's details before its title, artist and rating are read.
			current.ensureLoaded(getActivity());
			titleText.setText(current.getTitle());
			artistText.setText(current.getArtist());
			ratingBar.setRating(current.getRating());
			ratingBar.setEnabled(true);
		} else {
			titleText.setText(null);
			artistText.setText(null);
			ratingBar.setRating(0);
			ratingBar.setEnabled(false);
		}

        // Cover art is replaced only when loadArtwork returns true; a null bitmap falls back to
        // the skin's default cover.
        if (getPlayer().loadArtwork()) {
            Bitmap albumCover = getPlayer().getArtwork();

            if (albumCover != null) {
                coverImage.setImageBitmap(albumCover);
            } else {
                coverImage.setImageDrawable(getSkin().getDrawable(R.drawable.album_cover_default));
            }
        }

		// Lyrics, the lyric index and the lyric button likewise change only when fetchLyrics
		// returns true.
		if (getPlayer().fetchLyrics()) {
            lyricLines = getPlayer().getLyricLines();
            // The highlight search restarts before the first line for new lyrics, so the first
            // line counts as a change and gets the highlight.
            lyricIndex = -1;
            String lyric = getPlayer().getLyricsText();

            if (lyric != null) {
                if (lyricText != null) {
                    // Plain-text lyrics are shown as they are, and others are parsed as HTML. Timed
                    // lyrics need a SPANNABLE buffer because highlightLyric casts the text to
                    // Spannable.
                    lyricText.setText(
                            getPlayer().isLyricsPlainText() ? lyric : Html.fromHtml(lyric),
                            lyricLines == null ? TextView.BufferType.NORMAL : TextView.BufferType.SPANNABLE);
                    // Untimed lyrics use the highlight colour at full strength. Timed lyrics keep
                    // its RGB with alpha set to 0x88, so only the highlighted span is opaque; for
                    // example 0xFF336699 becomes 0x88336699.
                    lyricText.setTextColor(lyricLines == null ?
                            highlightSpan.getForegroundColor() :
                            highlightSpan.getForegroundColor() & 0x00FFFFFF | 0x88000000);
                }
            } else {
                if (lyricText != null) {
                    lyricText.setText(null);
                }

                // With no lyrics the flip view is reset.
                if (flipView != null) flipView.reset();
            }

            if (lyricButton != null) {
                lyricButton.setVisibility(lyric == null ? View.INVISIBLE : View.VISIBLE);
            }
        }

		// Refreshes time and seek bar for the new track and restarts the refresh loop if playing.
		updateProgress();
    }
	
	private final BroadcastReceiver trackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTrackInfo();
		}
	};
		
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTrackText();
			updateHint();
		}
	};
	
	/**
	 * Runs one refresh at once. The runnable reposts itself while playing, so this also restarts
	 * the loop after playback resumes.
	 */
	public void updateProgress() {
		lyricUpdater.run();
	}

    /**
     * Returns a bit mask for the flip view. For the lyric view, 1 is set when scrolled to the top,
     * 2 when at or past the bottom, and 12 always. The cover returns 15 when the lyrics are not
     * blank, and anything else returns 0.
     */
    private final FlipView.OnCanFlipListener canFlipListener = new FlipView.OnCanFlipListener() {
        @Override
        public int canFlip(View v) {
            if (v == lyricText) {
                int scroll = 0;
                // Maximum scroll, which is the bottom of the last line minus the view height. For
                // 1200 px of text in a 400 px view that is 800, so scrollY 0 yields 1 | 12 = 13.
                int lastLine = lyricText.getLayout().getLineTop(lyricText.getLineCount()) - lyricText.getHeight();
                if (lyricText.getScrollY() == 0) scroll |= 1;
                if (lyricText.getScrollY() >= lastLine) scroll |= 2;

                return scroll | 12;
            }

            if (v == coverImage) {
                if (!StringUtils.isBlank(lyricText.getText().toString())) return 15;
            }

            return 0;
        }
    };
		
	private final Runnable lyricUpdater = new Runnable() {
        // Starts from the last highlighted marker, steps back while a marker's time is after pos,
        // then forward while the next marker's time is before pos. With times 0, 5000 and 9000,
        // lyricIndex -1 and pos 6000, the forward walk moves to 0, then to 1, and stops because
        // 9000 is not before 6000.
        private void highlightLyric(int pos) {
            if (lyricLines == null || lyricLines.size() == 0) return;
            if (lyricText == null) return;

            int index = lyricIndex;

            if (index >= lyricLines.size()) index = lyricLines.size() - 1;
            while (index > 0 && lyricLines.get(index).getTime() > pos) index--;
            while (index < lyricLines.size() - 1 && lyricLines.get(index + 1).getTime() < pos) index++;

            // When the line is unchanged the span is left alone, so the text is not touched every
            // 100 ms.
            if (index == lyricIndex) return;

            lyricIndex = index;

            // The highlighted text runs from the previous marker's character index, or 0 for the
            // first marker, up to this marker's index.
            int start = lyricIndex > 0 ? lyricLines.get(lyricIndex - 1).getIndex() : 0;
            int end = lyricLines.get(lyricIndex).getIndex();

            // highlight current lyric line
            ((Spannable) lyricText.getText()).setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

		@Override
		public void run() {
			// Without a service the time, seek bar and highlight stay as they are.
			if (getService() != null) {
				int currentMillis = getService().getCurrentPosition();
				int totalMillis = getService().getDuration();
				showTime(currentMillis, totalMillis);
				seekBar.setMax(totalMillis);
				seekBar.setProgress(currentMillis);

                highlightLyric(currentMillis);
			}
			// The loop stops only when a service exists and playback is paused; without a service
			// it keeps polling every 100 ms.
			if (getService() != null && !getPlayer().isPlaying()) return;
			handler.postDelayed(this, 100);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ResourceResolver r = getSkin();
		View view;
		// Small landscape screens get a separate layout, and both come from the skin.
		if (MusicUtils.isLandscapeSmallScreen(getActivity())) {
			view = r.inflate(container, R.layout.view_player_land);
		} else {
			view = r.inflate(container, R.layout.view_player);
		}
		
		int statusBarHeight = MusicUtils.getStatusBarHeight(getActivity());
		// Top padding equal to the status-bar height keeps the content below the status bar.
		view.setPadding(0, statusBarHeight, 0, 0);
		
		// Each id is passed through the skin's resolve, and the result is the id looked up in the
		// inflated view.
		playPauseButton = (ImageButton) view.findViewById(r.resolve(R.id.btn_playpause));
		nextButton = (ImageButton) view.findViewById(r.resolve(R.id.btn_next));
		prevButton = (ImageButton) view.findViewById(r.resolve(R.id.btn_prev));
		shuffleButton = (ImageButton) view.findViewById(r.resolve(R.id.btn_shuffle));
		repeatButton = (ImageButton) view.findViewById(r.resolve(R.id.btn_repeat));
		lyricButton = (ImageButton) view.findViewById(r.resolve(R.id.btn_lyric));
		seekBar = (SeekBar) view.findViewById(r.resolve(R.id.seekbar));
		seekBar.setOnSeekBarChangeListener(this);
        ratingBar = (RatingBar) view.findViewById(r.resolve(R.id.rating));

        Drawable playButton = r.getDrawable(R.drawable.btn_play);
        Drawable pauseButton = r.getDrawable(R.drawable.btn_pause);
        playPauseToggle = new DrawableCycler(playPauseButton, playButton, pauseButton);
        prevTransition = new PowerButtonTransition(prevButton);
        nextTransition = new PowerButtonTransition(nextButton);
        lyricTransition = new PowerButtonTransition(lyricButton);
		
		timeText = (TextView) view.findViewById(r.resolve(R.id.time));
		numberText = (TextView) view.findViewById(r.resolve(R.id.number));
		titleText = (TextView) view.findViewById(r.resolve(R.id.title));
		artistText = (TextView) view.findViewById(r.resolve(R.id.artist));
        coverImage = (ImageView) view.findViewById(r.resolve(R.id.cover));
        flipView = (FlipView) view.findViewById(r.resolve(R.id.flipper));
        // lyricButton, flipView and lyricText are checked for null before the listener and span
        // setup below.
        lyricText = (TextView) view.findViewById(r.resolve(R.id.lyric));
		
		playPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping while playing calls stopPlayback.
				if (getPlayer().isPlaying())
					getPlayer().stopPlayback();
				else
					getPlayer().play();

                // The icon follows the player's state after the call, then cross-fades over 500
                // ms.
                playPauseToggle.showDrawable(getPlayer().isPlaying() ? 1 : 0);
                playPauseToggle.crossFade(500);
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The skip is left out when this click ends a long-press seek.
				if (!seekRepeater.isRepeating())
					getPlayer().skipToNext();

                nextTransition.animate(500);
			}
		});
		
		nextButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false lets the click listener run on release too, which is why onClick
				// checks isRepeating.
				seekRepeater.startRepeat(200);
				return false;
			}
		});
		
		nextButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touch-down clears the flag from any earlier long press, so a plain tap skips.
				// Touch-up only cancels the pending seeks.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					seekRepeater.stopRepeat();
				if (event.getAction() == MotionEvent.ACTION_UP)
					seekRepeater.cancelPending();
				return false;
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!seekRepeater.isRepeating()) {
					// rewindIfNeeded is tried first, and only when it returns false does the
					// player go to the previous track.
					if (!getPlayer().rewindIfNeeded()) {
						getPlayer().skipToPrevious();
					}
				}

                prevTransition.animate(500);
			}
		});
		
		prevButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Backward seeking starts with a larger step than forward seeking: -300 ms against
				// 200 ms.
				seekRepeater.startRepeat(-300);
				return false;
			}
		});
		
		prevButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					seekRepeater.stopRepeat();
				if (event.getAction() == MotionEvent.ACTION_UP)
					seekRepeater.cancelPending();
				return false;
			}
		});
		
		shuffleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getPlayer().setShuffle(!getPlayer().isShuffling());
				updateShuffleIcon();
			}
		});

		repeatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles 0 to 1 to 2, and sends 2 or any other value back to 0.
				int repeatMode = 0;
				switch (getPlayer().getRepeatMode()) {
					case 0:
						repeatMode = 1;
						break;
						
					case 1:
						repeatMode = 2;
						break;
				}
				getPlayer().setRepeatMode(repeatMode);
				updateRepeatIcon();
			}
		});
		
		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Only user changes are stored, since setRating in updateTrackInfo also fires this
				// listener with fromUser false. The bar is disabled when there is no current
				// track.
				if (fromUser) {
					Track track = getPlayer().getCurrentTrack();
					RatingDatabase db = RatingDatabase.getInstance(getActivity());
					// Stored as an int keyed by file path, so 3.5 stars is saved as 3. The
					// player's cached track is then invalidated, and a file_info_changed broadcast
					// carries the path in its file extra.
					db.setRating(track.getPath(), (int) rating);
					getPlayer().invalidateTrack(track.getPath());
					
					Intent i = new Intent("callenia.music.file_info_changed");
					i.putExtra("file", track.getPath());
					getActivity().sendBroadcast(i);
				}
			}
		});

        if (lyricButton != null) {
            lyricButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    flipView.flip(1);
                    lyricTransition.animate(500);
                }
            });
        }

        if (flipView != null) flipView.setOnCanFlipListener(canFlipListener);

        if (lyricText != null) highlightSpan = new ForegroundColorSpan(lyricText.getTextColors().getDefaultColor());
		
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(lyricUpdater);
		// Unregisters each receiver registered in onResume. The two methods must stay paired,
		// because unregistering a receiver that is not registered throws.
		getActivity().unregisterReceiver(playStatusReceiver);
		getActivity().unregisterReceiver(trackReceiver);
		getActivity().unregisterReceiver(playlistReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(playStatusReceiver, new IntentFilter("callenia.music.playstatus_changed"));
		getActivity().registerReceiver(trackReceiver, new IntentFilter("callenia.music.track_changed"));
		getActivity().registerReceiver(playlistReceiver, new IntentFilter("callenia.music.playlist_changed"));
		
		// Broadcasts missed while paused are made up for by refreshing everything, and
		// updatePlayState also restarts the refresh loop.
		updatePlayState();
		updateTrackInfo();
		updateShuffleIcon();
		updateRepeatIcon();
        updateHint();
	}
}
