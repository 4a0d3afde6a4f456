/*
 * Shows a blue full-screen list that checks each expression in PromotionManager's variables test
 * JSON array and prints it with OK or FAILED. An expression's type is the text before its first
 * '('. VIEW expressions pass when their argument names a loadable class, and APP expressions pass
 * when PromotionEvaluator accepts them; every other type fails. A tap on the list hides the
 * fragment.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class VariablesTestFragment extends Fragment {

    public static VariablesTestFragment newInstance() {
        return new VariablesTestFragment();
    }

    public VariablesTestFragment(){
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

        WindowManager wm = (WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int backgroundColor = Color.parseColor("#2196f3");

        LinearLayout dialogView = new LinearLayout(ABBI.getApp().getApplicationContext());
        // Padding is in pixels: 50 left and 150 top.
        dialogView.setPadding(50, 150, 0, 0);
        dialogView.setOrientation(LinearLayout.VERTICAL);
        dialogView.setBackgroundColor(backgroundColor);

        // The touch listener covers the whole list, so tapping any line closes it.
        dialogView.setOnTouchListener(new VariablesTouchListener(this));
        TextView dialogText = new TextView(StatsTracker.getInstance().getCurrentActivity());
        dialogText.setTextColor(Color.WHITE);
        dialogText.setText("Variables Test : ");

        dialogView.addView(dialogText);

        String test = PromotionManager.getInstance().getExpressionVariablesTest();

        JSONArray jsonArr = SdkUtils.decodeJsonArray(test);

        // A null decode result leaves only the heading.
        if (jsonArr != null) {

            for (int i = 0; i < jsonArr.length(); i++) {

                // A JSONException on one entry is logged, and the loop moves on to the next entry.
                try {
                    String expression = (String)jsonArr.get(i);
                    boolean validated = validate(expression);

                    // Example line: "VIEW(com.example.Home) : FAILED" when that class cannot be
                    // loaded.
                    String result = String.format("%s : %s", expression, (validated ? "OK" : "FAILED"));

                    TextView testText = new TextView(StatsTracker.getInstance().getCurrentActivity());
                    testText.setTextColor(Color.WHITE);
                    testText.setText(result);

                    dialogView.addView(testText);
                } catch (JSONException ex) {
                    SdkLog.logException(ex);
                    SdkLog.logWithLevel("==ERR Failed process ABVariablesTestFragment"+ex.getLocalizedMessage(), this.getClass().getName(), LogLevel.ERROR);
                }
            }
        }

        return dialogView;
    }

    private boolean validate(String expVariable) {
        String type = extractType(expVariable);
        // The argument is extracted for every type, but only VIEW uses it.
        String value = ExpressionParser.extractArgument(type, expVariable);

        boolean isAbbiExpFilter = false;

        // Switching on a String compares with equals, so type names are case-sensitive.
        switch (type) {
            case "VIEW":
                isAbbiExpFilter = classExists(value);
                break;
            case "APP":
                isAbbiExpFilter = PromotionEvaluator.getInstance().evaluateFilter(expVariable);
                break;
            default:
                break;
        }

        return isAbbiExpFilter;
    }

    private boolean classExists(String clazzName) {
        try {
            // Class.forName with one argument also runs the class's static initialisers when it
            // loads the class.
            Class.forName(clazzName);
        } catch (ClassNotFoundException ex) {
            return false;
        }

        return true;
    }

    private String extractType(String command) {
        String type;
        // Expects a '(' in the command. For "APP(x)" the index is 3 and the type is "APP".
        int argIndex = command.indexOf('(');
        type = command.substring(0, argIndex);

        return type;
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
