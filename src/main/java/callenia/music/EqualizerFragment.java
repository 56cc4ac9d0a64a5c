/*
 * Builds a screen for the equalizer, bass boost and virtualizer that the bound MediaService owns.
 * onCreateView inflates the skinned layout, fades the panels to the stored power state and calls
 * initControls, which polls every 100 ms until the host activity's service is connected, then
 * creates one seekbar per equalizer band and wires the power button, strength controls and preset
 * dialog. Each user change is applied to the live effect first and then written to the
 * PlaybackManager's equalizer state, so the two stay in step. Seekbar progress is an offset in
 * millibels from the band's minimum level.
 */
package callenia.music;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import callenia.core.ResourceResolver;
import callenia.core.widget.ValueControl;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class EqualizerFragment extends Fragment {
	private ImageButton powerButton;
	private TextView presetText;
	private LinearLayout bandContainer;
	private ValueControl bassBoostView;
	private ValueControl virtualizerView;
	/**
	 * Every view whose id resolves to the panel id, plus the band container; the power button
	 * fades all of them together.
	 */
	private ArrayList<View> panelViews;
	private PowerButtonTransition powerHelper;
	/**
	 * Indexed by band number and created in initControls once the band count is known, so this and
	 * bandLabels stay null until the service is connected.
	 */
	private SeekBar[] bandSeekBars;
	/**
	 * Copied from getBandLevelRange; every seekbar's max is range[1] - range[0].
	 */
	private short[] bandLevelRange; // index 0 is the minimum level, index 1 the maximum
	private TextView[] bandLabels;

	/**
	 * Applies the chosen preset, where the list position is the preset index, then pulls the
	 * resulting band levels back into the seekbars and labels.
	 */
	private final DialogInterface.OnClickListener presetClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();

			getEqualizer().usePreset((short) which);
			for (short band = 0; band < getEqualizer().getNumberOfBands(); band++) {
				updateBand(band);
			}
			// Set after the bands, whose seekbars may report their new levels as band changes.
			presetText.setText(getEqualizer().getPresetName((short) which));
			// Persists the levels the preset produced, read back from the equalizer rather than
			// from the seekbars.
			getAppState().equalizer.setBands(readBandLevels());
		}
	};

	/**
	 * Returns every descendant of root with the given id; root itself is not tested.
	 */
	private static ArrayList<View> findViewsById(ViewGroup root, int id) {

		return collectViewsById(root, id, new ArrayList<View>());
	}

	/**
	 * Depth first: a child group is searched before the child itself is tested, so matches nested
	 * inside a matching group come before it in the list.
	 */
	private static ArrayList<View> collectViewsById(ViewGroup root, int id, ArrayList<View> list) {
		final int childCount = root.getChildCount();
		for (int index = 0; index < childCount; ++index) {
			final View child = root.getChildAt(index);
			if (child instanceof ViewGroup) {
				collectViewsById((ViewGroup) child, id, list);
			}

			if (child.getId() == id) {
				list.add(child);
			}
		}
		return list;
	}

	private MediaActivity getMediaActivity() {
		return (MediaActivity) getActivity();
	}

	/**
	 * Animates between 20% and full opacity; fill-after keeps the end alpha, so a duration of 0
	 * sets the state at once, as onCreateView does.
	 */
	private void fadeView(View view, boolean fadeIn, int duration) {
		AlphaAnimation anim  = new AlphaAnimation(fadeIn ? 0.2f : 1f, fadeIn ? 1f : 0.2f);
		anim.setDuration(duration);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}

	/**
	 * Moves the band's seekbar to the equalizer's current level, shifted by the minimum so the
	 * lowest level is progress 0; for a range of -1500 to 1500, level 0 becomes progress 1500.
	 */
	private void updateBand(short band) {
		short level = getEqualizer().getBandLevel(band);
		bandSeekBars[band].setProgress(level - bandLevelRange[0]);
		updateBandLabel(band, level);
	}

	/**
	 * Rounds half away from zero with integer division, which truncates toward zero: 250 gives
	 * 300/100 = "+3", -150 gives -200/100 = "-2", and every level from -49 to 50 gives "0".
	 */
	private void updateBandLabel(short band, short level) {
		// from millibel to a rounded decibel string
		String levelString = level > 50 ? "+" + String.valueOf((level + 50) / 100) : String.valueOf((level - 50) / 100);
		bandLabels[band].setText(levelString);
	}

	private String formatCenterFreq(short band) {
		// The decimal separator in the kHz form follows the device locale.
		Locale locale = getResources().getConfiguration().locale;
		// getCenterFreq reports milliHertz, so dividing by 1000 gives whole Hz; 60000 becomes
		// "60Hz", while 14000000 becomes 14000 Hz and is formatted below as "14.0kHz".
		int freq = getEqualizer().getCenterFreq(band) / 1000;

		if (freq < 1000) {
			return String.valueOf(freq) + "Hz";
		}

		// from Hz to kHz
		return String.format(locale, "%.1fkHz", freq / 1000f);
	}

	/**
	 * Null while the fragment is detached; otherwise the activity's service field, which is null
	 * until onServiceConnected runs.
	 */
	private MediaService getMediaService() {
		return getActivity() == null ? null : getMediaActivity().service;
	}

	/**
	 * These effect getters read through the service, so they may only be called once
	 * getMediaService returns non-null.
	 */
	private Equalizer getEqualizer() {
		return getMediaService().getEqualizer();
	}

	private BassBoost getBassBoost() {
		return getMediaService().getBassBoost();
	}

	private Virtualizer getVirtualizer() {
		return getMediaService().getVirtualizer();
	}

	private PlaybackManager getAppState() {
		return getMediaActivity().getAppState();
	}

	private ResourceResolver getSkinHelper() {
		return getMediaActivity().skinHelper;
	}

	/**
	 * Has three outcomes: no service yet schedules a retry, a missing effect closes the activity
	 * with a toast, and otherwise every control is wired and one view per band is added to
	 * bandContainer.
	 */
	private void initControls() {
		if (getMediaService() == null) {
			// The Handler uses the calling thread's looper, here the UI thread, so the retry runs
			// there too.
			Handler handler = new Handler();
			handler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							// A detached fragment stops polling; its next view starts again.
							if (getActivity() != null) initControls();
						}
					},
					100);
		} else if (getEqualizer() == null || getBassBoost() == null || getVirtualizer() == null) {
			// If any of the three effects is null the screen cannot be built, so the activity
			// finishes and a toast explains why.
			getActivity().finish();
			Toast.makeText(getActivity(), getString(R.string.equalizer_failed), Toast.LENGTH_LONG).show();
		} else {
			// Ids inside the skinned band layout are looked up through the resolver, once here,
			// and reused for every band.
			ResourceResolver resolver = getSkinHelper();

			final int barId = resolver.resolve(R.id.seekbar);
			final int numberId = resolver.resolve(R.id.number);
			final int freqId = resolver.resolve(R.id.frequency);

			powerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// toggle power
					boolean newState = !getEqualizer().getEnabled();
					// The equalizer's state alone decides the new value for all three effects, so
					// they switch together even if they differed before.
					getEqualizer().setEnabled(newState);
					getBassBoost().setEnabled(newState);
					getVirtualizer().setEnabled(newState);

					// store state
					getAppState().equalizer.setEnabled(newState);

					// apply to all panel views
					for (View panel : panelViews) {
						fadeView(panel, newState, 300);
					}

					powerHelper.animate(500);
				}
			});

			// Strength changes go to the effect through BassBoostListener; the control starts from
			// the effect's current rounded strength.
			bassBoostView.setOnValueChangeListener(new BassBoostListener());
			bassBoostView.setValue(
					getBassBoost().getRoundedStrength());
			((View) bassBoostView).setVisibility(View.VISIBLE);

			virtualizerView.setOnValueChangeListener(new VirtualizerListener());
			virtualizerView.setValue(
					getVirtualizer().getRoundedStrength());
			((View) virtualizerView).setVisibility(View.VISIBLE);

			// Band count and level range come from the equalizer, so the arrays match whatever
			// bands the device reports.
			short numBands = getEqualizer().getNumberOfBands();
			bandSeekBars = new SeekBar[numBands];
			bandLabels = new TextView[numBands];
			bandLevelRange = getEqualizer().getBandLevelRange();
			for (short band = 0; band < numBands; band++) {
				// Inflated without a parent; the layout params are supplied when it is added
				// below.
				View bandView = getSkinHelper().inflate(null, R.layout.view_equalizer_band);

				// add view to container, weight 1 causes the bands to spread evenly
				bandContainer.addView(bandView, band, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

				// set reference to the level label
				bandLabels[band] = (TextView) bandView.findViewById(numberId);

				// initialize the seekbar
				bandSeekBars[band] = (SeekBar) bandView.findViewById(barId);
				// Progress runs from 0 to max - min; with -1500 to 1500 that is 0 to 3000.
				bandSeekBars[band].setMax(bandLevelRange[1] - bandLevelRange[0]);
				// Set before the listener is attached, so placing the seekbar at the current level
				// neither writes the levels back nor resets the preset text.
				updateBand(band);
				bandSeekBars[band].setOnSeekBarChangeListener(new BandSeekListener(band));

				// set title text (frequency)
				TextView title = (TextView) bandView.findViewById(freqId);
				title.setText(formatCenterFreq(band));
			}

			// The label starts generic; it names a preset only after one is picked in the dialog.
			presetText.setText(getString(R.string.preset));
			presetText.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// -1 leaves no item checked; picking one runs presetClickListener.
							new AlertDialog.Builder(getActivity())
									.setSingleChoiceItems(new PresetAdapter(), -1, presetClickListener)
									.show();
						}
					}
			);
		}
	}

	/**
	 * Reads each band's level from the equalizer itself, so the stored array is exactly what the
	 * effect uses.
	 */
	private short[] readBandLevels() {
		short numBands = getEqualizer().getNumberOfBands();
		short[] levels = new short[numBands];
		for (short band = 0; band < numBands; band++) {
			levels[band] = getEqualizer().getBandLevel(band);
		}
		return levels;
	}

	/**
	 * Views come from the skin's layout, so each id is resolved through the ResourceResolver
	 * before findViewById.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ResourceResolver resolver = getSkinHelper();
		View view = resolver.inflate(container, R.layout.view_equalizer);
		// Top padding of the status bar height keeps the content from starting under it.
		view.setPadding(0, MusicUtils.getStatusBarHeight(getActivity()), 0, 0);
		presetText = (TextView) view.findViewById(resolver.resolve(R.id.preset));
		bandContainer = (LinearLayout) view.findViewById(resolver.resolve(R.id.bands));
		powerButton = (ImageButton) view.findViewById(resolver.resolve(R.id.btn_power));
		powerHelper = new PowerButtonTransition(powerButton);
		bassBoostView = (ValueControl) view.findViewById(resolver.resolve(R.id.bassboost));
		virtualizerView = (ValueControl) view.findViewById(resolver.resolve(R.id.virtualizer));

		// Collects every panel view, then adds the band container so it fades with them.
		panelViews = findViewsById((ViewGroup) view, resolver.resolve(R.id.panel));
		panelViews.add(bandContainer);

		TextView bbText = (TextView) view.findViewById(resolver.resolve(R.id.txt_bassboost));
		// These labels are optional; a layout without them is skipped instead of failing.
		if (bbText != null) {
			bbText.setText(getString(R.string.bassboost));
		}

		TextView vText = (TextView) view.findViewById(resolver.resolve(R.id.txt_virtualizer));
		if (vText != null) {
			vText.setText(getString(R.string.virtualizer));
		}

		// set initial power state	
		boolean enabled = getAppState().equalizer.isEnabled();
		// The stored state is used because the effects may not exist until the service connects;
		// duration 0 applies it without animation.
		for (View v : panelViews)
			fadeView(v, enabled, 0);

		// retries until the service is connected
		initControls();

		return view;
	}

	/**
	 * Lists the equalizer's presets by index, so a list position is also the preset number passed
	 * to usePreset.
	 */
	class PresetAdapter implements ListAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public int getCount() {
			// Read live from the equalizer on each call, which needs the service; the dialog only
			// opens after initControls has wired it.
			return getEqualizer().getNumberOfPresets();
		}

		@Override
		public Object getItem(int position) {
			return getEqualizer().getPresetName((short) position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row; the single-line dropdown layout is itself a TextView, so the
			// cast below holds.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
			}

			((TextView) convertView).setText(getItem(position).toString());

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * Observers are ignored: the preset list is read live and the adapter never signals
		 * changes.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}

	/**
	 * Applies the control's value, cast to short, as virtualizer strength; when strength is
	 * unsupported only a toast appears and nothing is stored.
	 */
	class VirtualizerListener implements ValueControl.OnValueChangeListener {

		@Override
		public void onValueChanged(int value, boolean fromUser) {
			if (getVirtualizer().getStrengthSupported()) {
				getVirtualizer().setStrength((short) value);

				// store state
				getAppState().equalizer.setVirtualizer((short) value);
			} else {
				Toast.makeText(getActivity(), "No strength supported for virtualizer", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same flow as VirtualizerListener, for bass boost strength.
	 */
	class BassBoostListener implements ValueControl.OnValueChangeListener {

		@Override
		public void onValueChanged(int value, boolean fromUser) {
			if (getBassBoost().getStrengthSupported()) {
				getBassBoost().setStrength((short) value);

				// store state
				getAppState().equalizer.setBassBoost((short) value);
			} else {
				Toast.makeText(getActivity(), "No strength supported for bassboost", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * One listener per band; band is fixed at construction and indexes both bandLabels and the
	 * equalizer bands.
	 */
	class BandSeekListener implements SeekBar.OnSeekBarChangeListener {
		private final short band;

		public BandSeekListener(short band) {
			this.band = band;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Reverses the offset used in updateBand: with a minimum of -1500, progress 1800 gives
			// level 300, labelled "+3".
			short level = (short) (bandLevelRange[0] + progress);
			getEqualizer().setBandLevel(band, level);
			// Stores all levels, not just this band, so the saved array always matches the
			// equalizer; this also runs for programmatic setProgress calls such as a preset
			// change.
			getAppState().equalizer.setBands(readBandLevels());
			// A band change means the levels no longer follow a preset, so the label returns to
			// the generic text.
			presetText.setText(getString(R.string.preset));
			updateBandLabel(band, level);
		}
	}
}
