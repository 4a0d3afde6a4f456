/*
 * Builds the Android views of a promotion from JSON. generateView parses a child's style with
 * StyleParser, picks an image, text label, button or plain rectangle by the child's "type", and
 * lets applyStyle and applyPosition give it a border drawable and margins inside the parent's
 * layout params. Images come from loadBitmap, which waits on an ImageDownloadTask, and are scaled
 * by createImageView. Buttons, rectangles and the close button from addCloseButton get their tap
 * handling from the CtaManager singleton.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ViewGenerator class, as the name suggests, generates(creates) views with a context and json data
 */
public class ViewGenerator {

    /**
     * Truncates toward zero: 10 dp at density 2.625 gives 26.25, returned as 26.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Returns the view for one child, or null when its type is unknown or any step fails, and does
     * not add it to a parent. data is the whole promotion's JSON, handed on to applyStyle and
     * CtaManager, while child describes this one element.
     */
    public static View generateView(Context ctx, MessageFragment messageFragment, JSONObject data, JSONObject child, RelativeLayout.LayoutParams actParams, PromotionMode pm) {

        View createdView = null;

        try {

            // Throws ViewStyleException for a child without a "style" object, so such a child
            // yields null.
            PromotionStyle parsedStyle = StyleParser.parseStyle(child);
            // A missing "type" leaves null, and switching on a null String throws
            // NullPointerException, caught below as a generic failure.
            String type = child.optString("type", null);

            int uiClass;

            switch (type) {
                case "text":
                    uiClass = 1;
                    break;
                case "rect":
                    uiClass = 3;
                    break;
                case "img":
                    uiClass = 0;
                    break;
                case "btn":
                    uiClass = 2;
                    break;
                // Unknown types match no case of the second switch, so null is returned with
                // nothing logged.
                default:
                    uiClass = -1;
            }

            switch (uiClass) {

                case 0://IMAGE

                    // The WRAP_CONTENT sizes are placeholders; applyPosition overwrites width and
                    // height with the style size or the measured size.
                    RelativeLayout.LayoutParams rlpImage = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // MATCH_PARENT is -1, so neither size is positive and createImageView takes
                    // its last branch: the bitmap is kept unscaled and shown with CENTER_CROP.
                    ImageView imgView = createImageView(ctx, rlpImage, child.getString("url"), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Images get margins only; applyStyle is not called, so they have no border
                    // drawable.
                    applyPosition(imgView, rlpImage, actParams, parsedStyle, 0);
                    createdView = imgView;
                    break;

                case 1://TEXT_VIEW

                    TextView applyLabel = new TextView(ctx);
                    applyLabel.setGravity(Gravity.CENTER);
                    applyLabel.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    applyLabel.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
                    applyLabel.setSingleLine(false);
                    // setLines first fixes the height at five lines, then setMaxLines raises the
                    // upper bound to ten, so the label is five to ten lines tall.
                    applyLabel.setLines(5);
                    applyLabel.setMaxLines(10);
                    applyLabel.setEnabled(false);

                    String lblText = child.getString("text");
                    // Text written as [name] is replaced by the app's string resource of that
                    // name; other text is used as it is.
                    String decodedTxt = resolveStringResource(ctx,lblText);

                    applyLabel.setText(decodedTxt);

                    applyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, parsedStyle.getFontSize());

                    if (parsedStyle.getBackgroundColor() != null) {
                        // The text colour is taken from the style's background colour value;
                        // Color.parseColor throws IllegalArgumentException on an unparsable
                        // string, which drops the whole view.
                        applyLabel.setTextColor(Color.parseColor(parsedStyle.getBackgroundColor()));
                    }

                    applyStyle(applyLabel, actParams, data, parsedStyle, 0);

                    // setBackgroundColor replaces the drawable applyStyle set with a plain
                    // transparent colour, so a label without a border colour has no stroke either.
                    if (parsedStyle.getBorderColor() == null) {
                        applyLabel.setBackgroundColor(Color.TRANSPARENT);
                    }

                    createdView = applyLabel;
                    break;

                case 2: // BUTTON

                    Button applyButton = new Button(ctx, null, android.R.style.Holo_ButtonBar);

                    applyButton.setGravity(Gravity.CENTER);

                    // Trimming first lets padded text such as " [ok_label] " still be recognised
                    // as a resource reference.
                    String txtValue = child.getString("text").trim();
                    String resolvedStr = resolveStringResource(ctx, txtValue);
                    applyButton.setText(resolvedStr);

                    // A font size of 0 keeps the button's own default text size.
                    if (parsedStyle.getFontSize() != 0) {
                        applyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, parsedStyle.getFontSize());
                    }

                    applyButton.setPadding(0, 0, 0, 0);

                    if (parsedStyle.getBackgroundColor() != null) {
                        applyButton.setTextColor(Color.parseColor(parsedStyle.getBackgroundColor().trim()));
                    }

                    applyStyle(applyButton, actParams, data, parsedStyle, 0);

                    if (parsedStyle.getBorderColor() == null) {
                        applyButton.setBackgroundColor(Color.TRANSPARENT);
                    }

                    CtaManager.getInstance().attachListeners(messageFragment, data, applyButton, child, pm);

                    // Clearing the transformation method removes the theme's all-caps
                    // transformation, so the text keeps the case it was given.
                    applyButton.setTransformationMethod(null);

                    createdView = applyButton;

                    break;

                case 3://BACKGROUND-color

                    // A "rect" is an empty RelativeLayout whose look comes wholly from
                    // applyStyle's drawable; with listeners attached it serves as a tappable area.
                    RelativeLayout viewBackColor = new RelativeLayout(ctx);

                    applyStyle(viewBackColor, actParams, data, parsedStyle, 0);
                    CtaManager.getInstance().attachListeners(messageFragment, data, viewBackColor, child, pm);

                    createdView = viewBackColor;
                    break;
            }

        } catch (ViewStyleException vse) {
            SdkLog.logException(vse);
            SdkLog.logWithLevel("==ERR Failed process ABUIGenerator" + vse.getLocalizedMessage(), ViewGenerator.class.getName(), LogLevel.ERROR);
        } catch (Exception ee) {
            SdkLog.logException(ee);
            SdkLog.logWithLevel("==ERR Failed process ABUIGenerator" + ee.getLocalizedMessage(), ViewGenerator.class.getName(), LogLevel.ERROR);
        }

        return createdView;
    }


    public static View createColorView(Context ctx, ViewGroup.LayoutParams rlp, int color) {

        View view = new RelativeLayout(ctx);
        view.setLayoutParams(rlp);
        view.setBackgroundColor(color);
        return view;
    }

    /**
     * This method would return a appropriately styled ImageView
     *
     * @param ctx     Application Context
     * @param rlp     Layout Parameters
     * @param imgName URL of the image to load
     * @param forceWidth  width to scale the image to, or -1
     * @param forceHeight height to scale the image to, or -1
     */
    public static ImageView createImageView(Context ctx, ViewGroup.LayoutParams rlp, String imgName, int forceWidth, int forceHeight) {

        ImageView imageView = new ImageView(ctx);

        // May be null when the download fails, in which case the last branch sets no image.
        Bitmap b = loadBitmap(imgName);

        Bitmap resB;

        if (b != null && forceWidth > 0 && forceHeight > 0) {
            // Both sizes positive: scaled to exactly that size, so the aspect ratio can change;
            // the close button asks for 80 by 80.
            resB = Bitmap.createScaledBitmap(b, forceWidth, forceHeight, true);
        } else if (b != null && forceHeight > 0 && forceWidth == -1) { // force height only

            // Only the height is forced and the width follows the aspect ratio: a 400 by 200
            // bitmap with forceHeight 100 gives factor 2 and width 200.
            double scaleFactor = (double) b.getHeight() / forceHeight;
            resB = Bitmap.createScaledBitmap(b,
                    (int) (b.getWidth() / scaleFactor), forceHeight,
                    true);
        } else {
            // Mixed requests such as a positive width with height -1 also land here and are not
            // scaled.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            resB = b;
        }

        imageView.setImageBitmap(resB);

        imageView.setLayoutParams(rlp);

        return imageView;

    }

    /**
     * Resolves "[name]" to the string resource called name in the app's own package; text without
     * both outer brackets is returned untouched. Every bracket is removed, not only the outer
     * pair, so "[a[b]]" is looked up as "ab". An unknown name, or a resource with empty text,
     * gives back the stripped name.
     */
    private static String resolveStringResource(Context ctx, String possibleResourceId){
        String resolvedText = possibleResourceId;

        if(possibleResourceId.startsWith("[") && possibleResourceId.endsWith("]")){
            resolvedText = possibleResourceId.replace("[","").replace("]","");

            Resources resources = ctx.getResources();
            int resourceId = resources.getIdentifier(resolvedText, "string", ctx.getPackageName());

            if(resourceId > 0) {
                resolvedText = resources.getString(resourceId);

                if(resolvedText == null || "".equals(resolvedText)){
                    resolvedText = possibleResourceId.replace("[","").replace("]","");
                }
            }
        }

        return resolvedText;
    }

    /**
     * The "abbi.server" system property, when set, replaces the default base; it is joined
     * directly before "assets/", so it must end with a slash, and "Xclose.png" becomes that value
     * plus "assets/Xclose.png".
     */
    public static String buildAssetUrl(String fileName){
        String server = System.getProperty("abbi.server");
        if (server != null) return server + "assets/" + fileName;
        return "https://assets.cdn.example/sdk/"+fileName;
    }

    /**
     * Adds an 80 by 80 close image to the container, with the CLOSE action passed to CtaManager as
     * a one-key child JSON; only a JSONException from building that JSON is caught here.
     */
    public static void addCloseButton(MessageFragment messageFragment, JSONObject data, Context ctx, BasePromotionView container, PromotionStyle style, PromotionMode pm){

        try {
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The left margin is getW() minus 100 and the image is 80 wide, so its right edge sits
            // 20 short of that value.
            closeParams.setMargins(container.getW()-100,20,20,0);
            ImageView closeButton = createImageView(ctx, closeParams, buildAssetUrl("Xclose.png"),80,80);
            CtaManager.getInstance().attachListeners(messageFragment, data, closeButton, new JSONObject().put("cta", "CLOSE"), pm, true);
            container.addView(closeButton);
        }catch (JSONException e){
            SdkLog.logWithLevel("Failed to apply close button : "+e.getLocalizedMessage(), ViewGenerator.class.getName(), LogLevel.ERROR);
        }
    }

    /**
     * View.setBackground exists from API 16; older versions need the deprecated
     * setBackgroundDrawable.
     */
    @SuppressWarnings({"deprecation"})
    public static void setViewBackground(View v, GradientDrawable gd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(gd);
        } else {
            v.setBackgroundDrawable(gd);
        }
    }

    /**
     * This method would apply appropriate position given the parameter(Relative Layout)
     * @param v The view to pass in
     * @param rlp relative layout params (this will determine the position)
     * @param rlpMain relative layout params
     * @param style this is the style for an object and it contains all the data required (to compute the style)
     * @param fix a fix to add to top position
     */
    public static void applyPosition(View v, RelativeLayout.LayoutParams rlp, RelativeLayout.LayoutParams rlpMain , PromotionStyle style, float fix){

        // left is the horizontal offset, seeded from posX, and top the vertical one, seeded from
        // posY.
        int v_width, v_height, left = 0 , top = 0 , mr = 0, ml = 0, mb = 0, mt = 0;

        try {
            // Measure spec 0 is UNSPECIFIED with size 0, so the view reports the size it wants
            // with no limit.
            v.measure(0, 0);  // Applies Layout to know actual Width Height

            v_width = v.getMeasuredWidth();
            v_height = v.getMeasuredHeight();

        } catch (Exception e) {

            // If measuring throws, the size from the last layout pass is used instead.
            v_width = v.getWidth();
            v_height = v.getHeight();
        }

        // A positive style size overrides the measured one; either way the chosen size is written
        // to rlp so the margins below use it.
        if (style.getWidth() > 0) {
            v_width = style.getWidth();
            rlp.width = style.getWidth();
        } else {
            rlp.width = v_width;
        }

        if (style.getHeight() > 0) {
            v_height = style.getHeight();
            rlp.height = style.getHeight();
        } else {
            rlp.height = v_height;
        }

        // Edge values below zero mean unset. The last match wins: top over bottom, right over
        // left, and an alignment over both when the view fits inside the parent.
        left = style.getPosX();
        top = style.getPosY();

        // Calculate position

        if(style.getBottom() >= 0){
            // With both a positive y and a bottom, top becomes parent height minus y plus bottom:
            // parent 800, y 100 and bottom 20 give 720.
            if(top > 0){
                top = rlpMain.height - top + style.getBottom();
            } else {
                // Parent height 800, view height 100 and bottom 20 give top 680.
                top = rlpMain.height - v_height - style.getBottom();
            }
        }

        if(style.getTop() >= 0){
            top = style.getTop();
        }

        if(style.getLeft() >= 0){
            left = style.getLeft();
        }

        if(style.getRight() >= 0){
            left = rlpMain.width - v_width - style.getRight();
        }

        // hAlign sets the vertical offset and vAlign the horizontal one; a value not listed leaves
        // the offset unchanged.
        if(style.getHAlign() != null && v_height < rlpMain.height){

            switch (style.getHAlign()) {

                case "middle":
                    top = rlpMain.height / 2 - v_height / 2;
                    break;

                case "top":
                    top = 0;
                    break;

                case "bottom":
                    top = rlpMain.height - v_height;
                    break;
            }
        }

        if(style.getVAlign() != null && v_width < rlpMain.width){
            switch (style.getVAlign()) {
                case "center":
                    left = rlpMain.width / 2 - v_width / 2;
                    break;

                case "left":
                    left = 0;
                    break;

                case "right":
                    left = rlpMain.width - v_width;
                    break;
            }
        }

        // Parent 600x800 and view 200x100, centered both ways, give left 200 and top 350, so the
        // margins are left 200, top 350, right 200 and bottom 350.
        if (rlp != null) {
            ml = left > 0 ? left : 0;
            // fix is added to the top margin even when top is zero or negative.
            mt = (int) (top > 0 ? top + fix : fix);

            if (rlpMain.width > rlp.width) {
                mr = rlpMain.width - rlp.width;

                mr -= left > 0 ? left : 0;
            }

            // The bottom margin is not clamped: parent height 800, view height 100, top 750 and
            // fix 0 give -50.
            mb = (int) (rlpMain.height - rlp.height - (top + fix));

            rlp.setMargins(ml, mt, mr, mb);
        }


    }

    /**
     * Gives a view a rectangle drawable and its position. A positive border width draws a stroke
     * of that width in the style's colour, or white when the colour is empty. Otherwise a rounded
     * rectangle gets a 1-pixel white stroke, and a square one a 1-pixel stroke in the style's
     * colour, or none when the colour is empty.
     */
    public static void applyStyle(View v, RelativeLayout.LayoutParams rlpMain , JSONObject parent , PromotionStyle style, float fix){

        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);

        if (style.getBorderRadius() != 0) {
            if (style.getBorderWidth() > 0) {

                if (style.getColor() != null && !"".equals(style.getColor())) {
                    // A colour that Color.parseColor rejects throws here uncaught, so generateView
                    // drops the view.
                    border.setStroke(style.getBorderWidth(), Color.parseColor(style.getColor()));
                } else {
                    border.setStroke(style.getBorderWidth(), Color.WHITE);
                }

            } else {
                border.setStroke(1, Color.WHITE);
            }

            border.setCornerRadius(style.getBorderRadius());

        } else {
            if (style.getBorderWidth() > 0) {
                if (style.getColor() != null && !"".equals(style.getColor())) {
                    border.setStroke(style.getBorderWidth(), Color.parseColor(style.getColor()));
                } else {
                    border.setStroke(style.getBorderWidth(), Color.WHITE);
                }
            } else {

                if (style.getColor() != null && !"".equals(style.getColor())) {

                    try {
                        // Only this stroke has a fallback: an unparsable colour retries with the
                        // background colour, and if that is null no stroke is drawn.
                        border.setStroke(1, Color.parseColor(style.getColor()));
                    } catch (Exception e) {
                        // Try to use background-color
                        if (style.getBackgroundColor() != null) {
                            border.setStroke(1, Color.parseColor(style.getBackgroundColor()));
                        }
                    }
                }
            }
        }

        if (style.getBorderColor() != null && !"".equals(style.getBorderColor())) {
            // GradientDrawable.setColor sets the fill, so the border colour becomes the
            // rectangle's fill colour.
            border.setColor(Color.parseColor(style.getBorderColor()));
        }

        if (style.getBorderColor() != null && !"".equals(style.getBorderColor())) {
            v.setBackgroundColor(Color.parseColor(style.getBorderColor()));
        }

        // Fresh params each call; applyPosition fills in size and margins before they are set on
        // the view.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        applyPosition(v, rlp, rlpMain, style, fix);

        v.setLayoutParams(rlp);

        setViewBackground(v, border);
    }


    /**
     * Makes a new ImageDownloadTask for each call; any exception while starting it or waiting for
     * its result is logged and yields null.
     */
    private static Bitmap loadBitmap(String imgName) {

        Bitmap imageResource = null;
        ImageDownloadTask imDownload;

        // Try ImageDownloadTask

        try {

            imDownload = new ImageDownloadTask();
            imDownload.execute(imgName);

            // Wait until bitmap is returned
            imageResource = (Bitmap) imDownload.get();

        } catch (Exception ee) {
            SdkLog.logWithLevel("Failed getting bitmap : " + ee.getLocalizedMessage(), ViewGenerator.class.getName(), LogLevel.ERROR);
            imageResource = null;
        }

        return imageResource;
    }

}
