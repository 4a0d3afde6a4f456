/*
 * Shows a promotion full screen. create stores the JSON payload and mode. onCreateView parses a
 * style from the payload, asks ViewFactory for the promotion view, and mounts it with either a
 * close button or a container-wide CLOSE action. Before building, it records the container size
 * and a 20 dp close offset, exposed through getScreenSize and getCode. Hiding the fragment resets
 * PromotionLoader.loading, and preview mode adds a tap-to-refresh label.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class MessageFragment extends Fragment {

    /**
     * Promotion definition supplied to create. It is read for the style, the view and the CTA
     * listeners.
     */
    private JSONObject payload;

    private Point contentSize;

    /**
     * Holds the close-button offset in pixels once onCreateView has set it, and zero until then.
     */
    private int code;

    private PromotionMode mode;

    private RelativeLayout container;

    /**
     * ARGB black with alpha 0xBF, used as the dimmed back cover.
     */
    protected final int backgroundColor = Color.parseColor("#BF000000");

    private Point screenSize;


    /**
     * Sets fields directly rather than through arguments. setRetainInstance in onCreate keeps this
     * same instance across configuration changes.
     */
    public static MessageFragment create(JSONObject payload, PromotionMode mode){
        MessageFragment fragment = new MessageFragment();

        fragment.mode = mode;
        fragment.payload = payload;

        return fragment;
    }

    private void setScreenSize (Point size) {
        this.screenSize = size;
    }

    private boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;

        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public Point getScreenSize(){
        return screenSize;
    }


    public void setCode(int code){
        this.code = code;
    }

    public void setContentSize(Point contentSize){
        this.contentSize = contentSize;
    }

    public void setContainer (RelativeLayout container) {
        this.container = container;
        // Needs the container's layout params set first. The stored size is their width and
        // height, which onCreateView sets to the screen size.
        setScreenSize(new Point(container.getLayoutParams().width, container.getLayoutParams().height));
    }

    public int getCode(){
        return this.code;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Every close hides the fragment; once hidden, the next promotion may load.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            PromotionLoader.loading = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        Point size = SdkUtils.getScreenSize(wm);

        setContentSize(size);

        RelativeLayout superContainer = new RelativeLayout(ABBI.getApp().getApplicationContext());

        RelativeLayout.LayoutParams dialogParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        dialogParams.setMargins(0,0,0,0);

        dialogParams.width = this.contentSize.x;
        dialogParams.height = this.contentSize.y;

        try {
            final PromotionStyle style = StyleParser.parseStyle(this.payload);

            int closeButtonOffset = ViewGenerator.dpToPx(ABBI.getApp().getApplicationContext(), 20);

            // Stored before ViewFactory.createView receives this fragment.
            setCode(closeButtonOffset);

            superContainer.setLayoutParams(dialogParams);

            // Must follow setLayoutParams, since setContainer reads those params to record the
            // size.
            setContainer(superContainer);

            BasePromotionView dialogView = ViewFactory.createView(this.payload, this, this.mode);

            // In landscape a view without backCover is dropped, so nothing but the preview label,
            // if any, is added.
            if (isLandscape() && !dialogView.backCover) {
                dialogView = null;
            }

            if (dialogView != null && dialogView.isValid()) {

                dialogView.setOnTouchListener(new MessageTouchListener(this));

                if (style.isShowBackCover()) {
                    superContainer.setBackgroundColor(backgroundColor);
                } else {
                    superContainer.setBackgroundColor(Color.TRANSPARENT);
                }

                superContainer.addView(dialogView);


                // Boolean.valueOf is true only for the text "true" in any case. Null or any other
                // textTransform value therefore gets a close button.
                if (!Boolean.valueOf(style.getTextTransform())) {

                    ViewGenerator.addCloseButton(this, this.payload, ABBI.getApp().getApplicationContext(), dialogView, style, mode);
                }else {
                    // attach a CLOSE action to the container instead of a close button
                    JSONObject customEvent = new JSONObject();
                    customEvent.put("cta", "CLOSE");
                    CtaManager.getInstance().attachListeners(this, this.payload, superContainer, customEvent, mode, true);
                }
            }



            // Added even when the promotion view was dropped or invalid.
            if (mode == PromotionMode.PREVIEW) {

                TextView previewText = new TextView(ABBI.getApp().getApplicationContext());
                previewText.setText("PREVIEW MODE - TAP TO REFRESH");
                previewText.setTextSize(14);
                previewText.setGravity(Gravity.CENTER_HORIZONTAL);
                previewText.setTextColor(Color.WHITE);

                previewText.setClickable(true);
                previewText.setOnClickListener(new CloseClickListener(this));

                RelativeLayout.LayoutParams refreshTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // A top margin of 40 px and a bottom margin of screen height minus 200 confine the
                // label to a strip near the top. On a 1920 px tall screen the bottom margin is
                // 1720.
                refreshTextParams.setMargins(0,40,0,size.y - 200);
                previewText.setLayoutParams(refreshTextParams);

                superContainer.addView(previewText);

            }
        } catch (Exception e) {
            // Any exception is logged and ends construction; what was built is still returned.
            SdkLog.logException(e);
        }

        return superContainer;
    }


}
