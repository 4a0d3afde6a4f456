/*
 * Tracks detected pitches against an ordered list of string views and decides which string is
 * being tuned. Pitch results arrive through onPitch. In single-string mode the nearest reference
 * note is found and the offset and frequency go to listeners; once a string stays in tune long
 * enough, the tuner steps to the previous index and wraps to the last. In all-strings mode each
 * string gets its own value and moves its pick instead. Touches arrive through onStringSelected,
 * and the selection methods reset currentIndex and hitCount together.
 */
package com.quavefen.tunerlib.tuner;

import android.util.Log;

import com.quavefen.tunerlib.listener.OffsetListener;
import com.quavefen.tunerlib.listener.StringSelectListener;
import com.quavefen.tunerlib.listener.TuningListener;
import com.quavefen.tunerlib.view.StringView;
import com.quavefen.tunerlib.fragment.MainFragment;
import com.quavefen.tunerlib.pitch.OnPitchListener;
import com.quavefen.tunerlib.pitch.PitchProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Tuner implements OnPitchListener, StringSelectListener {
    /**
     * String views in tuning order; list position is the index used by currentIndex and by the
     * per-string values in all-strings mode.
     */
    private ArrayList strings;
    private boolean manualMode = false;
    private boolean allStringsMode = false;

    private int currentIndex;
    /**
     * Count of in-tune readings for the current string; reset to zero on every change of string.
     */
    private int hitCount = 0;

    private List<OffsetListener> offsetListeners = new ArrayList<OffsetListener>();
    private List<TuningListener> frequencyListeners = new ArrayList<TuningListener>();


    /**
     * Registers the tuner as each view's touch-selection listener; currentIndex starts at 0 until
     * resetToHighest or a selection moves it.
     */
    public Tuner(ArrayList strings) {
        this.strings = strings;
        for (final StringView stringView : (ArrayList<StringView>) strings) {
            stringView.setStringListener(this);
        }
    }

    // name of the reference note closest to the given frequency
    private String nearestNoteName(double frequency) {
        // Scans for the first reference above the frequency, treating the array as ascending, then
        // returns the closer of it and its predecessor, with a tie going to the lower one. For
        // references 100 and 110, a reading of 106 is 4 from 110 and 6 from 100, so the name for
        // 110 is returned. A reading below the first entry gives the first name, and one above all
        // entries gives the last.
        for (int i = 0; i < MainFragment.STRING_FREQUENCIES.length; i++) {
            if (frequency < MainFragment.STRING_FREQUENCIES[i]) {
                if (i == 0) {
                    return MainFragment.STRING_NAMES[i];
                }
                if (Math.abs(frequency - MainFragment.STRING_FREQUENCIES[i])
                        < Math.abs(frequency - MainFragment.STRING_FREQUENCIES[i - 1])) {
                    return MainFragment.STRING_NAMES[i];
                }
                return MainFragment.STRING_NAMES[i - 1];
            }
        }
        return MainFragment.STRING_NAMES[MainFragment.STRING_NAMES.length - 1];
    }

    /**
     * All-strings mode shows no single highlighted string, so the cyan mark is suppressed there.
     */
    private void highlightCurrent() {
        if (!allStringsMode) {
            ((StringView) strings.get(currentIndex)).markTuned();
        }
    }

    private void unhighlightCurrent() {
        ((StringView) strings.get(currentIndex)).clearColor();
    }

    /**
     * Called after a string counts as tuned in automatic mode: moves to the next lower index and
     * clears the hit count; at index 0 it clears the colour and restarts from the last string.
     */
    private void moveToLowerString() {
        if (currentIndex > 0) {
            unhighlightCurrent();
            hitCount = 0;
            ((StringView) strings.get(currentIndex)).clearColor();
            currentIndex -= 1;
            ((StringView) strings.get(currentIndex)).markTuned();
            notifyStringSelected((StringView) strings.get(currentIndex));
            highlightCurrent();
        } else { // last string reached: wrap around to the highest one
            Log.i("Tuner", "***************      last string tuned\t\t****************");
            ((StringView) strings.get(currentIndex)).clearColor();
            resetToHighest();
        }
    }


    /**
     * Selects the last string in the list and notifies listeners; the hit count is cleared so
     * earlier readings don't count toward it.
     */
    public void resetToHighest() {
        currentIndex = strings.size() - 1;
        highlightCurrent();
        notifyStringSelected((StringView) strings.get(currentIndex));
        hitCount = 0;
    }

    @Override
    public void onPitch(PitchProfile pitch) {
        // The whole update runs under the tuner's lock, since it reads and changes currentIndex
        // and hitCount.
        synchronized (this) {
            if (allStringsMode) {
                // One value per string in list order. A positive value moves that string's pick,
                // and the string flashes as tuned only when exactly one value is positive.
                double[] frequencies = pitch.getStringStrengths();
                StringView tunedString = null;
                int count = 0;
                for (int i = 0; i < frequencies.length; i++) {
                    final StringView stringView = (StringView) strings.get(i);
                    double freq = frequencies[i];
                    stringView.setRedPickFreq(freq);
                    if (freq > 0) {
                        tunedString = stringView;
                        count++;
                    }
                }
                if (tunedString != null && count == 1) {
                    tunedString.flashTuned();
                }
            } else {
                double frequency = pitch.getPitch();
                String nearestName = nearestNoteName(frequency);
                // With manual mode on, the detected note takes over the selection; otherwise the
                // current target stays and the nearest string only flashes red.
                if (isManualMode()) {
                    if (!nearestName.toLowerCase(Locale.ENGLISH).equals(
                            ((StringView) strings.get(currentIndex)).getName().toString().toLowerCase(Locale.ENGLISH))) {
                        selectByName(nearestName);
                    }
                } else {
                    if (!nearestName.toLowerCase(Locale.ENGLISH).equals(
                            ((StringView) strings.get(currentIndex)).getName().toString().toLowerCase(Locale.ENGLISH))) {
                        flashStringByName(nearestName);
                    }
                }

                // Computed after any reselection, so the offset is measured against the string
                // that is now current.
                final double offset = frequency - ((StringView) strings.get(currentIndex)).getFrequency();
                for (OffsetListener listener : offsetListeners) {
                    listener.onOffset(offset);
                }

                notifyFrequency(frequency);

                // A reading within .35 Hz adds a hit, and the 18th hit marks the string tuned. A
                // reading more than .7 Hz away takes one hit back, while offsets between the two
                // leave the count unchanged. Because the test is for equality, a manual-mode
                // string that keeps hitting logs only once and does not move on.
                if (((StringView) strings.get(currentIndex)).isTunedTo(frequency)) {
                    Log.i("Tuner", "HIT!!! Far by " + (((StringView) strings.get(currentIndex)).getFrequency() - frequency) + " hertz");
                    hitCount += 1;
                    if (hitCount == 18) {
                        Log.i("Tuner", ((StringView) strings.get(currentIndex)).getName() + " is tuned");
                        if (!isManualMode()) {
                            moveToLowerString();
                        }
                    }
                } else {
                    if (hitCount > 0) {
                        if (Math.abs(offset) > .7) {
                            hitCount--;
                        }
                    }
                }
            }
        }
    }

    private void flashStringByName(String nearestName) {
        for (final StringView stringView : (ArrayList<StringView>) strings) {
            if (stringView.getName().toString().toLowerCase(Locale.ENGLISH).equals(nearestName)) {
                stringView.flashRed();
                break;
            }
        }
    }

    private void selectByName(String name) {
        for (int i = 0; i < strings.size(); i++) {
            if (((StringView) strings.get(i)).getName().name().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
                unhighlightCurrent();
                currentIndex = i;
                hitCount = 0;
                notifyStringSelected((StringView) strings.get(i));
                highlightCurrent();
                break;
            }
        }
    }

    public void addOffsetListener(OffsetListener offsetListener) {
        offsetListeners.add(offsetListener);
    }

    public void addTuningListener(TuningListener frequencyListener) {
        frequencyListeners.add(frequencyListener);
    }

    /**
     * Each listener is called inside its own try block, so one failing listener does not stop the
     * others.
     */
    private void notifyFrequency(double frequency) {
        for (TuningListener listener : frequencyListeners) {
            try {
                listener.onFrequency(frequency);
            } catch (Exception e) {
                Log.e("", e.getLocalizedMessage());
            }
        }
    }


    /**
     * Matches the view by identity, not by note; a view absent from the list changes nothing.
     */
    private void selectString(final StringView stringView) {
        for (int i = 0; i < strings.size(); i++) {
            if (strings.get(i) == stringView) {
                unhighlightCurrent();
                currentIndex = i;
                hitCount = 0;
                notifyStringSelected(stringView);
                highlightCurrent();
                break;
            }
        }
    }

    private void notifyStringSelected(final StringView stringView) {
        for (TuningListener listener : frequencyListeners) {
            try {
                listener.onStringSelected(stringView);
            } catch (Exception e) {
                Log.e("", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Touch selection is ignored while manual mode is on.
     */
    @Override
    public void onStringSelected(StringView stringView) {
        if (!manualMode) {
            selectString(stringView);
        }
    }

    public boolean isManualMode() {
        return manualMode;
    }

    /**
     * Manual mode drops the cyan highlight; leaving it restores the highlight on the current
     * string.
     */
    public void setManualMode(boolean manual) {
        manualMode = manual;
        if (manualMode) {
            unhighlightCurrent();
        } else {
            highlightCurrent();
        }
    }

    public boolean isAllStringsMode() {
        return allStringsMode;
    }

    /**
     * Entering all-strings mode removes the single highlight and builds or shows the three picks
     * on every string; leaving it hides them and brings the highlight back.
     */
    public void setAllStringsMode(boolean checked) {
        allStringsMode = checked;
        if (allStringsMode) {
            unhighlightCurrent();

            for (int i = 0; i < strings.size(); i++) {
                ((StringView) strings.get(i)).createPickImages();
            }
        } else {
            for (int i = 0; i < strings.size(); i++) {
                ((StringView) strings.get(i)).hidePicks();
            }
            highlightCurrent();
        }
    }
}
