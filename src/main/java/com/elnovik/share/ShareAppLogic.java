/*
 * Reuses the ShareItemLogic sharing flows for the app itself: the app URL from the config is the
 * link, the app name the title, and there is no source. After super() the constructor swaps in the
 * app-share formats, and sharing is logged to analytics but, unlike an item share, not reported to
 * the server.
 */
package com.elnovik.share;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ElnovikConfig;

/**
 * Shares the app: the app-share message formats of the app config take the app URL as %1$s.
 */
public class ShareAppLogic extends ShareItemLogic {

    public interface SocialSignInListener {
        void onSocialLogin();
    }

    public ShareAppLogic(Context ctx) {
        super(ctx, ElnoVikApplication.getinstance().config.getAppConfig().getAppURL(), ctx.getString(R.string.app_name), null);
        ElnovikConfig.AppConfig config = ElnoVikApplication.getinstance().config.getAppConfig();
        facebookFormat = config.getFacebookAppShareMessageFormat();
        twitterFormat = config.getTwitterAppShareMessageFormat();
        emailFormat = config.getEmailAppShareMessageFormat();
    }

    @Override
    protected String message(String format) {
        // Example: the format "Get it at %1$s" gives "Get it at " plus the URL; an empty or null
        // format falls back to the app name, a space and the URL.
        return TextUtils.isEmpty(format) ? mTitle + " " + mUrl : String.format(format, mUrl);
    }

    @Override
    protected void onShared(EventParameter... params) {
        AnalyticsManager.log("User shared the app", params);
    }
}
