// Stand-in for the old Facebook Android SDK class that the app carried in its own package (not served by any registry):
// only parseJson, which FacebookShare calls.
package com.elnovik.share.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            throw new FacebookError(json.getJSONObject("error").optString("message"));
        }
        return json;
    }
}
