package abbi.io.abbisdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;

public class CtaClickListener implements View.OnClickListener{

    MessageFragment fragment;

    PromotionMode mode;

    public CtaClickListener(MessageFragment fragment, PromotionMode mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        // These defaults (-1 ids and "CLOSE") are what gets tracked when no promotion matches the
        // tag or a lookup step throws.
        Long promotionId = -1L;
        Long ctaId = -1L;
        String cta = "CLOSE";
        try {

            // The view's tag under CtaManager.eventCodeKey must be a String, otherwise the cast
            // throws and only the defaults are tracked.
            JSONObject promo = CtaManager.getInstance().getPromotion((String)view.getTag(CtaManager.eventCodeKey));
            if (promo != null) {
                cta = promo.optString("cta");
                ctaId = promo.optLong("cta_id");
                promotionId = promo.optLong("promotionID");
            } else {
                cta = "CLOSE";
            }

            if (cta.startsWith("abbi://")) {
                cta = cta.replace("abbi://", "");
                // abbi:// links are not opened as URLs
            } else {
                if (!cta.equals("CLOSE")) {
                    handleUrlClick(cta);
                }
            }
        } catch (Exception e) {
            SdkLog.logWithLevel("Could not process clk : " + e.getLocalizedMessage(), CtaClickListener.class.getName(), LogLevel.ERROR);
        } finally {
            if (fragment != null) {
                closeFragment();
            }

            // Clicks made while preview data is loaded are not tracked.
            if (! PromotionManager.getInstance().hasPreviewData()){
                CtaManager.getInstance().trackClick(promotionId, ctaId, cta);
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application context,
     * not an activity.
     */
    private void handleUrlClick(String url) {
        Intent i;
        try {
            SdkLog.logWithLevel("handleUrlClick ["+url+"]", CtaClickListener.class.getName(), LogLevel.INFO);

            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ABBI.getApp().startActivity(i);
        } catch (ActivityNotFoundException e) {
            if (url.startsWith("market://")) {

                if (url.startsWith("market://details")) {
                    url = url.replace("market://", "http://play.google.com/store/apps/");
                }

                if (url.startsWith("market://search")){
                    url = url.replace("market://", "http://play.google.com/store/");
                }

                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If this second launch also fails, the exception leaves this method and is logged
                // by onClick's catch.
                ABBI.getApp().startActivity(i);
            } else {
                SdkLog.logWithLevel("Bad URL, could not handle  : " + e.getLocalizedMessage(), CtaClickListener.class.getName(), LogLevel.INFO);
            }
        }
    }

    /**
     * Besides hiding the fragment, this resets the shake count kept by CaptureModeController.
     */
    private void closeFragment(){
        fragment.getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).hide(fragment).commit();
        CaptureModeController.getInstance().resetShakeCount();
    }
}
