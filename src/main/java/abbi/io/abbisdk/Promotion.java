/*
 * Holds one promotion's id, type, priority, URL and call-to-action text, plus a count of how often
 * it was shown. It also holds a JSON context that is filled in after its content is fetched. Its
 * constructor is package-private, and PromotionBuilder supplies the values.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Represents a single promotion.
 */
public class Promotion {

    private boolean enabled = true;
    private String ctaText;
    private ArrayList images;
    private long id;
    private int priority;
    private String url;
    /**
     * Starts at zero and is raised through incrementShownCount when PromoManager.markShown matches
     * the id.
     */
    private int shownCount = 0;
    private JSONObject context;
    private int type;

    Promotion(long id, boolean enabled, String url, ArrayList images, String ctaText, int priority, int type){

        this.id = id;
        this.enabled = enabled;
        this.url = url;
        this.images = images;
        this.ctaText = ctaText;
        this.priority = priority;
        this.type = type;
        // Starts as an empty object, so getContext returns an object even before PromoLoadCallback
        // stores the fetched data.
        this.context = new JSONObject();
    }

    public long getId() {
        return id;
    }

    public void setShownCount(int count){
        shownCount = count;
    }

    public void setContext(JSONObject ctx){
        this.context = ctx;
    }

    public int getPriority(){
        return this.priority;
    }

    public int getType() { return this.type; }

    public String getUrl() {
        return url;
    }

    public JSONObject getContext(){
        return context;
    }

    public int getShownCount(){
        return this.shownCount;
    }

    public void incrementShownCount(){
        // Goes through the setter; for example, a count of 2 becomes 3.
        this.setShownCount((this.shownCount+1));
    }
}
