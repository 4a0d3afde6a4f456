/*
 * Turns a promotions response into the lists PromoManager reads. parseRoot stores the __ctx__
 * context, updates location accuracy and builds a Promotion for each entry of the "*" array.
 * collectEligible keeps those whose stored state allows showing. The eligible ones are split by
 * type into local notifications, popups and ads, with ads also appended to popups. parseStatistics
 * then reads weights for every popup; all of this runs in the constructor in that order, and the
 * getters only return its results.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the promotions response.
 */
public class PromoParser {

    /**
     * Holds every promotion parsed from the response, before state filtering.
     */
    private List activeList;
    /**
     * Holds the promotions that passed the state check; each type list is cut from this one.
     */
    private List eligiblePromos;
    private List statistics;
    private JSONObject context;
    private List localNotifications;
    private List popups;
    private List ads;

    /**
     * A null result means no state is stored for the promotion, which makes it eligible.
     */
    private PromoStatus getState(long id){

        return SdkPrefs.getInstance().getPromoStatus(id);

    }

    /**
     * Always returns a new list, empty when no eligible promotion has the type.
     */
    private List filterByType(int type){
        List items = new LinkedList();
        for(Object obj : eligiblePromos){
            Promotion promo = (Promotion) obj;
            if(promo.getType()==type){
                items.add(promo);
            }
        }
        return items;
    }

    private void collectEligible(String profile) {

        if (activeList != null) {
            for (int i = 0; i < activeList.size(); i++) {

                // Promotions are only collected when no profile is given
                if(profile==null || profile.isEmpty()) {

                    Promotion promo = (Promotion) activeList.get(i);

                    PromoStatus state = this.getState(promo.getId());

                    SdkLog.logWithLevel(promo.getId() + " : state is [" + state + "]", this.getClass().getName(), LogLevel.INFO);

                    if (state != null) {

                        // OK and NEVER leave the promotion out, and so does any state without a
                        // case here.
                        switch(state){

                            case OK:
                                SdkLog.logWithLevel(String.format("(**) Promo %s was already accepted!", promo.getId()), this.getClass().getName(), LogLevel.INFO);
                                break;

                            case NEVER:
                                SdkLog.logWithLevel(String.format("(**) Promo %s was already rejected!..", promo.getId()), this.getClass().getName(), LogLevel.INFO);
                                break;

                            case MAYBE:
                                // A deferred promotion becomes eligible again once it is due
                                if (!this.isDue(promo.getId())) {

                                    SdkLog.logWithLevel(String.format("(**) Promo %s was seeing..", promo.getId()), this.getClass().getName(), LogLevel.INFO);

                                } else {

                                    eligiblePromos.add(promo);

                                }

                                break;

                        }

                    } else {

                        eligiblePromos.add(promo);

                    }

                }

            }
        }

    }

    public PromoParser(JSONObject rawjson, String uri){
        activeList = new ArrayList();
        eligiblePromos = new ArrayList();
        statistics = new ArrayList();
        context = new JSONObject();

       // Must run first, because collectEligible reads the activeList it fills.
       parseRoot(rawjson);

        // Filter by stored promotion state
        this.collectEligible(uri);

        // Split by promotion type
        localNotifications = filterByType(PromotionType.LOCAL_NOTIFICATION.typeId);
        popups = filterByType(PromotionType.POPUP.typeId);
        ads = filterByType(PromotionType.ADS.typeId);

        // An ad ends up in both popups and ads. parseStatistics and PromoManager's fetch both work
        // from popups, so ads are covered by each.
        if(ads != null && ads.size() > 0)
            popups.addAll(ads);

        // Append known statistics for popups
        this.parseStatistics(rawjson);

    }

    private void parseRoot(JSONObject object) {

        try {

            // getJSONObject throws when the key is missing, so a response without __ctx__ or its
            // app object reaches the catch before any promotion is read, and the context stays the
            // empty object set in the constructor.
            JSONObject ctx = object.getJSONObject("__ctx__");

            if(ctx != null){

                this.context = ctx;

                JSONObject appInfo = ctx.getJSONObject("app");

                if(appInfo != null){

                    String median = appInfo.optString("sd_median");

                    // optString gives an empty string for a missing key. A value such as "12.5" is
                    // stored as 12.5, "-1" is skipped, and a non-number throws into the catch,
                    // which stops promotion parsing.
                    if(!median.isEmpty()){
                        double accuracy = Double.parseDouble(median);
                        if(accuracy > -1){
                            UserData.getInstance().setLocationAccuracy(accuracy);
                        }
                    }

                }

            }

            // Retrieve the list of all available promotions.
            JSONArray list = object.getJSONArray("*");

            if (list != null) {

                int size = list.length();

                for(int i=0;i<size; i++){

                    JSONObject p = list.getJSONObject(i);

                    // _id is required. A failure on one entry stops the loop, but earlier entries
                    // stay in activeList.
                    long id = p.getLong("_id");
                    // A missing type or priority defaults to 1, and a missing url or cta becomes
                    // an empty string.
                    int type = p.optInt("type", 1);
                    String url = p.optString("url");
                    String cta = p.optString("cta");
                    int priority = p.optInt("priority", 1);

                    Promotion promo = new PromotionBuilder(id)
                            .setType(type)
                            .setUrl(url)
                            .setCta(cta)
                            .setPriority(priority)
                            .setEnabled(true)
                            .build();

                    activeList.add(promo);

                }

            }

        } catch (Exception e) {

            SdkLog.logWithLevel("===ERR setActivePromotionsData : " + e.getLocalizedMessage(), PromoParser.class.getName(), LogLevel.ERROR);

        }

    }

    private void parseStatistics(JSONObject rawjson){

        for (Object o : popups) {

            Promotion promo = (Promotion) o;

            // Statistics sit under the promotion id written as a decimal string; for example, id
            // 42 is looked up as "42".
            JSONObject match = rawjson.optJSONObject(String.valueOf(promo.getId()));

            if(match != null){

                try {

                    Iterator<String> iterator = match.keys();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Every key must map to an object. Otherwise the catch below ends this
                        // promotion's remaining keys, while weights already added stay.
                        JSONObject data = match.getJSONObject(key);
                        if (data != null) {

                            // Read the JSON object for statistics

                            double ctr = data.optDouble("ctr");
                            // optDouble yields NaN for a missing ctr or median.
                            double median = data.optDouble("median");

                            // The weight is tagged with the promotion id so
                            // PromoManager.addStatistic can group it.
                            statistics.add(new PromotionWeight(key, ctr, median, promo.getId()));

                        }
                    }

                } catch (Exception e) {

                    SdkLog.logWithLevel("===ERR setURIStatisticalData : " + e.getLocalizedMessage(), PromoParser.class.getName(), LogLevel.ERROR);

                }

            }

        }

    }
    private boolean isDue(long id) {

        return SdkPrefs.getInstance().isPromoDue(id);

    }

    public List getPopups() {
        return this.popups;
    }

    public List getStatistics() {
        return this.statistics;
    }

    public JSONObject getContext() {
        return this.context;
    }

    public List getLocalNotifications() {
        return this.localNotifications;
    }

    public List getAds() {
        return this.ads;
    }

}
