package fentenix.locales;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.Files;
import fentenix.logging.MessageInfo;

import org.xmlpull.v1.XmlPullParser;

/**
 * Static registry of languages plus the single text table shared by the whole app. Loading a
 * language clears and refills that table, so every getString call reads whatever was loaded last.
 */
public class Localization {
    public static HashMap<String, Language> localizations = new HashMap<>(); // All available localizations
    public static HashMap<String, String> texts = new HashMap<>(); // Currently loaded texts
    public static Language current, defaultLocalization; // Current, default localizations

    /**
     * Replaces the whole registry. A later language with the same id overwrites an earlier one.
     */
    public static void setLanguages(Language[] languages, Language defaultLanguage) {
        localizations.clear();
        for (Language language : languages) {
            // Register by id
            localizations.put(language.id, language);
        }
        defaultLocalization = defaultLanguage;
    }

    /**
     * Finds the language matching the system locale
     *
     * @return Language object by system default
     */
    public static Language getLanguageBySystem() {
        // Create short and long language code
        String languageCode = getSystemLanguageCode();
        // Declare country code
        String languageCountry = null;
        // Check if language country code exists
        if (languageCode.indexOf("_") > -1) {
            // For "pt_BR" this yields code "pt" and country "BR".
            languageCountry = languageCode.substring(languageCode.indexOf("_") + 1);
            languageCode = languageCode.substring(0, languageCode.indexOf("_"));
        }
        // Check if language exists and has country code
        List<Language> languages = getLanguagesByCode(languageCode);
        // No registered language shares the system language code, so fall back to the default.
        if (languages.size() == 0)
            return defaultLocalization;
        if (languageCountry != null) {
            for (Language language : languages) {
                if (language.countries != null) {
                    for (String country : language.countries) {
                        if (country.equals(languageCountry))
                            return language;
                    }
                }
            }
        }
        // If there's any language returned
        return getLanguageByCode(languageCode);
    }

    public static Language getLanguageByID(String id) {
        return localizations.get(id);
    }

    public static Language getLanguageByCode(String code) {
        // Try find language without the country code
        for (Map.Entry<String, Language> entry : localizations.entrySet()) {
            // Skip languages bound to countries
            Language language = entry.getValue();
            // Country-bound entries are skipped in the first pass so a generic language wins over
            // a regional one.
            if (language.countries != null)
                continue;
            // check if language code is matching
            if (language.code.equals(code))
                return language;
        }
        // Otherwise take any language with this code
        for (Map.Entry<String, Language> entry : localizations.entrySet()) {
            // Check if language code is matching
            Language language = entry.getValue();
            if (language.code.equals(code))
                return language;
        }
        return null;
    }

    public static List<Language> getLanguagesByCode(String code) {
        List<Language> languages = new LinkedList<>();
        for (Map.Entry<String, Language> entry : localizations.entrySet()) {
            // Check language code
            Language lang = entry.getValue();
            if (lang.code.equals(code))
                languages.add(lang);
        }
        return languages;
    }

    private static String getSystemLanguageCode() {
        Locale locale = Locale.getDefault();
        String languageCode = locale.getLanguage();
        String languageCountry = locale.getCountry();
        // Gives "en_US" when a country is set, otherwise just "en".
        if (languageCountry != null && !languageCountry.equals(""))
            return languageCode + "_" + languageCountry;
        return languageCode;
    }

    private static void parseXml(Language language) {
        parseXml(null, language);
    }

    /**
     * When testFile is given, language is not read. Returns true only if the document was read to
     * its end. On failure, entries parsed before the error stay in texts.
     */
    private static boolean parseXml(AndroidFile testFile, Language language) {
        XmlPullParser parser;
        String key = null;
        InputStream stream = null;
        try {
            parser = Xml.newPullParser();
            if (testFile == null) {
                // Bundled translation from assets
                stream = Global.context.getAssets().open("translation/" + language.file + ".xml");
                parser.setInput(stream, null);
            } else {
                // Testing only
                stream = testFile.openInputStream();
                parser.setInput(stream, null);
            }
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // A <string name="..."> tag arms the key. The next text event stores the value
                    // and disarms it, so only the first text chunk of an element is kept. A
                    // repeated name overwrites the earlier value.
                    if (parser.getName() != null && parser.getName().equals("string"))
                        key = parser.getAttributeValue(null, "name");
                } else if (eventType == XmlPullParser.TEXT && key != null) {
                    // Store the text under its key
                    texts.put(key, parser.getText());
                    key = null;
                }
                eventType = parser.next();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Load methods
    public static void reloadLanguage() {
        loadLanguage(current);
    }

    public static Language loadLanguage(Language lang) {
        // Cleared first so texts from a previously loaded language cannot linger.
        texts.clear();
        if (lang == null)
            lang = defaultLocalization;
        // Check if a test pack exists
        String customLanguageEnabled = null;
        if (languageTestFileExists()) {
            customLanguageEnabled = Global.getSharedString("custom_language_enabled");
            // The test pack is tried only while this shared setting is null or empty. Otherwise
            // the bundled files are used.
            if (customLanguageEnabled == null || customLanguageEnabled.isEmpty()) {
                // Try loading a test pack (if it fails, load the bundled files)
                boolean isLoaded = loadLanguageTestFile(null);
                if (isLoaded) {
                    if (!lang.id.equals(defaultLocalization.code) && isLanguageSupported(lang) != null)
                        current = lang;
                    else
                        current = defaultLocalization;
                    // The test pack's texts are already in place, so the bundled file of lang is
                    // never parsed. lang only becomes the reported current language.
                    return current;
                }
            }
        }
        // Try loading default XML files first
        parseXml(defaultLocalization);
        // If language presented is not default, try load
        // the other language
        if (!lang.id.equals(defaultLocalization.code) && isLanguageSupported(lang) != null) {
            parseXml(lang);
            // Set value as current
            current = lang;
        } else {
            // Set value as current
            current = defaultLocalization;
        }
        // Return current
        return current;
    }

    public static String getString(String key) {
        String value = texts.get(key);
        // Fall back to the key itself when no text is loaded
        return value != null ? value : key;
    }

    public static void setString(String key, String value) {
        texts.put(key, value);
    }

    /**
     * Returns the first available Locale with the same language code and, when the language lists
     * countries, one of those countries. Returns null if none match. As a side effect it fills a
     * missing displayName from that locale, lowercased.
     */
    public static Locale isLanguageSupported(Language language) {
        // Get all locales, check if it match this locale object
        Locale[] allLocales = Locale.getAvailableLocales();
        boolean isSupported = false;
        for (Locale locale : allLocales) {
            if (locale.getLanguage().equals(language.code)) {
                // Check country extension file if present
                if (language.countries != null) {
                    String country = locale.getCountry();
                    // Compare each available countries
                    isSupported = false;
                    for (String countryCode : language.countries) {
                        if (country != null) {
                            isSupported = (country.equals(countryCode));
                            if (isSupported)
                                break;
                        } else
                            isSupported = false;
                    }
                }
                // Language is supported
                if (language.countries == null || (language.countries != null && isSupported)) {
                    if (language.displayName == null)
                        language.displayName = locale.getDisplayName(locale).toLowerCase(locale);
                    return locale;
                }
            }
        }
        return null;
    }

    private static List<Language> supportedLanguages = null;

    /**
     * Built on the first call and never rebuilt, so languages registered later by setLanguages are
     * not reflected.
     */
    public static List<Language> getSupportedLanguages() {
        if (supportedLanguages == null) {
            supportedLanguages = new ArrayList<>();
            for (Map.Entry<String, Language> entry : localizations.entrySet()) {
                if (entry == null)
                    continue;
                Locale supportedLocale = isLanguageSupported(entry.getValue());
                if (supportedLocale == null)
                    continue;
                supportedLanguages.add(entry.getValue());
            }
        }
        return supportedLanguages;
    }

    // Check for test language file and load it
    public static boolean loadLanguageTestFile(String testFile) {
        // Loads the default language first
        parseXml(defaultLocalization);
        // File loading
        AndroidFile file;
        if (testFile != null)
            file = new AndroidFile(testFile);
        else
            file = new AndroidFile(Global.context.getExternalFilesDir(null), "custom_language.xml");
        boolean parsed = parseXml(file, null);
        // Logger info
        if (parsed) {
            MessageInfo.info("gls_msg_language_pack_loaded");
            return true;
        }
        MessageInfo.info("gls_msg_language_pack_failed_load");
        return false;
    }

    // Check if an external language file is present
    public static boolean languageTestFileExists() {
        // The same fixed file in the app's external files directory is used by all test-pack
        // methods.
        return new AndroidFile(Global.context.getExternalFilesDir(null), "custom_language.xml").exists();
    }

    // Purge or copy external test file
    public static boolean copyLanguageTestFile(String path) {
        return Files.fileCopy(new AndroidFile(path), new AndroidFile(Global.context.getExternalFilesDir(null), "custom_language.xml"));
    }

    public static boolean deleteLanguageTestFile() {
        return new AndroidFile(Global.context.getExternalFilesDir(null), "custom_language.xml").delete();
    }

    public static Language getCurrentLanguage() {
        return current;
    }
}
