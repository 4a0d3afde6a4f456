/*
 * Returns the first value stored under key, or null when the key is absent or its list is empty;
 * for example {"ETag": ["a", "b"]} gives "a". The map itself must not be null.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

public class HeaderUtils {

    public static String getFirstHeader(Map<String, List<String>> headerFields, String key) {
        if (headerFields.get(key) != null) {

            if (headerFields.get(key).size() > 0) {
                return headerFields.get(key).get(0);
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

}
