/*
 * Carries one keyed setting: a key, a value typed as Object and a kind string, plus optional
 * format, locale, zone, label and an enabled flag. The constructor sets all of these once, and
 * getters read them back.
 */
package app.events;

public class ConfigRecord {
    private  String key;
    private  Object value;
    private String kind;
    private String format;
    private String locale;
    private String zone;
    private String label;
    private boolean enabled;
    /**
     * In this short form, format, locale, zone and label stay null and enabled stays false, so
     * readers must handle those defaults.
     */
    public ConfigRecord(String key, Object value, String kind) {
        this.key=key;
        this.value=value;
        this.kind=kind;
    }

    public ConfigRecord(String key, Object value,
                        String kind, String format,
                        String locale, String zone,
                        String label, boolean enabled) {
        this.key=key;
        this.value=value;
        this.kind=kind;
        this.format=format;
        this.locale=locale;
        this.zone=zone;
        this.label=label;
        this.enabled=enabled;
    }

    public String getZone() {
        return zone;
    }

    public String getFormat() {
        return format;
    }

    /**
     * The value is returned as Object, so a reader has to cast it to the type it expects.
     */
    public Object getValue() {
        return value;
    }

    public String getKind() {
        return kind;
    }

    public String getLocale() {
        return locale;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
