/*
 * Collects the fields of a Promotion through chained setters and passes them to its constructor in
 * build. Each build creates a new Promotion, and all of them share this builder's image list.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Builds a single promotion.
 */
public class PromotionBuilder {

    /**
     * A promotion stays disabled unless setEnabled(true) is called, as PromoParser does.
     */
    private boolean enabled = false;
    private ArrayList items;
    private long id;
    private String url = "";
    private JSONObject context;
    private String cta = "";
    private int priority;
    private int type;

    /**
     * The boxed id is unboxed here, so a null id throws NullPointerException.
     */
    public PromotionBuilder(Long id){

        this.id = id;
        this.items = new ArrayList();
        this.context = new JSONObject();
    }

    public Promotion build(){
        return new Promotion(id,enabled,url,items,cta,priority,type);
    }

    public PromotionBuilder setPriority(int level){
        this.priority=level;
        return this;
    }

    public PromotionBuilder setUrl(String uri){
        // A null argument keeps the empty-string default, so build never passes a null URL; setCta
        // follows the same rule.
        if(uri != null)
        this.url=uri;
        return this;
    }

    public PromotionBuilder setEnabled(boolean enabled){
        this.enabled=enabled;
        return this;
    }

    public PromotionBuilder setType(int type){
        this.type=type;
        return this;
    }

    public PromotionBuilder setCta(String val){
        if(val != null)
        this.cta = val;
        return this;
    }

}
