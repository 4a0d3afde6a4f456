package abbi.io.abbisdk;

import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a click on each touch release. Returning false leaves the touch unconsumed so the
 * WebView still receives it.
 */
class PromotionClickListener implements View.OnTouchListener{

    final WebViewPromotionView owner;
    final private long promotionId;

    PromotionClickListener(WebViewPromotionView owner, final long promotionId) {

        this.owner = owner;

        this.promotionId = promotionId;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            StatsTracker.getInstance().sendPromoClick(promotionId, (long)PromoStatus.OK.ordinal(), "mob_fox_ad_click");
            return false;
        }
        return false;
    }
}
