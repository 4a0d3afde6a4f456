/*
 * Handles the Add View button. It sends the label typed into the dialog's input to StatsTracker as
 * a captured view. It then removes the dialog fragment with a fade, whether or not sending
 * succeeded.
 */
package abbi.io.abbisdk;

import android.view.View;
import android.widget.EditText;

public class AddViewClickListener implements View.OnClickListener {
    private final EditText input;

    AddViewFragment fragment;

    public AddViewClickListener(AddViewFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }


    @Override
    public void onClick(View v) {

        try {

            StatsTracker.getInstance().sendCaptureView(input.getText().toString());

        } catch (Exception e) {
            SdkLog.logWithLevel("Could not process clk : "+e.getLocalizedMessage(), AddViewClickListener.class.getName(), LogLevel.ERROR);
        } finally {
            // Removal sits in finally so that a failed send still closes the dialog. A null
            // fragment skips it.
            if (fragment != null) {
                fragment.getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .remove(fragment)
                        .commit();
            }
        }

    }
}
