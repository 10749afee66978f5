/*
 * Gson target for the ad-config server reply. Fields are filled by matching JSON key names, and
 * any missing key stays null.
 */
package com.elnovik.nfa;

import java.util.List;

/**
 * Representation of NFA server JSON response
 */
public class NFAResponse {
    private List<Network> networks;
    private CapLimit capLimit;
    private String geo;

    public List<Network> getNetworks() {
        return networks;
    }

    public CapLimit getCapLimit() {
        return capLimit;
    }

    public String getGeo() {
        return geo;
    }
}
