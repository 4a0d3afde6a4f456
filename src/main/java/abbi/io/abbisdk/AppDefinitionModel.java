/*
 * Wraps an app-definition JSON and its response headers, and reads caps, median session duration,
 * an enabled flag and a preview mode into fields once, at construction. The getters then return
 * those fields unchanged. parseContext runs from the constructor after both final fields are
 * assigned. resolvePreviewMode depends on context having been read first. An exception during
 * parsing is logged, and every field not yet set keeps its initial value.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

public class AppDefinitionModel extends JSONObject {

    private String previewMode;
    private final JSONObject appDefinition;
    private final Map headers;
    private JSONObject context;

    /**
     * This initial empty object is replaced in parseContext; it survives only if an exception is
     * thrown before the defaults are applied.
     */
    private JSONObject caps = new JSONObject();
    /**
     * Stays 0 when there is no "__ctx__" object, and becomes -1 when the context exists without
     * "sd_median".
     */
    private long medianSessionDuration;
    private boolean enabled;

    public AppDefinitionModel(JSONObject configuration, Map headers) {
        appDefinition = configuration;
        this.headers = headers;
        parseContext();
    }

    private void parseContext() {
        try {
            this.context = this.appDefinition.optJSONObject("__ctx__");
            if (this.context != null) {
                this.caps = context.optJSONObject("caps");
                medianSessionDuration = context.optLong("sd_median", -1);
            }
            // Defaults apply both when the context is missing and when it has no "caps" object, so
            // after a normal parse getCaps never returns null.
            if (this.context == null || this.caps == null) {
                this.caps = new JSONObject().put("imps_delta", 30000).
                        put("max_session_imps", 10);
            }
            enabled = appDefinition.optBoolean("enabled", false);

            // Must follow the context assignment above, because it reads "states" from the
            // context.
            previewMode = resolvePreviewMode();

        } catch (Exception e) {
            SdkLog.logWithLevel("=== ERR Failed parse app def model", AppDefinitionModel.class.getName(), LogLevel.DEBUG);
        }
    }

    /**
     * getJSONObject and getString throw when a key is absent, so a missing states or preview entry
     * lands in the catch with ret still null. That null triggers the fallback to the first
     * "x-abbi-preview" header.
     */
    private String resolvePreviewMode() {
        String ret = null;
        try {
            if (this.context != null) {
                JSONObject states =  this.context.getJSONObject("states");
                if (states != null) {
                    ret =  states.getString("preview");
                }
            }

        } catch (Exception e) {
            SdkLog.logWithLevel("=== ERR Failed to get preview-mode", ABBI.class.getName(), LogLevel.DEBUG);
        }

        return ret != null ? ret : HeaderUtils.getFirstHeader(headers, "x-abbi-preview");
    }

    public long getMedianSessionDuration() {
        return medianSessionDuration;
    }

    public JSONObject getCaps() {
        return caps;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPreviewMode() {
        return previewMode;
    }
}
