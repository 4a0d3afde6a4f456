/*
 * Runnable that fades a VariablesTestFragment in over the current activity's content, unless a
 * fragment under the same tag is already there.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Adds the variables-test fragment over the current activity, once.
 */
class VariableTestStarter implements Runnable
{
    final CaptureModeController controller;

    VariableTestStarter(CaptureModeController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        // Needs a current activity; without one, getCurrentActivity gives null and this call
        // throws.
        FragmentManager manager = StatsTracker.getInstance().getCurrentActivity().getFragmentManager();
        Fragment prev = manager.findFragmentByTag("variables_test_fragment");
        if (prev == null)
        {
            VariablesTestFragment testFragment = VariablesTestFragment.newInstance();
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            manager.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).add(android.R.id.content, testFragment, "variables_test_fragment").commitAllowingStateLoss();
        }
    }
}
