/*
 * Holds the active content locale as a lazily created singleton and builds backend request URLs
 * from its static host and subsystem. The constructor restores the language saved under
 * current_locale, defaulting to the locale whose hosts match the app config. setLocale switches
 * and persists the locale, and on a real change it re-registers notifications and broadcasts the
 * change. The available list is fetched from the application object on each use.
 */
package com.elnovik.locale;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Topic;
import com.elnovik.tasks.DeleteRegistrationTaskV7;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UrlEncoder;

import java.util.List;
import java.util.Locale;

public class LocaleManager {
	private static LocaleManager mInstance;
	public static final String TAG = LocaleManager.class.getSimpleName();

	private SourceLocale mCurrentLocale;

	public static LocaleManager getInstance() {
		if (mInstance == null) {
			mInstance = new LocaleManager();
		}
		return mInstance;
	}

	/**
	 * If the saved language is not available, a locale is built from the config hosts under that
	 * language. When nothing matched the config either, that language is the empty string from
	 * findDefaultLang.
	 */
	private LocaleManager() {
		List<SourceLocale> locales = getAvailableLocales();
		String lang = findDefaultLang();
		String currentLang = SharedPreference.readString("current_locale", lang);

		for (SourceLocale source : locales) {
			if (currentLang.equals(source.getLang())) {
				LogUtils.LOGI(TAG, "Found locale " + currentLang);
				mCurrentLocale = source;
				break;
			}
		}
		if (mCurrentLocale == null) {
			LogUtils.LOGI(TAG, "No locale found using a default one");
			ElnovikConfig config = ElnoVikApplication.getinstance().config;
			mCurrentLocale = new SourceLocale(currentLang, config.staticContentHost, config.contentHost, config.subsystem);
		}
	}

	/**
	 * Set locale to some new one and do the necessary updates like registration on backend and analytics
	 */
	public void setLocale(String locale, Context context) {
		List<SourceLocale> locales = ElnoVikApplication.getinstance().getSourceLocales();
		// Captured before the loop overwrites mCurrentLocale, so the old registration is deleted
		// on the old locale's content host and subsystem.
		SourceLocale lastLocale = mCurrentLocale;
		for (SourceLocale source : locales) {
			if (source.getLang().equals(locale)) {
				mCurrentLocale = source;
				// Compares against the stored preference, not lastLocale, and must run before the
				// writeString below, or every change would look like no change. A language missing
				// from the list leaves both the locale and the preference untouched.
				if (isNewLocale(source)) {
					new DeleteRegistrationTaskV7(context.getApplicationContext()).execute(lastLocale.getContentHost(), lastLocale.getSubsystem());
					new RegisterNotificationIdTaskV7(context.getApplicationContext()).execute();
					broadcastEvent(context);
					AnalyticsManager.log("User changed language", EventParameter.from("Locale", locale));
					AnalyticsManager.setUserProperty("Feed locale", locale);

				}
				SharedPreference.writeString("current_locale", source.getLang());
				break;
			}
		}
	}

	private void broadcastEvent(Context context) {
		Intent intent = new Intent("event_language_changed");
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}

	private boolean isNewLocale(SourceLocale newLocale) {
		String oldLocale = SharedPreference.readString("current_locale", findDefaultLang());
		return !oldLocale.equals(newLocale.getLang());
	}

	public String getAllNewsURL(int from, int recordsToFetch, int perspective){
		String apiUrl = getCurrentLocale().getStaticContentHost();
		// Positional indexes put perspective right after the endpoint name. For subsystem s,
		// perspective 1, from 0 and 20 records, the path is
		// api6/s/get_mixed_summary_global/1/<encoded All Topics>/0/20.json. There is no leading
		// slash, so the host must supply the separator.
		String relativePath = String.format("api6/%1$s/get_mixed_summary_global/%5$d/%2$s/%3$d/%4$d.json",
				getCurrentLocale().getSubsystem(), UrlEncoder.encode("All Topics"), from, recordsToFetch, perspective);
		String url = apiUrl + relativePath;
		return url;
	}

	public String getMyTopicsURL(int from, int recordsToFetch, int perspective, List<Topic> topics) {
		String apiUrl = getCurrentLocale().getStaticContentHost();
		// Path order is perspective, from, record count, then the topic segment from
		// CommonUtilities. The count goes through %s, which still prints plain decimal.
		String relativePath = String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json",
				getCurrentLocale().getSubsystem(), from, recordsToFetch, CommonUtilities.getMyTopicUrl(topics), perspective);
		String url = apiUrl + relativePath;
		return url;
	}

	public String getNotificationsURL(int from, int recordsToFetch) {
		String apiUrl = getCurrentLocale().getStaticContentHost();
		// api3 path with no perspective segment: subsystem, from, then record count.
		String relativePath = String.format("api3/%1$s/get_notifications_summary/%2$d/%3$s.json",
				mCurrentLocale.getSubsystem(), from, recordsToFetch);
		String url = apiUrl + relativePath;
		return url;
	}

	public String getTopicURL(int from, int recordsToFetch, String mSelectedTopic, int perspective) {
		String apiUrl = getCurrentLocale().getStaticContentHost();
		// Same endpoint as the topics feed, with one URL-encoded topic name as the topic segment.
		String relativePath = String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json",
				mCurrentLocale.getSubsystem(), from, recordsToFetch, UrlEncoder.encode(mSelectedTopic), perspective);
		String url = apiUrl + relativePath;
		return url;
	}

	public String getSingleClusterURL(long itemID) {
		String url =
				String.format("%1$sapi6/%2$s/get_cluster_global/%3$d.json", getCurrentLocale().getStaticContentHost(), getCurrentLocale().getSubsystem(), itemID);
		return url;
	}

	public SourceLocale getCurrentLocale() {
		return mCurrentLocale;
	}

	public List<SourceLocale> getAvailableLocales() {
		return ElnoVikApplication.getinstance().getSourceLocales();
	}

	public boolean shouldShowLocalePicker() {
		boolean result = false;
		Locale userLocale = Locale.getDefault();

		// English devices never get the picker. Others get it only when an available locale has
		// exactly the device language code, for example a de device with a de locale.
		if (!userLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			List<SourceLocale> locales = getAvailableLocales();
			for (SourceLocale locale : locales) {
				if (userLocale.getLanguage().equals(locale.getLang())) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
	/**
	 * Picks the first available locale whose content host, static host and subsystem all equal the
	 * config values. Returns the empty string when none does.
	 */
	public String findDefaultLang() {
		ElnovikConfig config = ElnoVikApplication.getinstance().config;

		String ans = "";

		List<SourceLocale> locales = getAvailableLocales();

		for (SourceLocale locale : locales) {
			if (locale.getContentHost().equals(config.contentHost)
					&& locale.getStaticContentHost().equals(config.staticContentHost)
					&& locale.getSubsystem().equals(config.subsystem)
					) {
				ans = locale.getLang();
				break;
			}
		}

		LogUtils.LOGI(TAG, "found default locale " + ans);
		return ans;
	}

	public boolean isMultiLanguage() {
		List<SourceLocale> locales = getAvailableLocales();
		// A null list counts as single-language.
		return locales != null && locales.size() > 1;
	}
}
