/*
 * Builds, in code, a modal prompt for naming a captured view: a dimmed full-screen container
 * holding a white 300 by 200 dp panel. The panel has a caption, a text field prefilled with "View
 * 1" and an Add View button. The button's AddViewClickListener reads the field, reports it and
 * removes this fragment. Touches on the panel are consumed by AddViewTouchListener, so only
 * touches on the dimmed area reach HideOnTouchListener, which hides the fragment.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AddViewFragment extends Fragment {

    public static AddViewFragment newInstance() {
        return new AddViewFragment();
    }

    public AddViewFragment(){
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // ARGB colour with alpha 0xBF, so the screen behind shows through darkened.
        int blackenedColor = Color.parseColor("#BF000000");

        RelativeLayout superContainer = new RelativeLayout(ABBI.getApp().getApplicationContext());
        superContainer.setBackgroundColor(blackenedColor);
        RelativeLayout.LayoutParams dialogParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The 100 px top margin places the panel below the top edge. The width and height are then
        // replaced by fixed dp sizes converted to pixels.
        dialogParams.setMargins(0,100,0,0);


        dialogParams.width = ViewGenerator.dpToPx(ABBI.getApp().getApplicationContext(),300);
        dialogParams.height = ViewGenerator.dpToPx(ABBI.getApp().getApplicationContext(),200);
        dialogParams.addRule(RelativeLayout.ALIGN_BASELINE, RelativeLayout.TRUE);
        dialogParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        RelativeLayout dialogView = new RelativeLayout(StatsTracker.getInstance().getCurrentActivity());
        dialogView.setLayoutParams(dialogParams);
        dialogView.setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Margins are fractions of the panel's pixel size. At 600 by 400 px (300 by 200 dp at
        // density 2) the caption gets left 180, top 20, right 120 and bottom 340, which leaves it
        // a 40 px strip near the top.
        textParams.setMargins((int) (dialogParams.width * 0.3), (int) (dialogParams.height * .05), (int) (dialogParams.width * 0.2), (int) (dialogParams.height * .85));
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        TextView dialogText = new TextView(StatsTracker.getInstance().getCurrentActivity());
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        dialogText.setLayoutParams(textParams);
        dialogText.setText("Enter your view label");
        dialogText.setTextColor(Color.parseColor("#0288D1"));
        dialogView.addView(dialogText);

        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // On the same 600 by 400 px panel this leaves the field an 80 px tall band in the vertical
        // middle, inset 120 px from each side.
        inputParams.setMargins((int) (dialogParams.width * 0.2), (int) (dialogParams.height * .4), (int) (dialogParams.width * 0.2), (int) (dialogParams.height * .4));

        EditText dialogInput = new EditText(StatsTracker.getInstance().getCurrentActivity());
        // SRC_ATOP tints the field's background drawable with the caption colour while keeping its
        // shape.
        dialogInput.getBackground().setColorFilter(Color.parseColor("#0288D1"), PorterDuff.Mode.SRC_ATOP);
        dialogInput.setTextColor(Color.parseColor("#0288D1"));
        dialogInput.setCursorVisible(true);
        dialogInput.setFocusableInTouchMode(true);
        dialogInput.setFocusable(true);
        dialogInput.setTextSize(18);
        dialogInput.setLayoutParams(inputParams);
        dialogInput.setText("View 1");

        dialogView.addView(dialogInput);

        // button that captures the view with the entered label
        RelativeLayout.LayoutParams dialogButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Same scheme as above: on a 400 px tall panel the button spans from 260 px down to 40 px
        // above the bottom.
        dialogButtonParams.setMargins((int) (dialogParams.width * 0.2), (int) (dialogParams.height * .65), (int) (dialogParams.width * 0.2), (int) (dialogParams.height * .1));

        Button dialogButton = new Button(StatsTracker.getInstance().getCurrentActivity());

        dialogButton.setLayoutParams(dialogButtonParams);
        dialogButton.setText("Add View");
        // Clearing the transformation method shows the label as written instead of any
        // capitalisation the theme's button style applies.
        dialogButton.setTransformationMethod(null);
        dialogButton.setBackgroundColor(Color.WHITE);
        dialogButton.setOnClickListener(new AddViewClickListener(this, dialogInput));
        dialogView.addView(dialogButton);

        superContainer.addView(dialogView);
        // Consuming touches on the panel keeps taps between its children from falling through to
        // the container's hide listener.
        dialogView.setOnTouchListener(new AddViewTouchListener(this));


        superContainer.setOnTouchListener(new HideOnTouchListener(this));

        return superContainer;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
