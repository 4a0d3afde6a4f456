/*
 * Turns one child element's JSON into a PromotionStyle by reading its nested "style" object key by
 * key. Each StyleProperty supplies the JSON key and the fallback used when that key is absent, and
 * every value reaches the PromotionStyle setters as a string. Any failure, including a child
 * without a "style" object, surfaces as a ViewStyleException, so a caller gets either the style or
 * the exception.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class StyleParser {

    /**
     * Reads a child's JSON into a PromotionStyle, and each value falls back to its StyleProperty
     * default when absent (showBackCover to the child's own top-level value first).
     */
    public static PromotionStyle parseStyle(JSONObject data) throws ViewStyleException {

        PromotionStyle parsedStyle = new PromotionStyle();

        try {

            // Read from the child itself, not from its style object; this value becomes the
            // default for the nested style's own back-cover value and is overwritten by it when
            // that key is present.
            String parentShowBackCover = data.optString(StyleProperty.SHOULD_SHOW_BACK_COVER.key, (String) StyleProperty.SHOULD_SHOW_BACK_COVER.defaultValue);

            parsedStyle.setShowBackCover(parentShowBackCover);

            // Get default style
            JSONObject style = data.optJSONObject("style");

            // optJSONObject returns null when "style" is missing, so this call then throws
            // NullPointerException, which the catch below turns into a ViewStyleException.
            String showBackCover = style.optString(StyleProperty.SHOULD_SHOW_BACK_COVER.key, parentShowBackCover);

            parsedStyle.setShowBackCover(showBackCover);

            String mainColor = style.optString(StyleProperty.MAIN_COLOR.key, (String) StyleProperty.MAIN_COLOR.defaultValue);
            parsedStyle.setMainColor(mainColor);

            String position = style.optString(StyleProperty.POSITION.key, (String) StyleProperty.POSITION.defaultValue);
            parsedStyle.setPosition(position);

            String textTransform = style.optString(StyleProperty.HIDE_CLOSE_BTN.key, (String) StyleProperty.HIDE_CLOSE_BTN.defaultValue);
            parsedStyle.setTextTransform(textTransform);


            String hAlign = style.optString(StyleProperty.H_ALIGN.key, (String) StyleProperty.H_ALIGN.defaultValue);
            parsedStyle.setHAlign(hAlign);

            String vAlign = style.optString(StyleProperty.V_ALIGN.key, (String) StyleProperty.V_ALIGN.defaultValue);
            parsedStyle.setVAlign(vAlign);

            String top = style.optString(StyleProperty.TOP.key, (String) StyleProperty.TOP.defaultValue);
            parsedStyle.setTop(top);

            String bottom = style.optString(StyleProperty.BOTTOM.key, (String) StyleProperty.BOTTOM.defaultValue);
            parsedStyle.setBottom(bottom);

            String left = style.optString(StyleProperty.LEFT.key, (String) StyleProperty.LEFT.defaultValue);
            parsedStyle.setLeft(left);

            String right = style.optString(StyleProperty.RIGHT.key, (String) StyleProperty.RIGHT.defaultValue);
            parsedStyle.setRight(right);

            // The literal "font_size" key is tried first; optString returns an empty string, not
            // null, when a key is absent, and only then is the StyleProperty key read with its
            // default.
            String fontSize = style.optString("font_size");

            if(fontSize == null || "".equals(fontSize)) {
                fontSize = style.optString(StyleProperty.FONT_SIZE.key, (String) StyleProperty.FONT_SIZE.defaultValue);
            }

            parsedStyle.setFontSize(fontSize,true);

            String posX = style.optString(StyleProperty.X.key, (String) StyleProperty.X.defaultValue);
            parsedStyle.setPosX(posX);

            String posY = style.optString(StyleProperty.Y.key, (String) StyleProperty.Y.defaultValue);
            parsedStyle.setPosY(posY);

            String width = style.optString(StyleProperty.WIDTH.key, (String) StyleProperty.WIDTH.defaultValue);
            parsedStyle.setWidth(width,true);

            String height = style.optString(StyleProperty.HEIGHT.key, (String) StyleProperty.HEIGHT.defaultValue);
            parsedStyle.setHeight(height,true);

            // Colour has no StyleProperty default: when the COLOR key is absent the fallback is
            // optString of that same key, an empty string, so the MAIN_COLOR key is tried next.
            // With neither key present the colour ends up empty.
            String color = style.optString(StyleProperty.COLOR.key, style.optString(StyleProperty.COLOR.key));

            if(color == null || "".equals(color)){
                color = style.optString(StyleProperty.MAIN_COLOR.key,style.optString(StyleProperty.COLOR.key));
            }

            parsedStyle.setColor(color);

            String backgroundColor = style.optString(StyleProperty.BACKGROUND_COLOR.key, (String) StyleProperty.BACKGROUND_COLOR.defaultValue);
            parsedStyle.setBackgroundColor(backgroundColor);

            String borderColor = style.optString(StyleProperty.BORDER_COLOR.key, (String) StyleProperty.BORDER_COLOR.defaultValue);
            parsedStyle.setBorderColor(borderColor);

            String borderWidth = style.optString(StyleProperty.BORDER_WIDTH.key, (String) StyleProperty.BORDER_WIDTH.defaultValue);
            parsedStyle.setBorderWidth(borderWidth);

            String borderRadius = style.optString(StyleProperty.BORDER_RADIUS.key, (String) StyleProperty.BORDER_RADIUS.defaultValue);
            parsedStyle.setBorderRadius(borderRadius);

        } catch (Exception e) {
            // Only the message of the caught exception is carried into the ViewStyleException
            // text.
            throw new ViewStyleException("Could not parse view style : " + e.getLocalizedMessage());
        }

        return parsedStyle;
    }
}
