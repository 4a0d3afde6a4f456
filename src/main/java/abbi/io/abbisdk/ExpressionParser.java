/*
 * Rewrites a filter expression by replacing function-like tokens with literal text for
 * ExpressionEvaluator. APP(...) becomes a stored preference value, ABBI(...) becomes session or
 * user data, and VISITED_VIEW(...) and VIEW(...) become view-tracking booleans. Each token type
 * has its own regex loop. Matches are found in one string, but each replacement hits the first
 * remaining occurrence in the working result, so the n-th match pairs with the n-th occurrence.
 * VIEW runs last, on the rewritten result, because its pattern would also match inside
 * VISITED_VIEW(...).
 */
package abbi.io.abbisdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressionParser {

    private static String resolveAppValue(String appExp) {
        String key = extractArgument("APP", appExp);
        return resolveSharedPrefValue(key);
    }

    /**
     * Assumes the expression starts with the keyword and its opening parenthesis. For
     * "VIEW(home)", start is 5 and end is 9, which gives "home". Without a ')', substring throws.
     */
    public static String extractArgument(String keyword, String expression) {
        int start = keyword.length() + 1;
        int end = expression.lastIndexOf(')');
        return expression.substring(start, end);
    }

    public static String resolveExpression(String expression, JSONObject userData) {
        // APP, ABBI and VISITED_VIEW are matched on the original expression; VIEW on the partly resolved result
        String result = expression;

        if (expression.contains("APP")) {
            // The greedy no-whitespace argument lets nested calls such as
            // getSharedPreferences("f","k") stay in one token, as long as the token contains no
            // spaces.
            Pattern p = Pattern.compile("APP\\(([^\\s]+)\\)");
            Matcher m = p.matcher(expression);

            while (m.find()) {
                // quoteReplacement stops '$' or '\' in preference values from being read as group
                // references by replaceFirst.
                result = result.replaceFirst("APP\\(([^\\s]+)\\)", Matcher.quoteReplacement(resolveAppValue(m.group())));
            }
        }

        if (expression.contains("ABBI")) {
            // The lazy match stops at the first ')', so ABBI arguments cannot themselves contain
            // parentheses.
            Pattern p = Pattern.compile("ABBI\\((.*?)\\)");
            Matcher m = p.matcher(expression);

            while (m.find()) {
                result = result.replaceFirst("ABBI\\((.*?)\\)", Matcher.quoteReplacement(resolveAbbiValue(m.group(), userData)));
            }
        }

        if (expression.contains("VISITED_VIEW")) {
            Pattern p = Pattern.compile("VISITED_VIEW\\((.*?)\\)");
            Matcher m = p.matcher(expression);

            while (m.find()) {
                // The resolved text is only "true" or "false", because the matched token ends with
                // ')' and leaves no suffix, so no quoting is needed.
                result = result.replaceFirst("VISITED_VIEW\\((.*?)\\)", resolveViewValue(m.group(), true));
            }
        }

        // Checks and scans result rather than expression, so VISITED_VIEW tokens, already
        // replaced, are not matched a second time.
        if (result.contains("VIEW")) {
            Pattern p = Pattern.compile("VIEW\\((.*?)\\)");
            Matcher m = p.matcher(result);

            while (m.find()) {
                result = result.replaceFirst("VIEW\\((.*?)\\)", resolveViewValue(m.group(), false));
            }
        }

        return result;
    }

    /**
     * Asks the StatsTracker singleton whether the named view is current or was visited before, and
     * returns the answer as "true" or "false".
     */
    private static String resolveViewValue(String viewExp, boolean checkRepeatedView) {
        String viewName;
        if (checkRepeatedView) {
            viewName = extractArgument("VISITED_VIEW", viewExp);
        } else {
            viewName = extractArgument("VIEW", viewExp);
        }

        StatsTracker statsTracker = StatsTracker.getInstance();
        String value = String.valueOf(checkRepeatedView ? statsTracker.isRepeatedView(viewName) : statsTracker.isCurrentView(viewName));

        return replaceWithValue(value, viewExp);
    }

    /**
     * Turns the APP argument into a preference key. getSharedPreferences("prefs","count") becomes
     * "prefs.count": the file is taken between '(' and the comma, and the key between the comma
     * and the first ')'. Any other argument is used as the key unchanged.
     */
    private static String resolveSharedPrefValue(String path) {

        String prefVal = "";
        try {
            String expVal = path;
            if (path.startsWith("getSharedPreferences")) {
                int commaIndex = path.indexOf(',');
                int startFileIndex = path.indexOf('(');
                String fileName = path.substring(startFileIndex + 1, commaIndex);
                String file = fileName.substring(fileName.indexOf('"') + 1, fileName.lastIndexOf('"'));
                String key = path.substring(commaIndex, path.indexOf(')'));
                key = key.substring(key.indexOf('"') + 1, key.lastIndexOf('"'));
                expVal = file + "." + key;
            }

            try {
                Object retObj = SdkPrefs.getInstance().getPreference(expVal);

                // Booleans and numbers stored as strings are inserted bare, other strings get
                // single quotes, and non-string values use their text. So "42" becomes 42 and
                // "gold" becomes 'gold'. A null or empty value leaves "".
                if (retObj != null && !"".equals("" + retObj)) {
                    if (retObj instanceof String) {
                        if ("true".equals(retObj) || "false".equals(retObj) || SdkUtils.isNumeric("" + retObj)) {
                            prefVal = retObj + "";
                        } else {
                            prefVal = "'" + retObj + "'";
                        }
                    } else {
                        prefVal = retObj + "";
                    }
                }

            } catch (Exception ex) {
                SdkLog.logWithLevel("Failed to parseSharedPreferences ABBI Expression : " + ex.getMessage(), ExpressionParser.class.getName(), LogLevel.ERROR);
            }

            // A failed lookup has already been logged and left prefVal as "", so the expression
            // still gets an empty replacement.
            SdkLog.logWithLevel("ABBI Expression [" + path + "], output : [" + prefVal + "]", ExpressionParser.class.getName(), LogLevel.INFO);

            return prefVal;
        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to parse ABBI Expression : " + path + " , ERR " + e.getLocalizedMessage(),
                    ExpressionParser.class.getName(),
                    LogLevel.ERROR);
            return "";
        }
    }

    /**
     * Appends whatever follows the last ')' in the token. For tokens cut out by the regexes above
     * that suffix is empty, so the value alone is returned.
     */
    private static String replaceWithValue(String value, String viewExp) {
        return value + viewExp.substring(viewExp.lastIndexOf(')') + 1);
    }

    /**
     * An unrecognized argument leaves value as "", which removes the token from the expression.
     */
    private static String resolveAbbiValue(String exp, JSONObject userOpts) {
        String value = "";
        try {

            String arg = extractArgument("ABBI", exp);
            switch (arg) {
                case "sessions_cnt":
                    try {
                        // A missing SESSION_CNT gives "". A null userOpts, as passed by
                        // evaluateFilter, or a non-String value throws into the outer catch, which
                        // also returns "".
                        String sessionCnt = (String) userOpts.get("SESSION_CNT");
                        value = replaceWithValue(sessionCnt, exp);
                    } catch (JSONException e) {
                        value = "";
                    }
                    break;

                case "session_duration":
                    value = replaceWithValue(String.valueOf(StatsTracker.getInstance().getDeviceInfo().getSessionDurationSeconds()), exp);
                    break;

                case "user_pdr":
                    // Single quotes make the value a string literal in the evaluated expression,
                    // for example 'NA'.
                    value = replaceWithValue(UserData.getInstance().getQuotedUserPdr(), exp);
                    break;

                case "place": {
                    value = replaceWithValue(UserData.getInstance().getQuotedPlace(), exp);
                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to parse ABBI Expression : " + exp + " , ERR " + e.getLocalizedMessage(),
                    ExpressionParser.class.getName(),
                    LogLevel.ERROR);
            return "";
        }

        return value;
    }
}
