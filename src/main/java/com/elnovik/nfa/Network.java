/*
 * One ad-network entry from the config reply, filled by Gson. ConfigFetcher then sets adUnit and
 * sorts the entries by priority. The natural order puts the lowest priority number first, and
 * failedToLoadAds can be changed at runtime through its setter.
 */
package com.elnovik.nfa;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Network implements Comparable<Network> {
    private String networkName;//name of ad network
    private ArrayList<Integer> slotReservation;
    private int priority;//priority of the network
    private boolean failedToLoadAds;
    /**
     * The per-network cap that CapLimiter(Network) reads. Null disables capping for that network.
     */
    private CapLimit capLimit;
    private String adUnit;
    private CustomFields customFields;// ad network credentials

    public CapLimit getCapLimit() {
        return capLimit;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public int getPriority() {
        return priority;
    }

    public ArrayList<Integer> getSlotReservation() {
        return slotReservation;
    }

    public void setCustomFields(CustomFields customFields) {
        this.customFields = customFields;
    }

    public CustomFields getCustomFields() {
        return customFields;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public void setCapLimit(CapLimit capLimit) {
        this.capLimit = capLimit;
    }

    public boolean isFailedToLoadAds() {
        return failedToLoadAds;
    }

    public void setFailedToLoadAds(boolean failedToLoadAds) {
        this.failedToLoadAds = failedToLoadAds;
    }

    @Override
    public int compareTo(Network another) {
        // Sorts ascending by priority. Comparing 1 with 3 gives -2, so the priority-1 network
        // comes first.
        return getPriority() - another.getPriority();
    }

    /**
     * Network credential fields. Keys absent from the JSON stay null.
     */
    public static class CustomFields {
        /**
         * The JSON keys contain spaces, so SerializedName maps them onto these fields. placementID
         * and placementKey use their own field names as keys.
         */
        @SerializedName("Client secret")
        private String clientSecret;
        @SerializedName("Client key")
        private String clientKey;

        private String placementID;
        private String placementKey;

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public String getClientKey() {
            return clientKey;
        }

        public void setClientKey(String clientKey) {
            this.clientKey = clientKey;
        }

        public void setPlacementKey(String placementKey) {
            this.placementKey = placementKey;
        }

        public void setPlacementID(String placementID) {
            this.placementID = placementID;
        }

        public String getPlacementID() {
            return placementID;
        }

        public String getPlacementKey() {
            return placementKey;
        }
    }
}
