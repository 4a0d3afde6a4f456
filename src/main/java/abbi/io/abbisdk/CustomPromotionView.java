/*
 * Promotion view drawn entirely from JSON config: it is centred with backCover set, styled from
 * the parsed config, and then filled with one child per entry of the "widgets" object. A style
 * error stops the drawing before any widget is added.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class CustomPromotionView extends BasePromotionView {

    public CustomPromotionView(Context context, JSONObject config, MessageFragment fragment, int width, int height, PromotionMode mode) {
        super(context, config, fragment, width, height, true, false, true, mode);

        drawPromotion();
    }

    /**
     * If parsing or applying the style fails, the error is logged and no widgets are drawn.
     */
    private void drawPromotion() {
        try {
            PromotionStyle promotionStyle = StyleParser.parseStyle(config);
            ViewGenerator.applyStyle(this, (RelativeLayout.LayoutParams) this.getLayoutParams(), config, promotionStyle, fragment.getCode());
        } catch(ViewStyleException ex) {
            SdkLog.logException(ex);
            SdkLog.logWithLevel("Failed process AbbiCustomPromotionView draw" + ex.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
            return;
        }

        drawAllWidgets();
    }

    private void drawAllWidgets() {
        JSONObject widgets = config.optJSONObject("widgets");
        // Widgets are looked up by index strings "0", "1" and so on, up to widgets.length() - 1,
        // so entries under any other key are not drawn. Each failure is logged and the loop goes
        // on to the next item.
        for (int i = 0; widgets != null && i < widgets.length(); i++) {
            try {
                JSONObject widget = widgets.optJSONObject("" + i);
                addWidget(widget);
            } catch (Exception e) {
                SdkLog.logWithLevel("Failed process drawAllWidgets  draw item ["+i+"] , " + e.getLocalizedMessage(), getClass().getName(), LogLevel.INFO);
            }
        }
    }

    private void addWidget(JSONObject widgetConfig) {
        View widget = ViewGenerator.generateView(context, fragment, this.config, widgetConfig, (LayoutParams) getLayoutParams(), mode);

        // generateView may return null, and such widgets are simply left out.
        if (widget != null) {
            addView(widget);
        }
    }


}
