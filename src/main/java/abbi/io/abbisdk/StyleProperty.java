/*
 * Lists the style properties a promotion style can carry: each pairs its JSON key, such as
 * "font-size" or "border-color", with a default value. The defaults are Strings, null, or Integer
 * 0 for the per-side border entries.
 */
package abbi.io.abbisdk;

public enum StyleProperty {

    POSITION("position", null),
    SHOULD_SHOW_BACK_COVER("showBackCover", "true"),
    H_ALIGN("hAlign", null),
    V_ALIGN("vAlign", null),

    TOP("top", "0"),
    BOTTOM("bottom", "0"),
    LEFT("left", "0"),
    RIGHT("right", "0"),
    /**
     * The default is written with the "px" suffix, unlike the bare "0" of the position and size
     * entries.
     */
    FONT_SIZE("font-size", "12px"),
    MAIN_COLOR("main_color", null),
    COLOR("color", null),
    BACKGROUND_COLOR("background-color", null),
    BORDER_COLOR("border-color",null),
    BORDER_WIDTH("border-width", "0"),
    BORDER_RADIUS("border-radius", "0"),


    BORDER_LEFT_COLOR("border-left-color",null),
    BORDER_LEFT_WIDTH("border-left-width", 0),
    BORDER_LEFT_RADIUS("border-left-radius", 0),
    BORDER_RIGHT_COLOR("border-right-color",null),
    BORDER_RIGHT_WIDTH("border-right-width", 0),
    BORDER_RIGHT_RADIUS("border-right-radius", 0),
    BORDER_TOP_COLOR("border-top-color",null),
    BORDER_TOP_WIDTH("border-top-width", 0),
    BORDER_TOP_RADIUS("border-top-radius", 0),
    BORDER_BOTTOM_COLOR("border-bottom-color",null),
    BORDER_BOTTOM_WIDTH("border-bottom-width", 0),
    BORDER_BOTTOM_RADIUS("border-bottom-radius", 0),

    X("x", "0"),
    Y("y", "0"),
    WIDTH("width", "0"),
    HEIGHT("height", "0"),
    TEXT_TRANSFORM("text-transform", "uppercase"),
    HIDE_CLOSE_BTN("hideCloseBtn","true");


    public String key;
    /**
     * This is Object because the defaults mix String, Integer and null values.
     */
    public Object defaultValue;

    StyleProperty(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
