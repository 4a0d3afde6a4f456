package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAlertPromotionView extends BasePromotionView {
    public NativeAlertPromotionView(Context context, JSONObject promotion, MessageFragment fragment, int width, int height, PromotionMode mode) {
        super(context, promotion, fragment, width, height, true, false, true, mode);
        // buildViews reads this.context, so it has to be set before that call.
        this.context = context;
        buildViews(promotion);
    }

    /**
     * Views are added in this order, so the background lies beneath the content and the buttons.
     * An exception stops the remaining steps but leaves views that were already added in place.
     */
    private void buildViews(JSONObject promotion) {
        try {
            addBackground(promotion);
            addContentView(promotion,0.3);
            addButton1(promotion);
            addButton2(promotion);
        } catch (Exception e) {
            valid=false;
            SdkLog.logWithLevel("Failed to create promotion : "+getClass().getSimpleName(), getClass().getName(), LogLevel.ERROR);
        }
    }

    /**
     * The bottom margin is viewHeight*(1 - yPercent - 0.4), so the content sits in a band 40% of
     * the height tall. With yPercent 0.3 and viewHeight 1000, the top margin is 300 and the bottom
     * margin is 300, so the band runs from y 300 to 700. The side margins are 5% of the width.
     */
    private void addContentView(JSONObject promotion, double yPercent) {
        RelativeLayout.LayoutParams contentLayoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.setMargins((int)(viewWidth*0.05), (int)(viewHeight*yPercent),
                (int)(viewWidth*0.05), (int)(viewHeight*(1.0-yPercent-0.4)));
        // A missing "widgets" object throws NullPointerException here, and buildViews catches it.
        // The view is generated with wrap-content params, then given match-parent params with the
        // same margins, so it fills the band.
        View contentView = ViewGenerator.generateView(this.context, fragment, promotion, promotion.optJSONObject("widgets").optJSONObject("content"), contentLayoutParams, mode);
        contentLayoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayoutParams.setMargins((int)(viewWidth*0.05), (int)(viewHeight*yPercent),
                (int)(viewWidth*0.05), (int)(viewHeight*(1.0-yPercent-0.4)));
        if (contentView != null) {
            contentView.setLayoutParams(contentLayoutParams);
            addView(contentView);
        }
    }

    /**
     * The margins are all zero, so the background covers the whole view.
     */
    private void addBackground(JSONObject promotion) {
        RelativeLayout.LayoutParams colorLayoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        colorLayoutParams.setMargins((int)(viewHeight*0),
                (int)(viewHeight*0), (int)(viewHeight*0),
                (int)(viewHeight*0));

        JSONObject contentStyleOb=  promotion.optJSONObject("style");

        GradientDrawable background = new GradientDrawable();
        try {
            // parseColor throws on an unknown colour string, and a missing "style" object throws
            // NullPointerException. Either one skips the drawable setters, is logged here, and
            // leaves the drawable at its defaults; the view is still added below.
            int fillComp=Color.parseColor(contentStyleOb.optString("main_color", "white"));
            background.setShape(GradientDrawable.RECTANGLE);
            background.setStroke(1, Color.WHITE);
            background.setColor(Color.WHITE);
            background.setCornerRadius(0.0f);


        } catch (Exception e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed process ABNativeAlertView draw"+e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }

        // The colour view is created white, then its background is replaced by the drawable.
        View colorView = ViewGenerator.createColorView(this.context, colorLayoutParams, Color.WHITE);
        colorView.setBackground(background);
        addView(colorView);
    }

    /**
     * The button takes the left half of the bottom quarter: top margin 75% of height, right margin
     * 50% of width. With an 800x1000 view the margins are (0, 750, 400, 0), so the button spans x
     * 0 to 400 and y 750 to 1000.
     */
    private void addButton1(JSONObject promotion) {
        RelativeLayout.LayoutParams btnLayoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        btnLayoutParams.setMargins((int)(viewWidth*0),
                (int)(viewHeight*0.75), (int)(viewWidth*0.5),
                (int)(viewHeight*0));
        // A missing "btn1" or "style" object throws NullPointerException rather than
        // JSONException. It escapes this catch, and buildViews marks the view invalid.
        JSONObject btnStyleOb =
                config.optJSONObject("widgets").optJSONObject("btn1");
        try {
            // The overrides are a 1-wide black border with no text transform; they are written
            // into the JSON before generateView reads the widget.
            btnStyleOb.optJSONObject("style").put("border-width","1");
            btnStyleOb.optJSONObject("style").put("border-color","#000000");
            btnStyleOb.optJSONObject("style").put("text-transform","none");

        } catch (JSONException e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed process ABNativeAlertView draw"+e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
        // generateView reads "btn1" from the promotion argument, so the overrides written through
        // config reach it only when both refer to the same JSON object.
        View ctaButton1 = ViewGenerator.generateView(context, fragment, promotion,
                promotion.optJSONObject("widgets").optJSONObject("btn1"), btnLayoutParams, mode);

        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        btnLayoutParams.setMargins((int)(viewWidth*0),
                (int)(viewHeight*0.75), (int)(viewWidth*0.5),
                (int)(viewHeight*0)  );

        if (ctaButton1 != null) {
            ctaButton1.setLayoutParams(btnLayoutParams);
            addView(ctaButton1);
        }
    }

    /**
     * The second button is the mirror of the first: left margin 50% and right margin 0. In an
     * 800-wide view it spans x 400 to 800, directly beside button 1.
     */
    private void addButton2(JSONObject promotion) {
        RelativeLayout.LayoutParams btnLayoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT );
        btnLayoutParams.setMargins((int)(viewWidth*0.5),
                (int)(viewHeight*0.75), (int)(viewWidth*0.0),
                (int)(viewHeight*0));
        JSONObject btnStyleOb =
                config.optJSONObject("widgets").optJSONObject("btn2");
        try{

            btnStyleOb.optJSONObject("style").put("border-width","1");
            btnStyleOb.optJSONObject("style").put("border-color","#000000");
            btnStyleOb.optJSONObject("style").put("text-transform","none");
        } catch (JSONException e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed process ABNativeAlertView draw"+e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
        View ctaButton2 = ViewGenerator.generateView(this.context, fragment, promotion,
                promotion.optJSONObject("widgets").optJSONObject("btn2"), btnLayoutParams, mode);

        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        btnLayoutParams.setMargins((int)(viewWidth*0.5),
                (int)(viewHeight*0.75), (int)(viewWidth*0.0),
                (int)(viewHeight*0));
        if (ctaButton2 != null) {
            ctaButton2.setLayoutParams(btnLayoutParams);
            addView(ctaButton2);
        }
    }



}
