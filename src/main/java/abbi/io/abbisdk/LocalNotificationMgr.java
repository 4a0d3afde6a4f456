/*
 * Builds Android notifications from promotion JSON and posts them while the app is in the
 * background and the promotion's filter expression holds. setPromotions stores the promotion map
 * and calls run directly. run walks the keys, and scheduleNotification skips promotions that
 * already have a stored status. For the rest it builds a Notification and hands it to
 * PromotionEvaluator with a NotificationCallback, which posts the notification on a true result.
 * getInstance(Context) must be called first: it sets the context, the notification service and the
 * default icon, and registers NotificationClickReceiver for the broadcast both intents carry.
 */
package abbi.io.abbisdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Iterator;

import org.json.JSONObject;

public class LocalNotificationMgr implements Runnable {

    /**
     * Shared by the content intent, the delete intent and the receiver's IntentFilter, so tapping
     * and dismissing both reach NotificationClickReceiver.
     */
    private static String broadcastAction = "abbi.action.local_notification.BroadcastReceiver";
    private static volatile LocalNotificationMgr instance;
    private static volatile long defaultTimeoutMs = 10000L;
    /**
     * The application's icon, used when the promotion's icon name does not resolve to a resource.
     */
    private static int defaultIcon;
    NotificationManager notificationManager;
    private Context context;
    private JSONObject promotions = null;
    private boolean isEnabled = true;

    private LocalNotificationMgr() {
    }

    /**
     * Only the first call's context is kept and the receiver is registered only once; later calls
     * ignore their argument.
     */
    public static synchronized LocalNotificationMgr getInstance(Context context) {
        if (instance == null) {
            instance = new LocalNotificationMgr();

            instance.context = context;
            instance.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            IntentFilter intentFilter = new IntentFilter(broadcastAction);
            SdkPrefs.getInstance().loadPromos();

            NotificationClickReceiver receiver = new NotificationClickReceiver();
            context.registerReceiver(receiver, intentFilter);
            defaultIcon = context.getApplicationInfo().icon;
        }
        return instance;
    }

    private void scheduleNotification(final String promotionId, final JSONObject promotion) {
        // A non-null stored status means the promotion was already posted through
        // NotificationCallback, so each promotion is shown at most once. A non-numeric id throws
        // NumberFormatException into run's catch, which stops the remaining keys as well.
        if (promotion != null && SdkPrefs.getInstance().getPromoStatus(Long.valueOf(promotionId)) == null) {
            final Notification notification = buildNotification(promotionId, promotion, PromotionMode.DEFAULT);
            if (notification != null) {
                // The notification is built before evaluation, so a build failure skips the
                // evaluation altogether.
                PromotionEvaluator.getInstance().evaluatePromotion("" + promotionId, new NotificationCallback(this, promotionId, notification));
            }
        }
    }

    /**
     * widgets must contain content, icon, ticker and title objects. A missing one causes a
     * NullPointerException that is caught below, and null is returned. PREVIEW mode prefixes the
     * ticker and title with "[PREVIEW] ".
     */
    public Notification buildNotification(String promotionId, JSONObject promotion, PromotionMode mode) {

        Notification notification = null;
        try {
            if (promotion != null) {
                if (promotion != null) {

                    JSONObject widgets = promotion.optJSONObject("widgets");
                    String modeTag = mode == PromotionMode.PREVIEW ? "[PREVIEW] " : "";

                    JSONObject intentData = new JSONObject();
                    intentData.put("cta", widgets.optJSONObject("content").optString("cta"));
                    intentData.put("ctaId", widgets.optJSONObject("content").optLong("cta_id", -1L));
                    // Long.valueOf rejects a non-numeric id here, which also makes the method
                    // return null.
                    intentData.put("promotionId", Long.valueOf(promotionId));

                    Intent intent = new Intent(broadcastAction);
                    intent.putExtra("abbi.notification.data", intentData.toString());
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    // The promotion id cast to int is the request code, so each promotion gets its
                    // own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing
                    // one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, Long.valueOf(promotionId).intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Carries the same action and data as the content intent, so dismissing the
                    // notification sends the same broadcast as tapping it.
                    Intent deleteIntent = new Intent(broadcastAction);
                    deleteIntent.putExtra("abbi.notification.data", intentData.toString());
                    deleteIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this.context, Long.valueOf(promotionId).intValue(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Reads the singleton's context, which is the same object as this.context
                    // because only one instance is ever created.
                    String packageName = instance.context.getPackageName();
                    String iconStr = widgets.optJSONObject("icon").optString("text");
                    StringBuilder iconNameBuilder = new StringBuilder();
                    if (packageName != null) {
                        iconNameBuilder.append(packageName);
                        iconNameBuilder.append(":");
                    }
                    if (iconStr != null) {
                        iconNameBuilder.append(iconStr);
                    }
                    // The name is resolved as "package:" plus the icon text, so the icon text must
                    // include a resource type, such as drawable/ic_promo. A result of 0 means no
                    // match and selects the default icon.
                    int iconRes = instance.context.getResources().getIdentifier(iconNameBuilder.toString(), null, null);
                    if (iconRes <= 0) {
                        iconRes = defaultIcon;
                    }

                    Notification.Builder notificationBuilder = new Notification.Builder(this.context)
                            .setSmallIcon(iconRes)
                            .setTicker(modeTag + widgets.optJSONObject("ticker").optString("text"))
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(modeTag + widgets.optJSONObject("title").optString("text"))
                            .setContentText(widgets.optJSONObject("content").optString("text"))
                            .setContentIntent(pendingIntent)
                            .setDeleteIntent(deletePendingIntent)
                            .setAutoCancel(true);
                    notification = notificationBuilder.build();

                    SdkLog.logWithLevel("Local Notification created : " + promotion.opt("_id"), LocalNotificationMgr.class.getName(), LogLevel.ERROR);

                } else {
                    SdkLog.logWithLevel("===ABBI ERR Failed parseNotification : empty content ", LocalNotificationMgr.class.getName(), LogLevel.ERROR);
                }
            } else {
                SdkLog.logWithLevel("===ABBI ERR Failed parseNotification : null promotion", LocalNotificationMgr.class.getName(), LogLevel.ERROR);
            }

        } catch (Exception e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed to initparseNotification " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
        return notification;
    }

    /**
     * Posts only while the app is in the background, except that a negative id bypasses that
     * check. The notification id is promotionId's int value. A null id throws inside the try and
     * is only logged.
     */
    public void postNotification(Long promotionId, Notification notification) {
        try {
            if (SessionManager.getInstance().isAppInBackground() || promotionId < 0) {
                notificationManager.notify(promotionId.intValue(), notification);
            }
        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to notify promotion : " + promotionId + " , err " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }

    /**
     * Calls run on the caller's thread, so scheduling happens before this method returns.
     */
    public void setPromotions(JSONObject promotions) {
        this.promotions = promotions;
        run();
    }

    @Override
    public void run() {
        SdkLog.log("===ABLocalNotificationMgr : run() , isAppInBackground [" + SessionManager.getInstance().isAppInBackground() + "] , notificationsPromotions [" + (this.promotions != null ? this.promotions.keys() : null) + "]", LocalNotificationMgr.class.getName());
        try {
            // Nothing is scheduled while the app is in the foreground, but promotions stay stored
            // for a later run call.
            if (SessionManager.getInstance().isAppInBackground()) {
                if (promotions != null) {
                    Iterator keys = promotions.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        this.scheduleNotification(key, promotions.optJSONObject(key));
                    }
                }
            }

        } catch (Exception e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed to ABLocalNotificationMgr.run " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }
}
