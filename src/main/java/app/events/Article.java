/*
 * Holds one named entry with an untyped payload plus optional text, link, icon, path and two
 * flags, all set by a constructor and read back through getters. No setters exist, so every field
 * keeps the value given at construction.
 */
package app.events;

public class Article {

    private String name;
    private Object payload;
    private String description;
    private String url;
    private boolean visible;
    private boolean featured;
    private String icon;
    private String summary;
    private String path;
    private String subtitle;

    /**
     * Sets only name and payload; every text field stays null and both flags stay false.
     */
    public Article(String name, Object payload) {
        this.name = name;
        this.payload = payload;
    }

    /**
     * Arguments come in a different order from the field declarations, so callers must follow this
     * signature, not the field order.
     */
    public Article(String name, Object payload, String subtitle, String url, String icon,
                   String description, String path, String summary, boolean visible, Boolean featured) {
        this.name = name;
        this.payload = payload;
        this.summary = summary;
        this.subtitle = subtitle;
        this.description = description;
        this.url = url;
        this.path = path;
        this.visible = visible;
        // The featured argument is a boxed Boolean unboxed here, so passing null throws a
        // NullPointerException.
        this.featured = featured;
        this.icon =  icon;
    }

    public String getPath() {
        return this.path;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getDescription() {
        return this.description;
    }

    public Object getPayload() {
        return this.payload;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getUrl() {
        return this.url;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getName() {
        return this.name;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isFeatured() {
        return this.featured;
    }
}
