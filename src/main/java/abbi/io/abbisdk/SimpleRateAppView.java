package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleRateAppView extends BasePromotionView {

    public SimpleRateAppView(Context context, JSONObject promotionJson,  MessageFragment fragment, int width, int height, PromotionMode mode) {
        super(context, promotionJson, fragment,  width, height, true, false, false, mode);
        drawPromotion();
    }

    /**
     * Any exception stops the remaining steps and sets the inherited valid flag to false. Views
     * that were already added stay in place.
     */
    private void drawPromotion() {
            try {
                addBackground();
                addTitleWidget();
                addContentWidget();
                addButton1Widget();
                addButton2Widget();
                addButton3Widget();
            } catch (Exception e) {
                valid=false;
                SdkLog.logWithLevel("Failed to create promotion : "+getClass().getSimpleName(), getClass().getName(), LogLevel.ERROR);
            }
    }


        /**
         * The top colour area has a bottom margin of 40% of the height, and the white area starts
         * at 60%. With viewHeight 1000, the top area covers y 0 to 600 and the white area covers
         * 600 to 1000.
         */
        private void addBackground() {

        RelativeLayout.LayoutParams colorLayoutParamsTop = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams colorLayoutParamsBottom = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        double topMarginPercentage = 0.6;
        colorLayoutParamsTop.setMargins(0, 0, 0,
                (int)(viewHeight*(1.0 - topMarginPercentage)));
        colorLayoutParamsBottom.setMargins(0, (int)(topMarginPercentage*viewHeight), 0,
                0);

        JSONObject styleOb=  config.optJSONObject("style");
        int topColor;
        try{
            // "main_color" defaults to "white" when absent. An unparseable colour string, or a
            // missing "style" object, is caught here and also falls back to white.
            topColor=Color.parseColor(styleOb.optString("main_color", "white"));
        }
        catch (Exception e)
        {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed process ABSimpleRateApp draw"+e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
            topColor=Color.WHITE;
        }

        View colorViewTop = ViewGenerator.createColorView(this.context, colorLayoutParamsTop, topColor);
        View colorViewBottom = ViewGenerator.createColorView(this.context, colorLayoutParamsBottom, Color.WHITE);
        addView(colorViewTop);
        addView(colorViewBottom);
    }

    /**
     * The content box has 15% side margins, a 35% top margin and a 45% bottom margin, so with
     * viewHeight 1000 it sits between y 350 and 550. Its font size is forced to 16px.
     */
    private void addContentWidget() {

        JSONObject contentWidgetOb =
                config.optJSONObject("widgets").optJSONObject("content");
        try {
            // A missing widget or "style" object throws a NullPointerException, not a
            // JSONException. It escapes to drawPromotion and marks the promotion invalid; the
            // same holds in the other widget methods.
            contentWidgetOb.optJSONObject("style").put("font_size", "16px");
        } catch (JSONException e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed process ABSimpleRateApp draw"+e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);

        }


        // Two params objects with identical margins are built. generateView receives the first,
        // and the returned view is given the second.
        final RelativeLayout.LayoutParams paramsToUseWrap = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsToUseWrap.setMargins((int)(viewWidth*0.15),
                (int)(viewHeight*0.35), (int)(viewWidth*0.15),
                (int)(viewHeight*0.45));
        View contentElementView = ViewGenerator.generateView(context, fragment, config,
                config.optJSONObject("widgets").optJSONObject("content"), paramsToUseWrap, mode);
        final RelativeLayout.LayoutParams paramsToUse = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsToUse.setMargins((int)(viewWidth*0.15),
                (int)(viewHeight*0.35), (int)(viewWidth*0.15),
                (int)(viewHeight*0.45));

        contentElementView.setLayoutParams(paramsToUse);
        if (contentElementView != null) {
            addView(contentElementView);
        }

    }

    /**
     * The title's font size is forced to 24px, and its side margins are 20% of the width.
     * generateView receives margins of 5% top and 80% bottom. The returned view is then given 10%
     * top and 55% bottom, so the second set decides placement. With viewHeight 1000 that is y 100
     * to 450, not 50 to 200.
     */
    private void addTitleWidget() {

        JSONObject titleWidgetOb =
                config.optJSONObject("widgets").optJSONObject("title");

        try {
            titleWidgetOb.optJSONObject("style").put("font_size", "24px");
        } catch (JSONException e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed process ABSimpleRateApp draw"+e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);

        }


        final RelativeLayout.LayoutParams paramsToUseWrap = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsToUseWrap.setMargins((int)(viewWidth*0.2),
                (int)(viewHeight*0.05), (int)(viewWidth*0.2),
                (int)(viewHeight*0.8));
        View titleElementView = ViewGenerator.generateView(context, fragment, config,
                config.optJSONObject("widgets").optJSONObject("title"), paramsToUseWrap, mode);
        final RelativeLayout.LayoutParams paramsToUse = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsToUse.setMargins((int)(viewWidth*0.2),
                (int)(viewHeight*0.1), (int)(viewWidth*0.2),
                (int)(viewHeight*0.55));

        titleElementView.setLayoutParams(paramsToUse);
        if (titleElementView != null) {
            addView(titleElementView);
        }

    }
    /**
     * The first button occupies the band from 65% to 75% of the height, with 10% side margins.
     * With viewHeight 1000 it spans y 650 to 750. Its style is set to font 14px and border radius
     * "10".
     */
    private void addButton1Widget()
    {

        RelativeLayout.LayoutParams btnLayoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        btnLayoutParams.setMargins((int)(viewWidth*0.1),
                (int)(viewHeight*0.65), (int)(viewWidth*0.1),
                (int)(viewHeight*0.25)  );
        JSONObject btnStyleOb =
                config.optJSONObject("widgets").optJSONObject("btn1");

        try {
            btnStyleOb.optJSONObject("style").put("font_size", "14px");
            btnStyleOb.optJSONObject("style").put("border-radius", "10");

        } catch (JSONException e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed process ABSimpleRateApp draw"+e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }

        View ctaButton1 = ViewGenerator.generateView(this.context, fragment, config,
                config.optJSONObject("widgets").optJSONObject("btn1"), btnLayoutParams, mode);

        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        btnLayoutParams.setMargins((int)(viewWidth*0.1),
                (int)(viewHeight*0.65), (int)(viewWidth*0.1),
                (int)(viewHeight*0.25));
        ctaButton1.setLayoutParams(btnLayoutParams);

        if (ctaButton1 != null) {
            addView(ctaButton1);
        }


    }

    /**
     * The second button occupies 78% to 88% of the height, leaving a 3% gap below button 1.
     * Besides font 14px and radius "10", it gets a border width of "3".
     */
    private void addButton2Widget()
    {

        RelativeLayout.LayoutParams btnLayoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        btnLayoutParams.setMargins((int)(viewWidth*0.1),
                (int)(viewHeight*0.78), (int)(viewWidth*0.1),
                (int)(viewHeight*0.12)  );
        JSONObject btnStyleOb =
                config.optJSONObject("widgets").optJSONObject("btn2");

        try {
            btnStyleOb.optJSONObject("style").put("font_size", "14px");
            btnStyleOb.optJSONObject("style").put("border-width","3");
            btnStyleOb.optJSONObject("style").put("border-radius", "10");

        } catch (JSONException e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed process ABSimpleRateApp draw"+e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }

        View ctaButton2 = ViewGenerator.generateView(this.context, fragment, config,
                config.optJSONObject("widgets").optJSONObject("btn2"), btnLayoutParams, mode);

        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        btnLayoutParams.setMargins((int)(viewWidth*0.1),
                (int)(viewHeight*0.78), (int)(viewWidth*0.1),
                (int)(viewHeight*0.12));
        ctaButton2.setLayoutParams(btnLayoutParams);

        if (ctaButton2 != null) {
            addView(ctaButton2);
        }


    }
    /**
     * The third button occupies 88% to 98% of the height, directly below button 2 with no gap and
     * 2% left at the bottom. Only its font size is overridden.
     */
    private void addButton3Widget()
    {

        RelativeLayout.LayoutParams btnLayoutParams = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        btnLayoutParams.setMargins((int)(viewWidth*0.1),
                (int)(viewHeight*0.88), (int)(viewWidth*0.1),
                (int)(viewHeight*0.02)  );
        JSONObject btnStyleOb =
                config.optJSONObject("widgets").optJSONObject("btn3");

        try {
            btnStyleOb.optJSONObject("style").put("font_size", "14px");

        } catch (JSONException e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed process ABSimpleRateApp draw"+e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }

        View ctaButton3 = ViewGenerator.generateView(this.context, fragment, config,
                config.optJSONObject("widgets").optJSONObject("btn3"), btnLayoutParams, mode);

        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        btnLayoutParams.setMargins((int)(viewWidth*0.1),
                (int)(viewHeight*0.88), (int)(viewWidth*0.1),
                (int)(viewHeight*0.02));
        ctaButton3.setLayoutParams(btnLayoutParams);

        if (ctaButton3 != null) {
            addView(ctaButton3);
        }


    }


}
