/*
 * Holds one content language: its code, backend hosts and subsystem, plus a display name derived
 * from the code.
 */
package com.elnovik.locale;

/**
 * Contains multi language information
 */
public class SourceLocale {

	/**
	 * Language code that LocaleManager compares with the saved preference and the device language.
	 */
	private String lang;

	private String country;

	private String staticContentHost;

	private String contentHost;

	private String subsystem;

	private String nativeLang;

	public SourceLocale(String lang, String staticContentHost, String contentHost, String subsystem) {
		this.lang = lang;
		this.staticContentHost = staticContentHost;
		this.contentHost = contentHost;
		this.subsystem = subsystem;
		// Computed once here, so a later setLang leaves the display name unchanged.
		nativeLang = ISO639ToNativeName();
	}

	public String getSubsystem() {
		return subsystem;
	}

	public void setSubsystem(String subsystem) {
		this.subsystem = subsystem;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getStaticContentHost() {
		return staticContentHost;
	}

	public void setStaticContentHost(String staticContentHost) {
		this.staticContentHost = staticContentHost;
	}

	public String getCountry() {
		return country;
	}

	public String getContentHost() {
		return contentHost;
	}

	public void setContentHost(String contentHost) {
		this.contentHost = contentHost;
	}

	public String getNativeLang() {
		return nativeLang;
	}

	private String ISO639ToNativeName() {
		// lang must be non-null because equals is called on it. Codes outside the nine listed fall
		// back to English.
		return lang.equals("en") ? "English"
				: lang.equals("de") ? "German (Deutsch)"
				: lang.equals("ru") ? "Russian (Русский)"
				: lang.equals("fr") ? "French (français)"
				: lang.equals("it") ? "Italian (italiano)"
				: lang.equals("pl") ? "Polish (polszczyzna)"
				: lang.equals("he") ? "Hebrew (עברית)"
				: lang.equals("pt") ? "Portugese (português)"
				: lang.equals("es") ? "Spanish (español)"
				: "English";
	}

	public String configDir() {
		// Relative config path for this subsystem; subsystem news gives config/news.
		return "config/" + subsystem;
	}
}
