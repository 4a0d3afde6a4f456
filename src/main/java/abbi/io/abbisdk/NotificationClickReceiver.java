/*
 * Handles the broadcast sent when a promotion notification is tapped or dismissed. It parses the
 * JSON extra written by buildNotification, records a click through CtaManager, then opens the
 * call-to-action as a URI in a new task. Any failure, such as a missing extra, a non-numeric id or
 * a link that cannot be opened, is swallowed.
 */
package abbi.io.abbisdk;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class NotificationClickReceiver extends BroadcastReceiver {

    private void openUrl(String cta) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(cta));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ABBI.getApp().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //fallback for devices without market
            if (cta.startsWith("market://details")) {
                cta = cta.replace("market://", "http://play.google.com/store/apps/");
            }

            if (cta.startsWith("market://search")) {
                cta = cta.replace("market://", "http://play.google.com/store/");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(cta));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ABBI.getApp().startActivity(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            JSONObject intentData = new JSONObject(intent.getStringExtra("abbi.notification.data"));
            String cta = intentData.optString("cta");
            // ctaId was stored as a long, so optString returns its digits, for example "-1" when
            // the promotion had no cta_id.
            Long ctaId = Long.valueOf(intentData.optString("ctaId"));
            Long promotionId = Long.valueOf(intentData.optString("promotionId"));

            CtaManager.getInstance().trackClick(promotionId, ctaId, "notification");
            // Runs after trackClick, so the click is recorded even when no activity can open the
            // link.
            openUrl(cta);

        } catch (Exception e) {
        }
    }
}
