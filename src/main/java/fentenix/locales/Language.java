package fentenix.locales;

/**
 * A language the app offers: its id, ISO language code, optional country codes and the name of
 * its file in assets/translation/ (without ".xml").
 */
public class Language {
    public String id;
    public String code;
    public String file;
    public String[] countries;
    public String displayName;

    public Language(String id, String code, String file) {
        this.id = id;
        this.code = code;
        this.file = file;
    }
}
