/*
 * Callback told which string view was selected; string views fire it when touched.
 */
package com.quavefen.tunerlib.listener;

import com.quavefen.tunerlib.view.StringView;

public interface StringSelectListener {

    void onStringSelected(StringView stringView);
}
