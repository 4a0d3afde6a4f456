/*
 * Base layout for a promotion view: it works out the view's pixel size from the requested dp size
 * or the screen, then fixes its layout params, either centred in the parent or below a top margin.
 * Subclasses call this constructor first, then add their children using the shared fields, chiefly
 * viewWidth and viewHeight. They set valid to false when building fails, and callers read it
 * through isValid().
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class BasePromotionView extends RelativeLayout {

    protected Context context;

    protected Point size;

    protected MessageFragment fragment;

    protected int viewWidth;

    protected int viewHeight;

    /**
     * Stays true unless a subclass's build step fails; read through isValid().
     */
    protected boolean valid = true;

    protected JSONObject config;

    protected PromotionMode mode;

    /**
     * Passed in by each subclass: true for CustomPromotionView, false for the like and social
     * views.
     */
    public boolean backCover;

    private final boolean centered;

    /**
     * The size, the placement and the layout params are all set here, before any subclass code
     * runs, so subclasses can already rely on viewWidth and viewHeight.
     */
    public BasePromotionView(Context context, JSONObject config, MessageFragment fragment, int width, int height, boolean centered, boolean swapAxis, boolean backCover, PromotionMode mode) {
        super(context);
        this.mode = mode;
        this.centered = centered;
        this.context = context;
        this.size =  fragment.getScreenSize();
        this.fragment = fragment;
        this.config = config;
        this.backCover = backCover;

        // Only used to decide whether swapAxis applies.
        int rotation = getResources().getConfiguration().orientation;

        // Negative sizes fall back to the full screen size
        if (width < 0 || height < 0) {
            viewWidth = size.x;
            viewHeight = size.y;
        } else {
            // In landscape with swapAxis, the requested dp sizes trade places: a 300x500 dp
            // request gives viewWidth from 500 and viewHeight from 300.
            if (swapAxis && rotation == Configuration.ORIENTATION_LANDSCAPE) {
                viewHeight = ViewGenerator.dpToPx(context, width);
                viewWidth = ViewGenerator.dpToPx(context, height);
            } else {
                viewWidth = ViewGenerator.dpToPx(context, width);
                viewHeight = ViewGenerator.dpToPx(context, height);
            }
        }

        if (this.centered) {
            layoutCentered();
        } else {
            layoutWithTopMargin();
        }
    }

    private void layoutCentered() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        params.width = viewWidth;
        params.height = viewHeight;
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        setLayoutParams(params);
    }

    /**
     * The top margin comes from fragment.getCode(), and there is no centring rule.
     */
    private void layoutWithTopMargin() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.width = viewWidth;
        params.height = viewHeight;
        params.setMargins(0, fragment.getCode(), 0, 0);

        setLayoutParams(params);
    }

    /**
     * Builds fresh params and replaces the old ones, so the centring rule or top margin set by the
     * constructor is dropped.
     */
    protected void setSize(int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        viewWidth = width;
        viewHeight = height;

        params.width = viewWidth;
        params.height = viewHeight;

        setLayoutParams(params);
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Pixel height after the dp conversion or the screen fallback.
     */
    public int getH() {
        return viewHeight;
    }

    public int getW() {
        return viewWidth;
    }

}
