/*
 * Holds configuration values: a few top-level strings as public fields, plus one AppConfig object
 * whose settings are read through getters. The outer object creates its AppConfig eagerly, and
 * callers may swap it with setAppConfig. AppConfig is an inner, non-static class, so each instance
 * is tied to an enclosing ElnovikConfig. Nothing here checks or parses values. Whatever code fills
 * the fields decides their content, and unset fields keep Java defaults.
 */
package com.elnovik.model;

public class ElnovikConfig {
    public String configDir;
    public String subsystem;
    public String contentHost;
    public String staticContentHost;
    public String socialHost;
    public String previewLocale;
    public String flurryKey;

    /**
     * Returns the held AppConfig reference itself, so every caller sees the same instance until
     * setAppConfig replaces it.
     */
    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Replaces the whole AppConfig. Callers that kept the old reference keep reading the old
     * values.
     */
    public void setAppConfig(AppConfig mAppConfig) {
        appConfig = mAppConfig;
    }

    /**
     * Starts as an empty AppConfig bound to this instance, so getAppConfig returns non-null unless
     * setAppConfig is given null.
     */
    public AppConfig appConfig = new AppConfig();

    /**
     * Inner class, so creating one outside ElnovikConfig needs an enclosing instance, as in
     * config.new AppConfig(). Its fields are package-private and have getters only, so they can be
     * assigned only from this package or by reflection.
     */
    public class AppConfig {
        boolean clientVersionIsObsolete;
        boolean clientMayShowAds;
        boolean alwaysShowThumbnails;
        boolean amplitudeDisabled;
        int serverTimeoutSeconds;
        int serverReconnectAttempts;
        String appURL;
        int minimalIndexCountForHiding;
        String emailShareMessageFormat;
        String facebookShareMessageFormat;
        String facebookAppShareMessageFormat;
        String twitterShareMessageFormat;
        String twitterShareMessageFormatV2;
        String twitterAppShareMessageFormat;
        String emailAppShareMessageFormat;
        /**
         * The only field with an initial value. Every other field stays false, 0 or null until
         * assigned.
         */
        String imageBasePath = "wimg/";
        String facebookShareActionURL;
        String facebookShareActionTitle;
        String facebookShareActionMessage;
        String facebookLikeURL;
        String editorTitle;
        String editorURL;
        /**
         * The getters for these two drop the android_ prefix and are named
         * getDfpInterstitialUnitID and getDfpBannerUnitID.
         */
        String android_dfpInterstitialUnitID;
        String android_dfpBannerUnitID;
        boolean useDFPServer;
        String scoreboardURL;

        public String getImageBasePath() {
            return imageBasePath;
        }

        public String getEmailShareMessageFormat() {
            return emailShareMessageFormat;
        }

        public String getTwitterShareMessageFormat() {
            return twitterShareMessageFormat;
        }

        public String getTwitterShareMessageFormatV2() {
            return twitterShareMessageFormatV2;
        }

        public String getFacebookShareMessageFormat() {
            return facebookShareMessageFormat;
        }

        public String getEmailAppShareMessageFormat() {
            return emailAppShareMessageFormat;
        }

        public String getTwitterAppShareMessageFormat() {
            return twitterAppShareMessageFormat;
        }

        public String getFacebookAppShareMessageFormat() {
            return facebookAppShareMessageFormat;
        }

        public int getServerTimeoutSeconds() {
            return serverTimeoutSeconds;
        }

        public int getServerReconnectAttempts() {
            return serverReconnectAttempts;
        }

        public boolean isClientMayShowAds() {
            return clientMayShowAds;
        }

        public boolean isClientVersionIsObsolete() {
            return clientVersionIsObsolete;
        }

        public String getAppURL() {
            return appURL;
        }

        public int getMinimalIndexCountForHiding() {
            return minimalIndexCountForHiding;
        }

        public boolean isAlwaysShowThumbnails() {
            return alwaysShowThumbnails;
        }

        public String getFacebookShareActionMessage() {
            return facebookShareActionMessage;
        }

        public String getFacebookShareActionTitle() {
            return facebookShareActionTitle;
        }

        public String getFacebookShareActionURL() {
            return facebookShareActionURL;
        }

        public String getFacebookLikeURL() {
            return facebookLikeURL;
        }

        public String getEditorTitle() {
            return editorTitle;
        }

        public String getEditorURL() {
            return editorURL;
        }

        public String getDfpBannerUnitID() {
            return android_dfpBannerUnitID;
        }

        public String getDfpInterstitialUnitID() {
            return android_dfpInterstitialUnitID;
        }

        public boolean isUsingDFPServer() {
            return useDFPServer;
        }

        public String getScoreboardURL() {
            return scoreboardURL;
        }

        public boolean isAmplitudeDisabled() {
            return amplitudeDisabled;
        }
    }

}
