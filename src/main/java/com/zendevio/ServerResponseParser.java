/*
 * Turns the JSON ad response into an AdList, one ad per element of the creatives array. Each
 * creative becomes exactly one ad, its type chosen by priority, and then gets its beacon URLs
 * attached under AdState codes. Missing fields are read as null through two helpers, so only a
 * broken top level or a creative that is not an object stops parsing.
 */
package com.zendevio;

import com.zendevio.ad.BaseAd;
import com.zendevio.ad.ImageAd;
import com.zendevio.ad.MarkupAd;
import com.zendevio.ad.TileTextAd;
import com.zendevio.ad.VideoAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerResponseParser {
    private static final String TAG = ServerResponseParser.class.getSimpleName();

    private static final String IMAGE_URL = "image_url";
    private static final String VIDEO_URL = "video_url";
    private static final String MARKUP = "markup";
    private static final String CLICK_URL = "click_url";
    private static final String SUBTITLE = "subtitle";
    private static final String TITLE = "title";
    private static final String ID = "id";
    private static final String CREATIVES = "creatives";
    private static final String PAYLOAD = "payload";
    private static final String PREVIEW_URL = "preview_url";

    // Impressions
    private static final String BEACONS = "beacons";
    private static final String AD_LOAD = "AD_LOAD";
    private static final String AD_SHOW = "AD_SHOW";
    private static final String AD_HIDE = "AD_HIDE";
    private static final String AD_VIEW = "AD_VIEW";
    private static final String VIDEO_PLAY = "VIDEO_PLAY";
    private static final String VIDEO_100 = "VIDEO_100";

    /**
     * Returns null for a null body, a missing or empty creatives array, or a parse failure before
     * any ad was added.
     */
    public AdList parse(String serverResponse) {
        if (serverResponse == null) {
            return null;
        }

        AdList ad = new AdList();

        try {

            JSONObject resultObject = new JSONObject(serverResponse);
            JSONArray creatives = resultObject.getJSONArray(CREATIVES);

            if (creatives.length() == 0) {
                return null;
            }

            for (int i = 0; i < creatives.length(); i++) {
                JSONObject creative = creatives.getJSONObject(i);

                String clickUrl = parseString(creative, CLICK_URL);
                String videoUrl = parseString(creative, VIDEO_URL);
                JSONObject payload = parseJSONObject(creative, PAYLOAD);
                String markup = parseString(creative, MARKUP);

                // Type priority: a video_url makes a VideoAd; otherwise a payload object makes a
                // TileTextAd; otherwise markup makes a MarkupAd; with none of these it falls back
                // to an ImageAd. For example, a creative with both video_url and markup becomes a
                // VideoAd and its markup is ignored.
                BaseAd baseAd = null;

                if (videoUrl != null) {
                    baseAd = new VideoAd();
                    ((VideoAd) baseAd).setClickUrl(clickUrl);
                    ((VideoAd) baseAd).setVideoUrl(videoUrl);
                    String previewUrl = parseString(creative, PREVIEW_URL);
                    ((VideoAd) baseAd).setPreviewUrl(previewUrl);
                }

                if (payload != null && baseAd == null) {
                    baseAd = new TileTextAd();
                    ((TileTextAd) baseAd).setClickUrl(clickUrl);
                    // Title and subtitle come from the payload object, but the image URL is read
                    // from the creative itself.
                    String title = parseString(payload, TITLE);
                    ((TileTextAd) baseAd).setTitle(title);
                    String subtitle = parseString(payload, SUBTITLE);
                    ((TileTextAd) baseAd).setSubTitle(subtitle);
                    String imageUrl = parseString(creative, IMAGE_URL);
                    ((TileTextAd) baseAd).setImageUrl(imageUrl);
                }

                // The else branch is also reached when a video or tile ad already exists, and then
                // the null check leaves that ad unchanged.
                if (markup != null && baseAd == null) {
                    baseAd = new MarkupAd();
                    ((MarkupAd) baseAd).setHtml(markup);
                } else {
                    if (baseAd == null) {
                        baseAd = new ImageAd();
                        ((ImageAd) baseAd).setClickUrl(clickUrl);
                        String imageUrl = parseString(creative, IMAGE_URL);
                        ((ImageAd) baseAd).setImageUrl(imageUrl);
                    }
                }

                JSONObject beacons = parseJSONObject(creative, BEACONS);

                // Each beacon missing from the object is passed on as a null URL under its code;
                // without a beacons object no impressions are added.
                if (beacons != null) {
                    baseAd.addImpression(AdState.AD_LOAD, parseString(beacons, AD_LOAD));
                    baseAd.addImpression(AdState.AD_SHOW, parseString(beacons, AD_SHOW));
                    baseAd.addImpression(AdState.AD_HIDE, parseString(beacons, AD_HIDE));
                    baseAd.addImpression(AdState.AD_VIEW, parseString(beacons, AD_VIEW));
                    baseAd.addImpression(AdState.VIDEO_PLAY, parseString(beacons, VIDEO_PLAY));
                    baseAd.addImpression(AdState.VIDEO_100, parseString(beacons, VIDEO_100));
                }

                ad.addAdItem(baseAd);
            }

        } catch (JSONException e) {
            // A malformed response keeps the ads parsed so far; with none it is no ad
            if (ad.size() == 0) {
                return null;
            }
        }
        return ad;
    }

    /**
     * Returns null when the key is absent or getString cannot produce a string, so callers test
     * for null instead of catching.
     */
    private String parseString(JSONObject parent, String jsonParam) {
        String value = null;
        try {
            value = parent.getString(jsonParam);
        } catch (JSONException ignored) {
        }

        return value;
    }

    /**
     * Same rule for nested objects: null when the key is absent or its value is not an object.
     */
    private JSONObject parseJSONObject(JSONObject parent, String jsonParam) {
        JSONObject value = null;
        try {
            value = parent.getJSONObject(jsonParam);
        } catch (JSONException ignored) {
        }

        return value;
    }
}
