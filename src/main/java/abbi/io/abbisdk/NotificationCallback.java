/*
 * Receives the filter verdict for one built notification. When the verdict is true, it sends an
 * impression and stores status OK, which makes scheduleNotification skip this promotion from then
 * on. It then posts the notification under the promotion id's int value without postNotification's
 * background check. A false verdict stores nothing, so the promotion can be evaluated again on a
 * later run.
 */
package abbi.io.abbisdk;

import android.app.Notification;

class NotificationCallback
        implements PromotionCallback {
    final LocalNotificationMgr notificationMgr;
    final String promotionId;
    final Notification notification;

    NotificationCallback(LocalNotificationMgr notificationMgr, String promotionId, Notification notification) {
        this.notificationMgr = notificationMgr;
        this.promotionId = promotionId;
        this.notification = notification;
    }

    @Override
    public void onResult(boolean promoValid) {
        if (promoValid) {
            StatsTracker.getInstance().sendPromoImpression(Long.valueOf(this.promotionId));
            SdkPrefs.getInstance().putPromo(Long.valueOf(this.promotionId), PromoStatus.OK);
            this.notificationMgr.notificationManager.notify(Long.valueOf(this.promotionId).intValue(), this.notification);
        }
    }
}
