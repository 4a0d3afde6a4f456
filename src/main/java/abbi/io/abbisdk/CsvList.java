/*
 * Holds a list's values as one comma-separated string built by SdkUtils.join.
 */
package abbi.io.abbisdk;

import java.util.List;

public class CsvList {

    private String joinedValues;

    public String getJoinedValues() {
        return joinedValues;
    }

    public void setValues(List values) {
        this.joinedValues = SdkUtils.join(values.toArray(), ",", 50);
    }
}
