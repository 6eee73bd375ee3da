/*
 * Process-wide registry of handwriting-recognition languages that maps localized display names to
 * locale codes such as "de_DE". It keeps the choice of current language and the downloaded
 * versions of the optional language packs in PreferenceHelper. initialize(Context) must run before
 * getInstance(), and the constructor fills the static name-to-code map and the static language
 * list from string resources. The current name comes from the stored preference when that name is
 * still a key in the map. Otherwise it falls back to a language picked from the code given to
 * setLocale, and only if that language's version is non-empty, unless it is built in.
 */
package com.calnefen.recokit;

import android.content.Context;
import android.util.ArrayMap;

import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public final class RecognitionLanguageManager {

    /**
     * Initial capacity of the name-to-code map, which is enough for the 14 entries put there.
     */
    private static final int CACHE_SIZE = 20;

    private static volatile RecognitionLanguageManager instance;

    /**
     * Static and keyed by localized display names, so the keys change with the UI language each
     * time the constructor rebuilds it. If two names resolve to the same string, the later put
     * replaces the earlier one.
     */
    private static ArrayMap<String, String> languageCodes = new ArrayMap<>(CACHE_SIZE);

    private static List<RecoLanguage> languages = new ArrayList<>();

    public static final String CURRENT_LANGUAGE_KEY = "reco_cur_language";

    /**
     * This and the other *_KEY preference keys hold a language pack version string. An empty or
     * missing value means the pack is treated as unavailable.
     */
    public static final String GERMAN_KEY = "reco_language_de_de";

    public static final String TRADITIONAL_CHINESE_KEY = "reco_language_zh_hk";

    public static final String FRENCH_KEY = "reco_language_fr_fr";

    public static final String DUTCH_KEY = "reco_language_nl_nl";

    public static final String ITALIAN_KEY = "reco_language_it_it";

    public static final String SPANISH_KEY = "reco_language_es_es";

    public static final String FINNISH_KEY = "reco_language_fi_fi";

    public static final String DANISH_KEY = "reco_language_da_dk";

    public static final String SWEDISH_KEY = "reco_language_sv_se";

    public static final String NORWEGIAN_KEY = "reco_language_no_no";

    public static final String JAPANESE_KEY = "reco_language_ja_ja";

    /**
     * Short language code set by setLocale, for example "de". While it is empty, every fallback
     * picks US English.
     */
    private String currentCode = "";

    private String currentName;

    private Context context;

    private final String chineseName;

    private final String englishUsName;

    private final String englishUkName;

    private final String germanName;

    private final String traditionalChineseName;

    private final String frenchName;

    private final String dutchName;

    private final String italianName;

    private final String spanishName;

    private final String finnishName;

    private final String danishName;

    private final String swedishName;

    private final String norwegianName;

    private final String japaneseName;

    private RecognitionLanguageManager(Context context) {
        // Keeps the application context rather than the caller's.
        this.context = context.getApplicationContext();
        chineseName = this.context.getString(R.string.app_setting_recognition_language_Chinese);
        englishUsName = this.context.getString(R.string.app_setting_recognition_language_English_us);
        englishUkName = this.context.getString(R.string.app_setting_recognition_language_English_uk);
        germanName = this.context.getString(R.string.app_setting_recognition_language_English_german);
        traditionalChineseName = this.context.getString(R.string.app_setting_recognition_language_English_traditional_chinese);
        frenchName = this.context.getString(R.string.app_setting_recognition_language_English_french);
        dutchName = this.context.getString(R.string.app_setting_recognition_language_English_dutch);
        italianName = this.context.getString(R.string.app_setting_recognition_language_English_italian);
        spanishName = this.context.getString(R.string.app_setting_recognition_language_English_spanish);
        finnishName = this.context.getString(R.string.app_setting_recognition_language_English_finnish);
        danishName = this.context.getString(R.string.app_setting_recognition_language_English_danish);
        swedishName = this.context.getString(R.string.app_setting_recognition_language_English_swedish);
        norwegianName = this.context.getString(R.string.app_setting_recognition_language_English_norge);
        japaneseName = this.context.getString(R.string.app_setting_recognition_language_English_japanese);

        initLanguages();
    }

    public static RecognitionLanguageManager getInstance() {
        if (instance == null) {
            // Fails fast when initialize() has not run, because the names can only be read from
            // resources with a Context.
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return instance;
    }

    public static ArrayMap<String, String> getLanguageCodeMap() {
        return languageCodes;
    }

    /**
     * Clears both static collections before filling them, so calling it again leaves no stale
     * entries. The US English, UK English and Simplified Chinese entries are listed with the fixed
     * version "1.0".
     */
    private void initLanguages() {
        languageCodes.clear();
        languageCodes.put(chineseName, "zh_CN");
        languageCodes.put(englishUsName, "en_US");
        languageCodes.put(englishUkName, "en_GB");
        languageCodes.put(germanName, "de_DE");
        languageCodes.put(traditionalChineseName, "zh_HK");
        languageCodes.put(frenchName, "fr_FR");
        languageCodes.put(dutchName, "nl_NL");
        languageCodes.put(italianName, "it_IT");
        languageCodes.put(spanishName, "es_ES");
        languageCodes.put(finnishName, "fi_FI");
        languageCodes.put(danishName, "da_DK");
        languageCodes.put(swedishName, "sv_SE");
        languageCodes.put(norwegianName, "no_NO");
        languageCodes.put(japaneseName, "ja_JP");

        languages.clear();
        languages.add(new RecoLanguage("zh_CN", chineseName,
                "1.0", R.drawable.chinese_language_logo));
        languages.add(new RecoLanguage("en_US", englishUsName,
                "1.0", R.drawable.american_language_logo));
        languages.add(new RecoLanguage("en_GB", englishUkName,
                "1.0", R.drawable.british_language_logo));
        languages.add(new RecoLanguage("de_DE", germanName,
                "1.0", R.drawable.deutsch_language_logo));
        languages.add(new RecoLanguage("zh_HK", traditionalChineseName,
                "1.0", R.drawable.chinese_language_logo));
        languages.add(new RecoLanguage("fr_FR", frenchName,
                "1.0", R.drawable.francais_language_logo));
        languages.add(new RecoLanguage("nl_NL", dutchName,
                "1.0", R.drawable.nederlands_language_logo));
        languages.add(new RecoLanguage("it_IT", italianName,
                "1.0", R.drawable.italiano_language_logo));
        languages.add(new RecoLanguage("es_ES", spanishName,
                "1.0", R.drawable.espanol_language_logo));
        languages.add(new RecoLanguage("fi_FI", finnishName,
                "1.0", R.drawable.finland_language_logo));
        languages.add(new RecoLanguage("da_DK", danishName,
                "1.0", R.drawable.denmark_language_logo));
        languages.add(new RecoLanguage("sv_SE", swedishName,
                "1.0", R.drawable.sverige_language_logo));
        languages.add(new RecoLanguage("no_NO", norwegianName,
                "1.0", R.drawable.norway_language_logo));
        languages.add(new RecoLanguage("ja_JP", japaneseName,
                "1.0", R.drawable.japanese_language_logo));
    }

    /**
     * Constructs only when no instance exists yet. A later call returns the existing instance and
     * ignores its Context.
     */
    public static RecognitionLanguageManager initialize(Context context) {
        if (instance == null) {
            synchronized (RecognitionLanguageManager.class) {
                instance = new RecognitionLanguageManager(context);
            }
        }
        return instance;
    }

    /**
     * Returns null for a name that is not a key in the map.
     */
    public String getLanguageCode(String languageName) {
        return languageCodes.get(languageName);
    }

    /**
     * Returns the shared static list itself, so changes made by a caller are seen by every user of
     * the registry.
     */
    public List<RecoLanguage> getLanguages() {
        return languages;
    }

    /**
     * Returns the locale code mapped from the current display name, not the name. It resolves the
     * name lazily on first use, for example "en_US" when the fallback chose US English.
     */
    public String getCurrentLanguageName() {
        if (currentName == null) {
            detectCurrentLanguage();
        }
        return languageCodes.get(currentName);
    }

    public String detectCurrentLanguage() {
        // Keeps the stored name only when it is still a key in the map, since a name saved under
        // another UI language no longer matches the localized keys.
        currentName = PreferenceHelper.getDefault().getStringOrDefault(CURRENT_LANGUAGE_KEY, null);
        if (currentName == null || languageCodes.get(currentName) == null) {
            // Chinese and English are accepted unconditionally. Each other language is used only
            // when its pack version is non-empty, for example "de" with an empty German version
            // falls through to US English. Finnish, Danish, Swedish and Norwegian are not checked
            // here, so they also end at US English.
            if ("zh".equals(currentCode)) {
                currentName = chineseName;
            } else if ("en".equals(currentCode)) {
                currentName = englishUsName;
            } else if ("de".equals(currentCode)
                    && !getLanguageVersion("de_DE").isEmpty()) {
                currentName = germanName;
            } else if ("es".equals(currentCode)
                    && !getLanguageVersion("es_ES").isEmpty()) {
                currentName = spanishName;
            } else if ("fr".equals(currentCode)
                    && !getLanguageVersion("fr_FR").isEmpty()) {
                currentName = frenchName;
            } else if ("it".equals(currentCode)
                    && !getLanguageVersion("it_IT").isEmpty()) {
                currentName = italianName;
            } else if ("nl".equals(currentCode)
                    && !getLanguageVersion("nl_NL").isEmpty()) {
                currentName = dutchName;
            } else if ("ja".equals(currentCode)
                    && !getLanguageVersion("ja_JP").isEmpty()) {
                currentName = japaneseName;
            } else {
                currentName = englishUsName;
            }
            // Persists the fallback, so the next call finds a valid stored name and skips this
            // branch.
            saveCurrentLanguage(currentName);
        }
        return currentName;
    }

    /**
     * Built-in languages report "1.0". Downloadable ones read their preference with "" as the
     * default, and an unknown key also returns "". A null key throws NullPointerException from the
     * string switch.
     */
    public String getLanguageVersion(String languageKey) {
        String version = "";
        switch (languageKey) {
            case "zh_CN":
                version = "1.0";
                break;
            case "en_US":
                version = "1.0";
                break;
            case "en_GB":
                version = "1.0";
                break;
            case "de_DE":
                version = PreferenceHelper.getDefault().getStringOrDefault(GERMAN_KEY, "");
                break;
            case "zh_HK":
                version = PreferenceHelper.getDefault().getStringOrDefault(TRADITIONAL_CHINESE_KEY, "");
                break;
            case "fr_FR":
                version = PreferenceHelper.getDefault().getStringOrDefault(FRENCH_KEY, "");
                break;
            case "nl_NL":
                version = PreferenceHelper.getDefault().getStringOrDefault(DUTCH_KEY, "");
                break;
            case "it_IT":
                version = PreferenceHelper.getDefault().getStringOrDefault(ITALIAN_KEY, "");
                break;
            case "es_ES":
                version = PreferenceHelper.getDefault().getStringOrDefault(SPANISH_KEY, "");
                break;
            case "fi_FI":
                version = PreferenceHelper.getDefault().getStringOrDefault(FINNISH_KEY, "");
                break;
            case "da_DK":
                version = PreferenceHelper.getDefault().getStringOrDefault(DANISH_KEY, "");
                break;
            case "sv_SE":
                version = PreferenceHelper.getDefault().getStringOrDefault(SWEDISH_KEY, "");
                break;
            case "no_NO":
                version = PreferenceHelper.getDefault().getStringOrDefault(NORWEGIAN_KEY, "");
                break;
            case "ja_JP":
                version = PreferenceHelper.getDefault().getStringOrDefault(JAPANESE_KEY, "");
                break;
        }
        return version;
    }

    /**
     * Returns a new list, so callers can change it without touching the map.
     */
    public List<String> getLanguageNames() {
        return new ArrayList<>(languageCodes.keySet());
    }

    /**
     * Ignores the stored preference and always derives the name from currentCode, then saves it.
     * Unlike detectCurrentLanguage it also checks Finnish, Danish, Swedish and Norwegian.
     */
    public void resetLanguage() {
        if ("zh".equals(currentCode)) {
            currentName = chineseName;
        } else if ("en".equals(currentCode)) {
            currentName = englishUsName;
        } else if ("de".equals(currentCode)
                && !getLanguageVersion("de_DE").isEmpty()) {
            currentName = germanName;
        } else if ("es".equals(currentCode)
                && !getLanguageVersion("es_ES").isEmpty()) {
            currentName = spanishName;
        } else if ("fr".equals(currentCode)
                && !getLanguageVersion("fr_FR").isEmpty()) {
            currentName = frenchName;
        } else if ("it".equals(currentCode)
                && !getLanguageVersion("it_IT").isEmpty()) {
            currentName = italianName;
        } else if ("nl".equals(currentCode)
                && !getLanguageVersion("nl_NL").isEmpty()) {
            currentName = dutchName;
        } else if ("fi".equals(currentCode)
                && !getLanguageVersion("fi_FI").isEmpty()) {
            currentName = finnishName;
        } else if ("da".equals(currentCode)
                && !getLanguageVersion("da_DK").isEmpty()) {
            currentName = danishName;
        } else if ("sv".equals(currentCode)
                && !getLanguageVersion("sv_SE").isEmpty()) {
            currentName = swedishName;
        } else if ("no".equals(currentCode)
                && !getLanguageVersion("no_NO").isEmpty()) {
            currentName = norwegianName;
        } else if ("ja".equals(currentCode)
                && !getLanguageVersion("ja_JP").isEmpty()) {
            currentName = japaneseName;
        } else {
            currentName = englishUsName;
        }
        saveCurrentLanguage(currentName);
    }

    /**
     * Only stores the code. currentName stays as it is until detectCurrentLanguage or
     * resetLanguage runs.
     */
    public void setLocale(String currentLanguageCode) {
        this.currentCode = currentLanguageCode;
    }

    /**
     * Stores the given value as the current name both in memory and in preferences. Within this
     * class it is always called with a display name, so getCurrentLanguageName can map it back to
     * a code.
     */
    public void saveCurrentLanguage(String code) {
        currentName = code;
        PreferenceHelper.getDefault().putString(CURRENT_LANGUAGE_KEY, code);
    }

    /**
     * Only downloadable languages are stored. Keys for built-in languages fall through with no
     * effect, because getLanguageVersion returns "1.0" for them anyway. Saving "" makes that
     * language count as unavailable in both fallback chains.
     */
    public void saveLanguageVersion(String languageKey, String version) {
        switch (languageKey) {
            case "de_DE":
                PreferenceHelper.getDefault().putString(GERMAN_KEY, version);
                break;
            case "zh_HK":
                PreferenceHelper.getDefault().putString(TRADITIONAL_CHINESE_KEY, version);
                break;
            case "fr_FR":
                PreferenceHelper.getDefault().putString(FRENCH_KEY, version);
                break;
            case "nl_NL":
                PreferenceHelper.getDefault().putString(DUTCH_KEY, version);
                break;
            case "it_IT":
                PreferenceHelper.getDefault().putString(ITALIAN_KEY, version);
                break;
            case "es_ES":
                PreferenceHelper.getDefault().putString(SPANISH_KEY, version);
                break;
            case "fi_FI":
                PreferenceHelper.getDefault().putString(FINNISH_KEY, version);
                break;
            case "da_DK":
                PreferenceHelper.getDefault().putString(DANISH_KEY, version);
                break;
            case "sv_SE":
                PreferenceHelper.getDefault().putString(SWEDISH_KEY, version);
                break;
            case "no_NO":
                PreferenceHelper.getDefault().putString(NORWEGIAN_KEY, version);
                break;
            case "ja_JP":
                PreferenceHelper.getDefault().putString(JAPANESE_KEY, version);
                break;
        }
    }
}
