package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Iterator;

import org.json.JSONObject;

public class NotificationBarPromotionView extends BasePromotionView {


    /**
     * addProperties must run before drawPromotion so the y overrides are in place when the
     * widgets are generated.
     */
    public NotificationBarPromotionView(Context context, JSONObject promotionJson,  MessageFragment fragment, int width, int height, PromotionMode mode) {
        super(context, promotionJson, fragment,  width, height,   true, false, false, mode);
        addProperties();
        drawPromotion();
    }

    /**
     * Each widget is generated with this view's own LayoutParams, cast to
     * RelativeLayout.LayoutParams. A null result from generateView is skipped.
     */
    private void addWidget(JSONObject widgetJSON) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)super.getLayoutParams();
        View widgetView = ViewGenerator.generateView(this.context, fragment, this.config, widgetJSON, lp,mode);
        if (widgetView != null)
            addView(widgetView);
    }

    private void drawPromotion() {

        try {
            // If parseStyle throws ViewStyleException, both applyStyle and drawAllWidgets are
            // skipped, so the view gets no widgets.
            PromotionStyle promotionViewStyle = StyleParser.parseStyle(this.config);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) super.getLayoutParams();
            ViewGenerator.applyStyle(this, layoutParams, this.config, promotionViewStyle,fragment.getCode());
            drawAllWidgets();

        } catch (ViewStyleException e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("Failed process AbbiCustomPromotionView draw"+e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }



    }
    private void drawAllWidgets()
    {
        JSONObject widgetsJSON = this.config.optJSONObject("widgets");
        // Widgets are added in the order the JSONObject key iterator yields them, and later
        // widgets draw above earlier ones.
        Iterator<String> widgetKeys = this.config.optJSONObject("widgets").keys();
        while (widgetKeys.hasNext()) {
            String nextKey=widgetKeys.next();
            addWidget(widgetsJSON.optJSONObject(nextKey));
        }

    }


    private void addProperties()
    {
        try {
            JSONObject widgetsJSON = this.config.optJSONObject("widgets");
            // getJSONObject throws when the widget or its "style" is missing, and the catch only
            // logs. Because "1" is written first, a missing "2" still leaves widget 1's override
            // in place.
            widgetsJSON.getJSONObject("1").getJSONObject("style").put("y", "15px");
            widgetsJSON.getJSONObject("2").getJSONObject("style").put("y", "50px");
        }
        catch (Exception e)
        {
            SdkLog.logWithLevel("Failed to addProperties to ABNotificationBar Promotion", getClass().getName(), LogLevel.ERROR);

        }

    }



}
