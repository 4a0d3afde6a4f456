/*
 * Builds the promotion view for a JSON message. The "cls" string is first mapped to an internal
 * code, and the code then picks the BasePromotionView subclass and its size arguments, each built
 * with the application context from ABBI.getApp(). An unlisted class name, or any exception while
 * mapping or constructing, gives null.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * ViewFactory class is responsible for creating BasePromotionView objects
 */
public class ViewFactory extends Fragment {

    /**
     * This method would create an BasePromotionView object from a given JSONObject
     *
     * @param data This JSONObject describes an object of base-view and associated UI for loading
     */
    public static BasePromotionView createView(JSONObject data, MessageFragment messageFragment, PromotionMode mode) {

        BasePromotionView result = null;

        try {
            // Stays -1 for a "cls" not listed below; no case of the second switch matches -1, so
            // null is returned without a log entry.
            int apiClass = -1;

            // getString throws JSONException when "cls" is missing, which ends in the catch below
            // and a null result.
            switch (data.getString("cls")) {

                case "CUSTOM":
                    apiClass = 5;
                    break;

                case "PROMOTION_BUILDER":
                    apiClass = 6;
                    break;

                case "FBRATE":
                    apiClass = 3;
                    break;

                case "RATE":
                    apiClass = 0;
                    break;

                case "RATESIMPLE":
                    apiClass = 1;
                    break;

                case "SOCIALSIMPLE":
                    apiClass = 2;
                    break;

                case "WEBVIEW":
                    apiClass = 4;
                    break;
            }

            // Code 5, from "CUSTOM", builds a NotificationBarPromotionView, and code 6, from
            // "PROMOTION_BUILDER", builds a CustomPromotionView.
            switch (apiClass) {

                case 0:
                    // The two numbers after messageFragment are fixed per type: 300 and 400 for
                    // RATE and FBRATE, 300 and 200 for RATESIMPLE, 300 and 250 for SOCIALSIMPLE,
                    // and MATCH_PARENT twice for the other three.
                    result = new SimpleRateAppView(ABBI.getApp().getApplicationContext(), data, messageFragment, 300, 400, mode);
                    break;

                case 1:
                    result = new NativeAlertPromotionView(ABBI.getApp().getApplicationContext(), data, messageFragment, 300, 200, mode);
                    break;

                case 2:
                    result = new SocialSimplePromotionView(ABBI.getApp().getApplicationContext(), data, messageFragment, 300, 250, mode);
                    break;

                case 3:
                    result = new LikePromotionView(ABBI.getApp().getApplicationContext(), data, messageFragment, 300, 400, mode);
                    break;

                case 4:
                    result = new WebViewPromotionView(ABBI.getApp().getApplicationContext(), data, messageFragment, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, mode);
                    break;

                case 5:
                    result = new NotificationBarPromotionView(ABBI.getApp().getApplicationContext(), data, messageFragment, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, mode);
                    break;

                case 6:
                    result = new CustomPromotionView(ABBI.getApp().getApplicationContext(), data, messageFragment, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, mode);
                    break;
            }

        } catch (Exception e) {

            // A constructor failure also lands here and is logged at INFO with the JSON text, so
            // callers must expect null even for a listed class.
            SdkLog.logWithLevel(String.format("Failed to init view from JSONObject [%s]: [%s]", data, e.getLocalizedMessage()), ViewFactory.class.getName(), LogLevel.INFO);
            result = null;
        }


        return result;
    }

}
