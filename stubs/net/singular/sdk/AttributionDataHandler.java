// Stand-in for the Singular SDK's attribution callback (an ad service).
package net.singular.sdk;

import org.json.JSONObject;

public interface AttributionDataHandler {
    void handle(JSONObject attributionData);
}
