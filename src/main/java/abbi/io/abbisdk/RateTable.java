/*
 * Keeps a two-level map from date to device to a RateCounter, serializable along with its
 * counters.
 */
package abbi.io.abbisdk;

import java.io.Serializable;
import java.util.HashMap;

public class RateTable implements Serializable {

    public HashMap entries;

    public RateTable(){

        entries = new HashMap();

    }

    public RateCounter get(String date, String device){

        HashMap forDate = (HashMap)entries.get(date);
        // Returns null when either the date or the device has no entry.
        return forDate != null ? (RateCounter) forDate.get(device) : null;

    }

    /**
     * Replaces any counter stored for the pair instead of adding to it. For example, put(d, x, 5,
     * 1) followed by put(d, x, 2, 0) leaves 2 impressions.
     */
    public void put(String date, String device, int impressions, int clicks){

        HashMap forDate = (HashMap)entries.get(date);
        if(forDate == null){
            forDate = new HashMap();
        }
        forDate.put(device,new RateCounter(this,impressions,clicks));
        entries.put(date,forDate);

    }
}
