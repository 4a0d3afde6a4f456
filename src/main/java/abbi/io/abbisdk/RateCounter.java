/*
 * Holds the impression and click counts for one date and device entry of a RateTable.
 */
package abbi.io.abbisdk;

import java.io.Serializable;

public class RateCounter implements Serializable {

    public int impressions;
    public int clicks;

    /**
     * This field is serialized with the counter, so writing one counter also writes its whole
     * table.
     */
    final RateTable table;

    public RateCounter(RateTable table, int impressions, int clicks){

        this.table = table;
        this.impressions = impressions;
        this.clicks = clicks;

    }

    public int getImpressions(){
        return this.impressions;
    }

    public void setClicks(int count){
        this.clicks = count;
    }
    public int getClicks(){
        return this.clicks;
    }


}
