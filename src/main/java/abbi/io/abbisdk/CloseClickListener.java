/*
 * Close-button handler: it marks the promotion as not visible through ABBI, logs any exception
 * from that call, and then hides the owning fragment with a fade.
 */
package abbi.io.abbisdk;

import android.view.View;

public class CloseClickListener implements  View.OnClickListener {

    MessageFragment fragment;

    public CloseClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        try {
            ABBI.setPromotionVisible(false);

        } catch (Exception e) {
            SdkLog.logWithLevel("Could not process clk : " + e.getLocalizedMessage(), CloseClickListener.class.getName(), LogLevel.ERROR);
        } finally {
            if (fragment != null) {
                fragment.getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).hide(fragment).commit();
            }
        }
    }
}
