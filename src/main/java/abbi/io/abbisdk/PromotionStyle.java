/*
 * Holds a promotion's parsed style values. Size setters turn text like "12px" or "50%" into
 * pixels, and colours, alignments and the text transform are stored as given. Percentages are
 * resolved against the screen size read when the object is created.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class PromotionStyle {
    private int posX = 0;
    private int posY = 0;
    private int width = 0;
    private int height = 0;
    private int fontSize = 0;
    private String backgroundColor = null;
    private String borderColor = null;
    private String color = null;
    private int borderWidth = 0;
    private int borderRadius = 0;
    private int left = 0;
    private int right = 0;
    private int top = 0;
    private int bottom = 0;
    private String mainColor;
    private boolean showBackCover;
    private String hAlign;
    private String vAlign;
    private String position;
    private String textTransform;

    /**
     * Read once at construction through the app's WindowManager, so ABBI.getApp() must already be
     * set, and a later rotation is not reflected.
     */
    private Point screenSize = SdkUtils.getScreenSize((WindowManager) ABBI.getApp().getSystemService(Context.WINDOW_SERVICE));

    // "px" values are converted from dp, "%" values are relative to the screen size; anything else gives -1
    private int parseSize(String axis, String sizeText) {
        // Integer.parseInt throws NumberFormatException when the number part is not an integer,
        // for example "1.5px".
        int size = -1;
        if (sizeText.endsWith("px")) {
            sizeText = sizeText.replace("px", "");
            size = Integer.parseInt(sizeText);
            size = (axis.equals("x") ||axis.equals("y") ||axis.equals("width") || axis.equals("height") || axis.equals("top") || axis.equals("bottom") || axis.equals("left") || axis.equals("right") || axis.equals("fontSize"))
                    ? ViewGenerator.dpToPx(ABBI.getApp().getApplicationContext(), size)
                    : size;
        }
        if (sizeText.endsWith("%")) {
            sizeText = sizeText.replace("%", "");
            size = Integer.parseInt(sizeText);
            // Only the x/width and y/height axes are scaled: on a 1080x1920 screen, width "50%"
            // gives 540 and y "25%" gives 480, while top "10%" stays 10.
            size = (axis.equals("x") || axis.equals("width")) ? size*screenSize.x / 100 : size;
            size = (axis.equals("y") || axis.equals("height")) ? size*screenSize.y / 100 : size;
        }
        return size;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(String posX) {
        this.posX = parseSize("x", posX);
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(String posY) {
        this.posY = parseSize("y", posY);
    }

    public int getWidth() {
        return width;
    }

    /**
     * When isSize is false, the text must be a bare integer and is stored as-is, with no dp
     * conversion.
     */
    public void setWidth(String width, boolean isSize) {
        if (isSize){
            this.width = parseSize("width", width);
        }else{
            this.width = Integer.parseInt(width);
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(String height, boolean isSize) {
        if (isSize) {
            this.height = parseSize("height", height);
        } else {
            this.height = Integer.parseInt(height);
        }
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize, boolean isSize) {
        if (isSize) {
            this.fontSize = parseSize("fontSize", fontSize);
        } else {
            this.fontSize = Integer.parseInt(fontSize);
        }
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * "2px" and "2" give the same result, because both are converted from dp.
     */
    public void setBorderWidth(String borderWidth) {
        int sizePX = borderWidth.endsWith("px")
                ? Integer.parseInt(borderWidth.replace("px", ""))
                : Integer.parseInt(borderWidth);
        this.borderWidth = ViewGenerator.dpToPx(ABBI.getApp().getApplicationContext(), sizePX);
    }

    public int getBorderRadius() {
        return borderRadius;
    }

    /**
     * Same rules as setBorderWidth: an optional "px" suffix, then a dp-to-pixel conversion.
     */
    public void setBorderRadius(String borderRadius) {
        int sizePX = Integer.parseInt(borderRadius.endsWith("px")
                ? borderRadius.replace("px", "")
                : borderRadius);
        this.borderRadius = ViewGenerator.dpToPx(ABBI.getApp().getApplicationContext(), sizePX);
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = parseSize("left", left);
    }

    public int getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = parseSize("right", right);
    }

    public int getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = parseSize("top", top);
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = parseSize("bottom", bottom);
    }

    public void setMainColor(String mainColor) {
        this.mainColor = mainColor;
    }

    public boolean isShowBackCover() {
        return showBackCover;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, and false for anything else,
     * including null.
     */
    public void setShowBackCover(String showBackCover) {
        this.showBackCover = Boolean.valueOf(showBackCover);
    }

    public void setHAlign(String align) {
        this.hAlign = align;
    }

    public void setVAlign(String align) {
        this.vAlign = align;
    }

    public String getVAlign() {
        return vAlign;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getHAlign() {
        return hAlign;
    }

    public void setTextTransform(String textTransform) {
        this.textTransform = textTransform;
    }

    public String getTextTransform() {
        return textTransform;
    }
}
