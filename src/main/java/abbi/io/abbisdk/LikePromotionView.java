/*
 * Fixed "like" layout: two stacked like icons, a white content text and two white rounded buttons.
 * Every position is a fraction of viewWidth and viewHeight. The children are added in that order,
 * so later ones draw over earlier ones. Any exception during the build marks the view invalid and
 * skips the remaining steps.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class LikePromotionView extends BasePromotionView {

    public LikePromotionView(Context context, JSONObject config, MessageFragment fragment,
                             int width, int height, PromotionMode mode) {
        super(context, config, fragment, width, height, true, false,  false, mode);

        this.context = context;

        buildLayout(config);
    }

    /**
     * A missing "widgets" object, or a content widget that is not a TextView, throws here and
     * leaves valid false.
     */
    private void buildLayout(JSONObject config) {
        try {
            addLikeIcons(config);

            addContent(config);

            addFirstButton(config);

            addSecondButton(config);
        } catch (Exception ex) {
            valid = false;
            SdkLog.logWithLevel("Failed to create promotion : " + this.getClass().getSimpleName(), getClass().getName(), LogLevel.ERROR);
        }
    }

    private void addLikeIcons(JSONObject config) {
        LayoutParams circleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // For a 400x300 px view, the circle sits 48 px in from each side and 30 px from the top,
        // and is 180 px tall.
        circleParams.setMargins((int)(viewWidth*0.12), (int)(viewHeight*0.1), (int)(viewWidth*0.12), 0);

        // The width is passed as -1, and only the height is given from the view size.
        int widthIcon = -1;
        int heightIcon = (int)(viewHeight*0.6);
        String image = ViewGenerator.buildAssetUrl("like_circle.png");
        View imageView = ViewGenerator.createImageView(context, circleParams, image, widthIcon, heightIcon);
        addView(imageView);

        LayoutParams likeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The like glyph sits inside the circle: in a 300 px tall view it is 99 px from the top
        // and 72 px tall.
        likeParams.setMargins((int)(viewWidth*0.31), (int)(viewHeight*0.33), (int)(viewWidth*0.31), 0);

        int widthIcon2 = -1;
        int heightIcon2 = (int)(viewHeight*0.24);

        String image2 = ViewGenerator.buildAssetUrl("like.png");
        View imageView2 = ViewGenerator.createImageView(context, likeParams, image2, widthIcon2, heightIcon2);
        addView(imageView2);
    }

    private void addContent(JSONObject config) {
        LayoutParams widgetParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        JSONObject widget = config.optJSONObject("widgets").optJSONObject("content");

        View renderedView = ViewGenerator.generateView(context, this.fragment, config, widget, widgetParams, mode);

        LayoutParams margins = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Top 20% and bottom 60% margins leave the text a band from 20% to 40% of the view height.
        margins.setMargins((int)(viewWidth*0.2), (int)(viewHeight*0.2), (int)(viewWidth*0.2),(int)(viewHeight*0.6) );

        if(renderedView != null) {
            // The cast assumes the content widget renders as a TextView.
            TextView textView = (TextView) renderedView;
            textView.setTextColor(Color.WHITE);
            renderedView.setLayoutParams(margins);


            addView(renderedView);
        }
    }


    private void addFirstButton(JSONObject config) {
        LayoutParams widgetParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        JSONObject widget = config.optJSONObject("widgets").optJSONObject("btn1");
        View renderedView = ViewGenerator.generateView(context, this.fragment, config, widget,  widgetParams, mode);

        LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Places the first button in a band from 74% to 84% of the height, with 10% margins at
        // each side.
        buttonParams.setMargins((int)(viewWidth*0.1), (int)(viewHeight*0.74), (int)(viewWidth*0.1), (int)(viewHeight*0.16));

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.WHITE); // Changes this drawbale to use a single color instead of a gradient
        // The corner radius is 20 px and is not scaled by density.
        gd.setCornerRadius(20);

        ViewGenerator.setViewBackground(renderedView, gd);

        if (renderedView != null) {
            renderedView.setLayoutParams(buttonParams);

            addView(renderedView);
        }
    }

    private void addSecondButton(JSONObject config) {
        LayoutParams widgetParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        JSONObject widget = config.optJSONObject("widgets").optJSONObject("btn2");
        View renderedView = ViewGenerator.generateView(context, this.fragment, config, widget, widgetParams, mode);

        LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Places the second button below the first, from 85% to 95% of the height.
        buttonParams.setMargins((int)(viewWidth*0.1), (int)(viewHeight*0.85), (int)(viewWidth*0.1), (int)(viewHeight*0.05));

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.WHITE); // Changes this drawbale to use a single color instead of a gradient
        gd.setCornerRadius(20);

        ViewGenerator.setViewBackground(renderedView, gd);

        if (renderedView != null) {
            renderedView.setLayoutParams(buttonParams);

            addView(renderedView);
        }
    }
}
