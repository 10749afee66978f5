/*
 * Loads the bundled config.json into config and the source locale list, then starts crash
 * reporting, Flurry, Amplitude when enabled, and a background fetch of the server app config. It
 * also registers Glide loaders for photos and comment avatars. A host given as a system property
 * replaces every configured host. Static hooks called from activity lifecycles count started
 * activities to number sessions. The instance keeps a weak reference to the latest created
 * activity and at most one progress dialog.
 */
package com.elnovik.extras;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.webkit.CookieSyncManager;

import com.amplitude.api.Amplitude;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.GrowManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Comment;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Photo;
import com.elnovik.tasks.AppConfigTask;
import com.elnovik.utilities.CommentAvatarLoader;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.PhotoLoader;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.CustomProgressDialog;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ElnoVikApplication extends Application {
    private static final String TAG = ElnoVikApplication.class.getSimpleName();
    private static final String CONFIG_ASSET = "config.json";
    /** When set (e.g. "http://127.0.0.1:43210/"), replaces every host of the bundled config and locales. */
    public static final String HOST_PROPERTY = "elnovik.host";

    public static String amplitudeKey = "elnovik-amplitude-key";

    /**
     * Fixed switches and ids, reachable only through the static getters below.
     */
    private static final boolean HEBREW_APP = false;
    private static final boolean CROP_TO_TOP = true;
    private static final boolean HAS_TOPICS_WIZARD = true;
    private static final String DFP_NATIVE_UNIT_ID = "/6499/example/native";
    private static final String DFP_INTERSTITIAL_UNIT_ID = "/6499/example/interstitial";
    private static final String NOTIFICATIONS_PROJECT_ID = "100000000001";

    /**
     * Set first thing in onCreate; getinstance returns null before then.
     */
    private static ElnoVikApplication instance;
    /**
     * Started minus stopped activities; when it drops to 0 in activityStopped, the app counts as
     * backgrounded.
     */
    private static int sStartedActivities;
    /**
     * elapsedRealtime when the app went to the background, or 0 while it is in the foreground.
     */
    private static long sBackgroundSince;
    /**
     * 0 until the first resume starts a session.
     */
    private static int sSessionID;

    /**
     * Filled by loadConfig before any other setup; its app config part arrives later from the
     * server.
     */
    public ElnovikConfig config;
    private List<SourceLocale> mSourceLocales = new ArrayList<>();
    /**
     * Weak, so a finished activity can still be collected; it starts empty, so getActivityContext
     * falls back to the application.
     */
    private WeakReference<Context> mActivityContext = new WeakReference<>(null);
    private CustomProgressDialog progress;
    /**
     * The activity the dialog was shown in, checked before dismissing.
     */
    private Activity progressActivity;

    public static ElnoVikApplication getinstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before loadConfig and the SDK setup, so code they start can reach getinstance.
        instance = this;
        // Must come before the SDK setup, which reads config.flurryKey and the hosts.
        loadConfig();
        CookieSyncManager.createInstance(this);

        Crashlytics.start(this);
        FlurryAgent.init(this, config.flurryKey);
        if (AnalyticsManager.isAmplitudeEnabled()) {
            // Amplitude's upload host is fixed: when pointed at this machine it keeps its events on the device
            Amplitude.getInstance().initialize(this, amplitudeKey).enableForegroundTracking(this)
                    .setOffline(System.getProperty(HOST_PROPERTY) != null);
        }
        AnalyticsManager.init();
        // Runs asynchronously; until it answers, the preferences keep the values from an earlier
        // run or their defaults.
        fetchAppConfig();

        // Lets Glide take Photo and Comment objects directly as image sources through the app's
        // loader factories.
        Glide glide = Glide.get(this);
        glide.register(Photo.class, InputStream.class, new PhotoLoader.Factory());
        glide.register(Comment.class, InputStream.class, new CommentAvatarLoader.Factory());
    }

    private void loadConfig() {
        // The same property also switches Amplitude offline in onCreate.
        String host = System.getProperty(HOST_PROPERTY);
        try {
            // One parsed tree serves twice: Gson maps the config fields, and the locales array is
            // read by hand below.
            InputStreamReader reader = new InputStreamReader(getAssets().open(CONFIG_ASSET), "UTF-8");
            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
            reader.close();
            config = new Gson().fromJson(json, ElnovikConfig.class);
            // The override covers the content, static content and social hosts alike.
            if (host != null) {
                config.contentHost = host;
                config.staticContentHost = host;
                config.socialHost = host;
            }
            // Each locale entry must carry lang, staticContentHost, contentHost and subsystem; a
            // missing one ends in an exception, because get returns null.
            for (JsonElement element : json.getAsJsonArray("locales")) {
                JsonObject locale = element.getAsJsonObject();
                mSourceLocales.add(new SourceLocale(locale.get("lang").getAsString(),
                        host != null ? host : locale.get("staticContentHost").getAsString(),
                        host != null ? host : locale.get("contentHost").getAsString(),
                        locale.get("subsystem").getAsString()));
            }
        } catch (IOException e) {
            // The app cannot start without the asset, so the failure is made fatal.
            throw new IllegalStateException("Missing asset " + CONFIG_ASSET, e);
        }
    }

    /** The server's app config, and the prefs read from it by the analytics and ad code. */
    private void fetchAppConfig() {
        new AppConfigTask(new AppConfigTask.AppConfigResult() {
            @Override
            public void onReceiveResult(String jsonData) {
                // Besides setting config, the flags are written to preferences for code that reads
                // them there, such as MainActivity's choice of interstitial loader.
                ElnovikConfig.AppConfig appConfig = new Gson().fromJson(jsonData, ElnovikConfig.AppConfig.class);
                config.setAppConfig(appConfig);
                SharedPreference.writeBoolean("disable_amplitude", appConfig.isAmplitudeDisabled());
                SharedPreference.writeBoolean("IOS_CONFIG_USE_DFP", appConfig.isUsingDFPServer());
                SharedPreference.writeString("IOS_CONFIG_NTERSTITIAL", appConfig.getDfpInterstitialUnitID());
            }

            @Override
            public void onReceiveError() {
                LogUtils.LOGW(TAG, "No app config, keeping the defaults");
            }
        }, this).execute(config.staticContentHost + config.configDir + "/app_config.json");
    }

    public List<SourceLocale> getSourceLocales() {
        return mSourceLocales;
    }

    public static boolean isHebrewApp() {
        return HEBREW_APP;
    }

    public static boolean isCropToTop() {
        return CROP_TO_TOP;
    }

    public static boolean getHasTopicsWizard() {
        return HAS_TOPICS_WIZARD;
    }

    public static String getDFPNativeUnitID() {
        return DFP_NATIVE_UNIT_ID;
    }

    public static String getDFPInterstitialUnitID() {
        return DFP_INTERSTITIAL_UNIT_ID;
    }

    public static String getNotificationsProjectID() {
        return NOTIFICATIONS_PROJECT_ID;
    }

    public static void activityCreated(Activity activity) {
        // Only the most recently created activity is kept.
        instance.setActivityContext(activity);
    }

    public static void activityStarted(Activity activity) {
        sStartedActivities++;
    }

    /** Starts a new session on the first resume and on a resume after more than SESSION_TIME in the background. */
    public static void activityResumed() {
        long now = SystemClock.elapsedRealtime();
        // The && binds tighter than the ||: a new session starts when none exists yet, or when the
        // app was backgrounded longer than SESSION_TIME. For example, a stop at 1,000 ms and a
        // resume at 1,000 + SESSION_TIME + 1 ms start one. The id is stored, so numbering
        // continues across launches.
        if (sSessionID == 0 || sBackgroundSince != 0 && now - sBackgroundSince > Constants.SESSION_TIME) {
            sSessionID = SharedPreference.readInteger(Constants.SESSION_ID, 0) + 1;
            SharedPreference.writeInteger(Constants.SESSION_ID, sSessionID);
            GrowManager.incSessionCount();
            LogUtils.LOGI(TAG, "New session " + sSessionID);
        }
        // Reset on every resume, so only a background gap that ends in a resume is measured.
        sBackgroundSince = 0;
    }

    public static void activityStopped(Activity activity) {
        // Timing starts only when the last started activity stops.
        if (--sStartedActivities == 0) {
            sBackgroundSince = SystemClock.elapsedRealtime();
        }
    }

    public static int getCurrentSessionID() {
        return sSessionID;
    }

    public void setActivityContext(Context context) {
        mActivityContext = new WeakReference<>(context);
    }

    public Context getActivityContext() {
        Context context = mActivityContext.get();
        // Falls back to the application context when no activity was set or it has been collected.
        return context != null ? context : this;
    }

    public void showProgress(Context context, String type) {
        // At most one dialog at a time: any previous one is dismissed first.
        dismissProgress();
        // The context must be an Activity, or the cast throws.
        progressActivity = (Activity) context;
        progress = new CustomProgressDialog(context, type, progressActivity);
        progress.show();
    }

    public void dismissProgress() {
        // Dismiss is skipped when the host activity is finishing, but the references are cleared
        // either way.
        if (progress != null && progress.isShowing() && !progressActivity.isFinishing()) {
            progress.dismiss();
        }
        progress = null;
        progressActivity = null;
    }

    public PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LOGE(TAG, "Package not found", e);
            return null;
        }
    }
}
