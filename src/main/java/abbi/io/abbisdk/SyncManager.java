/*
 * Drives the app-definition fetch. startSync asks StatsTracker for the definition with this object
 * as listener, and scheduleSync repeats that on one background thread. stopSync shuts that thread
 * down and marks the sync stopped; syncOnResume fetches and reschedules only after such a stop.
 * The answer arrives in onResultWithHeaders, which sets PromotionManager's modes and hands an
 * enabled definition to SessionManager.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Fetches the app definition from the backend, at start, every SYNC_INTERVAL_SECONDS while the
 * session runs and again when a stopped session restarts.
 */
public class SyncManager implements HttpResponseListener {

    /**
     * Fixed rate: the first repeat runs 300 seconds after scheduling, then one every 300 seconds,
     * measured from start to start.
     */
    private static final long SYNC_INTERVAL_SECONDS = 300;

    private static volatile SyncManager instance = null;

    private ScheduledExecutorService scheduler = null;

    private boolean stopped = false;

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    private SyncManager() {
    }

    public void startSync() {
        SdkLog.logWithLevel("startSync", getClass().getName(), LogLevel.INFO);
        StatsTracker.getInstance().getIsSdkEnabled(this);
    }

    public synchronized void scheduleSync() {
        // A live scheduler is kept, so repeated calls never stack a second timer; one that was
        // shut down is replaced.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    startSync();
                }
            }, SYNC_INTERVAL_SECONDS, SYNC_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
    }

    public synchronized void stopSync() {
        stopped = true;
        if (scheduler != null) {
            // shutdown lets a running fetch finish but cancels the pending repeats.
            scheduler.shutdown();
        }
    }

    /**
     * Only a session that was stopped fetches again; the first start already fetched.
     */
    public synchronized void syncOnResume() {
        // stopped starts as false, so resumes before the first stopSync do nothing.
        if (stopped) {
            stopped = false;
            startSync();
            scheduleSync();
        }
    }

    @Override
    public void onResult(JSONObject result) {
        SdkLog.logWithLevel("===ERR app definition not received", getClass().getName(), LogLevel.ERROR);
    }

    /**
     * The states of the definition set the promotion modes before the promotions are asked for.
     */
    @Override
    public void onResultWithHeaders(JSONObject result, Map<String, List<String>> headers) {
        AppDefinitionModel definition = new AppDefinitionModel(result, headers);
        JSONObject context = result.optJSONObject("__ctx__");
        // A missing __ctx__ or states object becomes an empty one, so each mode below gets null.
        JSONObject states = (context != null && context.optJSONObject("states") != null) ? context.optJSONObject("states") : new JSONObject();
        PromotionManager promotionManager = PromotionManager.getInstance();
        // The modes are set whether or not the definition is enabled.
        promotionManager.setPreviewData(definition.getPreviewMode());
        promotionManager.setScreenCaptureMode(states.optString("capture", null));
        promotionManager.setExpressionVariablesTest(states.optString("variables_test", null));
        promotionManager.setAppSnapshotMode(states.optString("app_snapshot", null));
        SdkLog.logWithLevel("app definition enabled : " + definition.isEnabled(), getClass().getName(), LogLevel.INFO);
        if (definition.isEnabled()) {
            SessionManager.getInstance().setAppDefinition(definition);
            SessionManager.getInstance().markReady(true);
        }
    }
}
