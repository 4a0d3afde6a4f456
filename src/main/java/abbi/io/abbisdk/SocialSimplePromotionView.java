/*
 * Fixed social layout on a white background: an optional title, a divider and a content block at
 * the top, then two buttons side by side at the bottom, split by grey dividers. Each child is
 * placed by margins that are fractions of viewWidth and viewHeight and is drawn in the order
 * added. Any uncaught exception marks the view invalid and skips the remaining steps.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.json.JSONObject;

public class SocialSimplePromotionView extends BasePromotionView {

    public SocialSimplePromotionView(Context context, JSONObject config, MessageFragment fragment,
                                     int width, int height, PromotionMode mode) {
        super(context, config, fragment, width, height, true, false,  false, mode);

        this.context = context;

        buildLayout(config);
    }

    /**
     * The order sets the z-order: the dividers are added after the first button, so they draw over
     * its edge.
     */
    private void buildLayout(JSONObject config) {
        try {
            addBackground(config);

            addTitleBlock(config);

            addFirstButton(config);

            addDividers(config);

            addSecondButton(config);
        } catch (Exception ex) {
            valid = false;
            SdkLog.logWithLevel("Failed to create promotion : " + this.getClass().getSimpleName(), getClass().getName(), LogLevel.ERROR);
        }
    }

    private void addBackground(JSONObject config) {
        LayoutParams bgParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bgParams.setMargins((int)(viewHeight*0),  (int)(viewHeight*0), (int)(viewHeight*0),  (int)(viewHeight*0));

        JSONObject st = config.optJSONObject("style");
        try {
            Color.parseColor(st.optString("main_color", "white"));
        } catch (Exception ex) {
            SdkLog.logException(ex);
            SdkLog.logWithLevel("==ERR Failed process ABFBSocialSimpleView draw" + ex.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }

        View renderedView = ViewGenerator.createColorView(context, bgParams, Color.WHITE);
        addView(renderedView);
    }

    /**
     * The block is 40% of the height tall and starts at rel, so rel 0.35 spans 35% to 75% and rel
     * 0.25 spans 25% to 65%.
     */
    private void addContentBlock(JSONObject config, double rel) {
        LayoutParams widgetParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        widgetParams.setMargins((int)(viewWidth*0.1),(int)(viewHeight*rel), (int)(viewWidth*0.1), (int)(viewHeight*(1-rel-0.4)));

        JSONObject widget = config.optJSONObject("widgets").optJSONObject("content");
        View renderedView = ViewGenerator.generateView(context, this.fragment, config, widget, widgetParams, mode);

        if (renderedView != null) {
            addView(renderedView);
        }
    }

    /**
     * With a title, the title fills 10% to 30%, the divider sits at 30% and the content starts at
     * 35%. Without one, everything moves up to 20% and 25%. If a title widget exists but renders
     * null, neither the divider nor the content is added.
     */
    private void addTitleBlock(JSONObject config) {
        JSONObject widget = config.optJSONObject("widgets").optJSONObject("title");

        if (widget != null) {
            LayoutParams widgetParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            widgetParams.setMargins((int)(viewWidth*0.1),(int)(viewHeight*0.1), (int)(viewWidth*0.2),(int)(viewHeight*0.7) );

            View renderedView = ViewGenerator.generateView(context, this.fragment, config, widget, widgetParams, mode);

            if (renderedView != null) {
                addView(renderedView);

                addDivider(config, 0.3);
                addContentBlock(config, 0.35);
            }
        } else {
            addDivider(config, 0.2);
            addContentBlock(config, 0.25);
        }

    }

    /**
     * Each divider is 2% of the height thick: with rel 0.3 in a 500 px view, the top margin is
     * 150, the bottom margin is 340 and the line is 10 px thick.
     */
    private void addDivider(JSONObject config, double  rel) {
        LayoutParams bgParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bgParams.setMargins((int)(viewWidth*0),(int)(viewHeight*rel), (int)(viewWidth*0), (int)(viewHeight*(1-rel-0.02)));

        JSONObject st = config.optJSONObject("style");
        int color = Color.WHITE;
        try {
            // A missing "style" object or a colour that cannot be parsed throws inside this try,
            // so the divider stays white.
            color = Color.parseColor(st.optString("main_color", "white"));
        } catch (Exception ex) {
            SdkLog.logException(ex);
            SdkLog.logWithLevel("==ERR Failed process ABFBSocialSimpleView draw" + ex.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }

        View divider = ViewGenerator.createColorView(context, bgParams, color);

        if (divider != null) {
            addView(divider);
        }
    }

    private void addFirstButton(JSONObject config) {
        LayoutParams widgetParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The first button fills the left half, from 65% of the height down to the bottom.
        widgetParams.setMargins((int)(viewWidth*0),(int)(viewHeight*0.65),(int)(viewWidth*0.5),(int)(viewHeight*0));

        JSONObject widget = config.optJSONObject("widgets").optJSONObject("btn1");
        View renderedView = ViewGenerator.generateView(context, this.fragment, config, widget, widgetParams, mode);

        if (renderedView != null) {
            addView(renderedView);

        }
    }

    private void addDividers(JSONObject config) {
        LayoutParams bgParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A grey horizontal line from 65% to 66% of the height, along the top of the buttons.
        bgParams.setMargins((int)(viewWidth*0), (int)(viewHeight*0.65),(int)(viewWidth*0),  (int)(viewHeight*0.34));

        JSONObject st = config.optJSONObject("style");
        try {
            Color.parseColor(st.optString("main_color", "white"));
        } catch (Exception ex) {
            SdkLog.logException(ex);
            SdkLog.logWithLevel("==ERR Failed process ABFBSocialSimpleView draw" + ex.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
        int color = Color.GRAY;

        View renderedView = ViewGenerator.createColorView(context, bgParams, color);
        addView(renderedView);

        bgParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A light grey vertical line from 50% to 51% of the width, between the two buttons: in a
        // 400 px wide view, it is 4 px wide.
        bgParams.setMargins((int)(viewWidth*0.5), (int)(viewHeight*0.65),(int)(viewWidth*0.49),  (int)(viewHeight*0));

        color = Color.LTGRAY;
        renderedView = ViewGenerator.createColorView(context, bgParams, color);
        addView(renderedView);
    }

    private void addSecondButton(JSONObject config) {
        LayoutParams widgetParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The second button fills the right half, from 65% of the height down to the bottom.
        widgetParams.setMargins((int)(viewWidth*0.5),(int)(viewHeight*0.65),(int)(viewWidth*0),(int)(viewHeight*0));

        JSONObject widget = config.optJSONObject("widgets").optJSONObject("btn2");
        View renderedView = ViewGenerator.generateView(context, this.fragment, config, widget, widgetParams, mode);

        if (renderedView != null) {
            addView(renderedView);
        }
    }
}
