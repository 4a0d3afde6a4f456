/*
 * Adds no behaviour to TextView and declares only the Context constructor, so instances are built
 * in code, not inflated from XML.
 */
package com.quavefen.tunerlib.view;

import android.content.Context;
import android.widget.TextView;

/**
 * The label over the head that RightFragment fills with "tighten it", "loosen it" or "tuned".
 */
public class NoteTextView extends TextView {

    public NoteTextView(Context context) {
        super(context);
    }
}
