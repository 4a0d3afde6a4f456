/*
 * Callback that positions a text label at the given x and y coordinates.
 */
package com.quavefen.tunerlib.view;

import android.widget.TextView;

public interface LabelPlacer {

    void placeLabel(TextView label, float x, float y);
}
