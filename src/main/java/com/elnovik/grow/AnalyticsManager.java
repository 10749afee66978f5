/*
 * Sends app events through a static facade to a list of analytics networks chosen once in init().
 * Flurry is always added, and Amplitude is added only if isAmplitudeEnabled() is true at that
 * moment. log() must follow init(); before that, events are dropped with a warning. Revenue and
 * user-property calls skip the network list and go straight to Amplitude, checking
 * isAmplitudeEnabled() again on each call.
 */
package com.elnovik.grow;

import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.flurry.android.FlurryAgent;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {
    private static boolean isInitialized;
    private static String TAG = AnalyticsManager.class.getCanonicalName();
    /**
     * Holds up to two networks and is fixed after init(). Calling init() again builds a new list.
     */
    private static List<AnalyticNetwork> networks;

    private AnalyticsManager() {

    }

    public static void init() {
        networks = new ArrayList<AnalyticNetwork>(2);
        networks.add(new FlurryNetwork());

        if(isAmplitudeEnabled()) {
            networks.add(new AmplitudeNetwork());
        }

        isInitialized = true;
    }

    public static void log(String event, boolean status) {
        // Wraps the flag as a parameter named "value" with the text "true" or "false".
        EventParameter categoryParam = EventParameter.from("value", status);
        log(event, categoryParam);
    }

    public static void log(String event, EventParameter... eventParameters) {
        if (!isInitialized) {
            LogUtils.LOGW(TAG, "Skipping log must call init() before usage!");
            return;
        }
        LogUtils.LOGI(TAG, "Logging " + event);
        for (AnalyticNetwork network : networks) {
            // Without parameters each network gets the plain event. Otherwise every network
            // receives the same parameters, converted by its own generateParams.
            if(eventParameters == null || eventParameters.length == 0) {
                network.log(event);
            }
            else {
                network.log(event, eventParameters);
            }
        }
    }

    public static boolean isAmplitudeEnabled(){
        // Amplitude counts as enabled only when the "disable_amplitude" preference is not set and
        // an Amplitude key is present in the application.
        return !SharedPreference.readBoolean("disable_amplitude", false) && !TextUtils.isEmpty(ElnoVikApplication.amplitudeKey);
    }

    public static void logRevenue(String sku, String price){
        if(isAmplitudeEnabled()) {
            try {
                // For example, price "4.99" is logged as one unit of sku at 4.99. A price that
                // does not parse as a number is dropped without logging.
                double amount = Double.valueOf(price);
                Amplitude.getInstance().logRevenue(sku, 1, amount);
            } catch (NumberFormatException e) {
            }
        }
    }

    public static void setUserProperty(String key, boolean value){
        if(isAmplitudeEnabled()) {
            Identify identify = new Identify().set(key, value);
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserProperty(String key, String value){
        if(isAmplitudeEnabled()) {
            Identify identify = new Identify().set(key, value);
            Amplitude.getInstance().identify(identify);
        }
    }

    /**
     * The array is stored as a single multi-valued user property under key.
     */
    public static void setUserProperty(String key,String[] value){
        if(isAmplitudeEnabled()) {
            Identify identify = new Identify().set(key, value);
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserProperty(Identify identify){
        if(isAmplitudeEnabled()) {
            Amplitude.getInstance().identify(identify);
        }
    }

    private static class FlurryNetwork implements AnalyticNetwork<HashMap<String, String>> {
        @Override
        public void log(String event, EventParameter... params) {
            FlurryAgent.logEvent(event, generateParams(params));
        }

        @Override
        public void log(String event) {
            FlurryAgent.logEvent(event);
        }

        @Override
        public HashMap<String, String> generateParams(EventParameter... params) {
            HashMap<String, String> map = new HashMap<>();
            // With a repeated parameter name, the later value replaces the earlier one.
            for (EventParameter p : params) map.put(p.name, p.value);
            return map;
        }
    }

    private static class AmplitudeNetwork implements AnalyticNetwork<JSONObject>{
        @Override
        public void log(String event, EventParameter... params) {
            Amplitude.getInstance().logEvent(event, generateParams(params));
        }

        @Override
        public void log(String event) {
            Amplitude.getInstance().logEvent(event);
        }

        @Override
        public JSONObject generateParams(EventParameter... params) {
            JSONObject jsonObject = new JSONObject();
            for (EventParameter p : params) {
                try {
                    // A failure to add one parameter is printed and skipped, so the event is still
                    // logged with the others.
                    jsonObject.put(p.name, p.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return jsonObject;
        }
    }

    /**
     * T is the container type each analytics library expects for event parameters: a string map
     * for Flurry and a JSON object for Amplitude.
     */
    public interface AnalyticNetwork<T> {
        void log(String event, EventParameter... params);

        void log(String event);

        T generateParams(EventParameter... params);
    }
}
