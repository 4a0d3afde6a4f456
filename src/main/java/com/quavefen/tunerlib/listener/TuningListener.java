/*
 * Callback for tuner output: the string now being tuned, and each detected frequency in hertz.
 */
package com.quavefen.tunerlib.listener;

import com.quavefen.tunerlib.view.StringView;

public interface TuningListener {
    void onStringSelected(StringView stringView);

    void onFrequency(double frequencyInHertz);
}
