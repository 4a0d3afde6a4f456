/*
 * Singleton that builds a weighted pool of not-yet-shown active promotions and draws one at
 * random. loadPromotions must run first: it keeps the manager and appends each eligible promotion
 * priority × bias times, where bias grows with statistics whose path equals the current view path.
 * pickPromotion then draws an index, may widen the range so the draw misses the pool, and may veto
 * the pick with a second draw driven by session duration. Failures in either method are logged,
 * and the method then returns without further change or gives null.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PromotionPicker {

    private PromoManager promotions;
    private StatsTracker tracker;

    /**
     * A promotion appears once per unit of weight, so a uniform index picks it with probability
     * proportional to priority × bias.
     */
    private ArrayList<Promotion> pool = new ArrayList<>();

    private static PromotionPicker instance;

    public static synchronized PromotionPicker getInstance() {

        if (instance == null) {
            instance = new PromotionPicker();
        }
        return instance;
    }

    private PromotionPicker() {

        tracker = StatsTracker.getInstance();
    }

    public void loadPromotions(PromoManager aPromotions) {

        SdkLog.logWithLevel("setmDynamicPromotionsList   ", SamplingManager.class.getName(), LogLevel.VERBOSE);

        try {
            if (aPromotions == null) {
                SdkLog.logWithLevel("===ERR setmDynamicPromotionsList  , data is null", SamplingManager.class.getName(), LogLevel.VERBOSE);
                return;
            }

            promotions = aPromotions;

            // Joining with "|" gives one string that can be compared with each statistic's path.
            String viewPath = TextUtils.join("|", tracker.getViewPath());

            for (Promotion promo : (List<Promotion>) promotions.getActivePromotions()) {

                // Only promotions shown fewer than once enter the pool.
                if (promo.getShownCount() < 1) {
                    // Statistics are keyed by promotion id; a missing entry leaves bias at 1.
                    final List<PromotionWeight> stats = (List<PromotionWeight>) promotions.getStatistics().get(promo.getId());
                    int bias = 1;

                    if (stats != null) {

                        for (int i = 0; i < stats.size(); i++) {

                            final PromotionWeight stat = stats.get(i);

                            if (viewPath.contentEquals(stat.getPath())) {

                                // Weight 0.35 gives (0.25 × 10) = 2.5, truncated to 2, so bias
                                // becomes 3. Weights below 0.2 truncate to 0 or less and add
                                // nothing.
                                int extra = (int) ((stat.getWeight() - 0.1) * 10);
                                if (extra > 0) {
                                    bias += extra;
                                }
                            }
                        }
                    }

                    // With priority 2 and bias 3 the promotion is added 6 times; a priority of 0
                    // or less adds none.
                    for (int i = 0; i < promo.getPriority() * bias; i++) {

                        pool.add(promo);
                    }
                }
            }
        } catch (Exception e) {
            // On a failure part-way, entries already appended stay in the pool.
            SdkLog.logWithLevel("===ERR setmDynamicPromotionsList " + e.getLocalizedMessage(), SamplingManager.class.getName(), LogLevel.VERBOSE);
        }
    }

    public Promotion pickPromotion() {

        try {
            double duration = UserData.getInstance().getSessionDurationSeconds();
            double accuracy = UserData.getInstance().getLocationAccuracy();

            // An empty pool, as before any loadPromotions call, gives no promotion.
            if (pool.size() <= 0) {
                return null;
            }

            int maxIndex = pool.size() - 1;

            long mod = 0;

            if (pool != null && pool.size() > 0) {

                // The shorter `duration` is compared to `accuracy`, the wider the random range,
                // so more draws fall past the pool and yield no promotion.
                if (accuracy > 0 && duration < accuracy) {
                    // Duration 30 s and accuracy 120 give a multiplier of 0.75; with maxIndex 8,
                    // mod is 6, so 6 of the 15 possible draws return null.
                    double multiplier = (1 - (duration / accuracy));
                    mod = (long) (multiplier * maxIndex);
                }

                // Draws from 0 to maxIndex + mod inclusive; with mod 0 every draw lands in the
                // pool.
                int index = new Random().nextInt((int) (maxIndex + mod) + 1);

                if (index > maxIndex) {
                    return null;
                }

                long promoId = pool.get(index).getId();

                String viewPath = TextUtils.join("|", tracker.getViewPath());

                List<PromotionWeight> stats = (List<PromotionWeight>) promotions.getStatistics().get(promoId);

                if (stats != null) {
                    for (PromotionWeight statData : stats) {

                        // Only the first statistic that matches the view path and whose max
                        // duration exceeds the session duration decides the outcome.
                        if (statData.getPath().contentEquals(viewPath) && duration <  statData.getMaxDuration()) {
                            // `chanceMod` lies between 1 and 11, shrinking as the duration nears the threshold

                            int chanceMod = (int) (((1 - (duration / statData.getMaxDuration())) * 10) + 1);
                            int rand = new Random().nextInt(chanceMod);

                            // Duration 30 with max duration 60 gives chanceMod (0.5 × 10) + 1 = 6,
                            // so the pick survives only when rand is 5, one time in six. Near the
                            // threshold chanceMod is 1 and the pick always survives.
                            if (rand == chanceMod - 1) {
                                return pool.get(index);
                            }

                            return null;
                        }
                    }
                }

                // With no matching statistic, the drawn promotion is returned without the second
                // draw.
                return pool.get(index);
            }
        } catch (Exception e) {
            SdkLog.logWithLevel("===ERR getCurPromotion " + e.getLocalizedMessage(), SamplingManager.class.getName(), LogLevel.VERBOSE);
        }

        return null;
    }
}
