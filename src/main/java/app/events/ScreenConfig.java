/*
 * Describes one screen by name and label, with optional text, an offset and count, two flags, and
 * JSON options, settings and rows. All values are fixed at construction and read through getters,
 * and the JSON values are held by reference.
 */
package app.events;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenConfig {

    private String name;
    private String label;
    private String title;
    private String description;
    private String summary;
    private int offset;
    private int count;
    private boolean visible;
    private boolean enabled;
    private JSONObject options;
    private JSONObject settings;
    private JSONArray rows;

    /**
     * Sets only name and label; the text and JSON fields stay null, offset and count stay 0, and
     * both flags stay false, so callers of the getters must handle those defaults.
     */
    public ScreenConfig(String name, String label) {
        this.name = name;
        this.label = label;
    }

    /**
     * Label comes last here though it is second in the short constructor, and enabled precedes
     * visible; the paired booleans and ints share types, so swapped arguments still compile.
     */
    public ScreenConfig(String name, JSONObject options,
                        JSONObject settings, JSONArray rows,
                        boolean enabled,
                        boolean visible,
                        int offset,
                        int count,
                        String description,
                        String summary,
                        String title,
                        String label) {
        this.name = name;
        this.options = options;
        this.settings = settings;
        this.rows = rows;
        this.enabled = enabled;
        this.visible = visible;
        this.count = count;
        this.offset = offset;
        this.description = description;
        this.summary = summary;
        this.title = title;
        this.label = label;
    }

    /**
     * Returns the stored JSONObject itself, so edits made by the caller change this config's
     * settings.
     */
    public JSONObject getSettings(){
        return this.settings;
    }

    public int getCount() {
        return count;
    }

    public int getOffset() {
        return offset;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public JSONArray getRows() {
        return rows;
    }

    public String getDescription() {
        return description;
    }

    public JSONObject getOptions() {
        return options;
    }

    public String getName() {
        return this.name;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
