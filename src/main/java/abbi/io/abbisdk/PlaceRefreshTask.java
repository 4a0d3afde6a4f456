/*
 * Background task that loads the saved place table, bumps the counter for the current SSID and
 * time of day, may set the user's place, and saves the table again through the same store.
 */
package abbi.io.abbisdk;

import android.content.Context;

class PlaceRefreshTask implements Runnable {

    final PlaceStore store;

    final int day;

    final Context context;

    PlaceRefreshTask(PlaceStore store, Context context, int day) {

        this.store = store;

        this.context = context;

        this.day = day;
    }

    @Override
    public void run() {

        RateTable table = store.loadPlace(context);

        // A missing or unreadable file gives null, so counting starts from an empty table.
        if (table == null) {
            table = new RateTable();
        }

        String ssid = UserData.getInstance().getSsid();
        String timeOfDay = SdkUtils.getTimeOfDay();

        RateCounter counter = table.get(ssid, timeOfDay);

        if (counter != null) {

            int ratedAt = counter.getImpressions();
            int clickCount = counter.getClicks();

            // A stored value that differs from today's day of month starts a new period. With more
            // than two counts (e.g. 3), the place becomes WORK in daytime or HOME otherwise, and
            // the entry is reset.
            if (ratedAt != day) {

                if (clickCount > 2) {
                    UserData.getInstance().setPlace(SdkUtils.isDaytime() ? "WORK" : "HOME");
                }

                table.put(ssid, timeOfDay, day, 1);
            } else {
                counter.setClicks(clickCount + 1);
            }
        } else {

            table.put(ssid, timeOfDay, day, 1);
        }

        store.savePlace(context, table);
    }
}
