/*
 * Keeps the promotions of the latest server response and fetches each one's content. load resets
 * every map and the shared loadedCount, then parses the response with PromoParser. It fetches
 * popups (ads included) and local notifications as one batch. Each PromoLoadCallback stores its
 * promotion by priority and id and raises loadedCount, and the one that reaches the batch size
 * starts PromotionManager; an empty batch starts it at once. Statistics from the parser are
 * grouped by promotion id.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stores promotions and fetches their content.
 */
public class PromoManager {

    private static PromoManager instance = null;
    private List activePromos;
    private List localNotifications;
    private List adPromos;
    private HashMap promosByPriority;
    private HashMap statisticsById;
    HashMap promotionsById;
    /**
     * Counts completed fetches in the current batch. load resets it, and each PromoLoadCallback
     * raises it and compares it with the batch size.
     */
    int loadedCount;

    private JSONObject context;

    /**
     * Singleton access to the PromoManager.
     *
     * @return PromoManager
     */
    public synchronized static PromoManager getInstance() {
        if (instance == null)
            instance = new PromoManager();

        return instance;
    }

    private PromoManager() {

    }

    /**
     * Each fetch gets its own callback carrying the promotion and the batch size, so the callback
     * can store that promotion and tell when the batch is done.
     */
    private synchronized void fetchPromotion(String url, Promotion promo,int size){

        new PromotionFetcher().fetchPromotion(url,new PromoLoadCallback(this, promo, size));

    }

    /**
     * Load each promotion.
     *
     * @param list List
     */
    private void fetchAll(List list){

        if(list != null){

            for(Object p : list){

                Promotion promo = (Promotion)p;
                // Passes the full list size to every callback. For example, a list of four gives
                // total 4 to each, so start fires on the fourth completed fetch.
                this.fetchPromotion(promo.getUrl(), promo,list.size());

            }

        }

    }

    /**
     * Needs load to have run, as activePromos is set there. Every popup with the id, ads included,
     * has its shown count raised.
     */
    public void markShown(long id){

        for(Object p: activePromos){

            Promotion promo = (Promotion)p;
            if(promo.getId()==id){
                promo.incrementShownCount();
            }

        }
    }

    /**
     * Add a statistic to the list of this id.
     *
     * @param id long
     * @param info PromotionWeight
     */
    public synchronized void addStatistic(long id, PromotionWeight info){

        // Groups weights per promotion id. An info already in the list, as judged by contains, is
        // not added twice.
        List match = (List)statisticsById.get(id);

        if(match==null){
            List stats = new ArrayList();
            stats.add(info);
            statisticsById.put(id, stats);
        }else {
            if(!match.contains(info)){
                match.add(info);
            }
        }

    }

    /**
     * Add a promotion to the list.
     */
    public synchronized void addByPriority(Integer priority, Promotion promo){

        // Uses the same grouping, keyed by priority. PromoLoadCallback calls it once a promotion's
        // content has arrived.
        List match = (List)promosByPriority.get(priority);

        if(match==null){
            List byType = new ArrayList();
            byType.add(promo);
            promosByPriority.put(priority,byType);
        }else {
            if(!match.contains(promo)){
                match.add(promo);
            }
        }

    }

    public void load(JSONObject data,String uri){

        // Replaces all earlier state, so promotions from a previous load are dropped. loadedCount
        // is reset before any fetch starts.
        promosByPriority = new HashMap();
        promotionsById = new HashMap();
        statisticsById = new HashMap();
        loadedCount = 0;

        PromoParser parser = new PromoParser(data,uri);

        if(parser!=null){
            activePromos = parser.getPopups();
            localNotifications = parser.getLocalNotifications();
            adPromos = parser.getAds();
            context = parser.getContext();

            if(localNotifications != null) {

                // Ads are already part of the popup list, so this batch holds popups, ads and
                // local notifications.
                List combined = new LinkedList();
                combined.addAll(activePromos);
                combined.addAll(localNotifications);

                // With nothing to fetch, no callback would ever reach the total, so start is
                // called directly.
                if(combined.size()==0){

                    PromotionManager.getInstance().start();

                } else {

                    fetchAll(combined);

                    // Statistics are recorded only when the batch is not empty.
                    List stats = parser.getStatistics();
                    if (stats != null) {

                        for (Object o : stats) {
                            PromotionWeight info = (PromotionWeight) o;
                            this.addStatistic(info.getId(), info);
                        }
                    }
                }

            }

        }

    }

    /**
     * Returns the map itself, keyed by promotion id; it is null before the first load.
     */
    public HashMap getStatistics() {
        return statisticsById;
    }

    public List getActivePromotions() {
        return activePromos;
    }

   public JSONObject getContext() {
        return context;
   }

   public List getLocalNotifications() {
        return localNotifications;
   }

    public List getAdPromotions() {
        return adPromos;
   }

}
