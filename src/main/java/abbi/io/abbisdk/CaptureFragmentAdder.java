/*
 * Runnable that CaptureModeController posts to the UI thread after a screenshot; it adds an
 * AddViewFragment over the current activity's content view.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.app.FragmentManager;

class CaptureFragmentAdder implements Runnable 
{
    final CaptureModeController controller;

    CaptureFragmentAdder(CaptureModeController controller)
    {
        this.controller = controller;
    }
    
    @Override
    public void run() 
    {
    	FragmentManager manager = StatsTracker.getInstance().getCurrentActivity().getFragmentManager();
		Fragment prev = manager.findFragmentByTag("capture_fragment");
		// The tag lookup keeps at most one capture fragment, so while one is attached, later
		// screenshots add nothing.
		if (prev == null)
		{
			AddViewFragment addFragment = AddViewFragment.newInstance();
			manager.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).add(android.R.id.content, addFragment, "capture_fragment").commitAllowingStateLoss();
		}
    }
 }
