/*
 * Copies a package-list configuration's key, value and extra arrays into public final fields,
 * together with a name, a category and a payload, and exposes them through plain getters. The
 * getters return the stored array references.
 */
package app.detect;

/** Carries the field data consumed by field reporters. */
public class AppInfoHolder {

    public final String name;

    public final String[] keys;
    public final String category;

    public final String[] values;
    public final String[] extras;

    public final String payload;
    public final String primary;
    public AppInfoHolder(String name, AppSource.PackageListConfig pkg,
                         String category, String payload) {
        this.name     = name;
        this.keys     = pkg.getKeys();
        this.category = category;
        this.values   = pkg.getValues();
        // A null extras array is replaced by an empty one, so callers can loop over getExtras()
        // without a null check.
        this.extras   = pkg.getExtras() != null ? pkg.getExtras() : new String[0];
        this.payload  = payload;
        // pkg and its values array must both be non-null, because both are dereferenced in this
        // constructor; primary is the first value, or null when values is empty.
        this.primary  = values.length > 0 ? values[0] : null;
    }

    public String[] getKeys()     { return keys; }
    public String[] getValues()   { return values; }
    public String[] getExtras()   { return extras; }
    public String   getPayload()  { return payload; }
    public String   getName()     { return name; }
    public String getPrimary()        { return primary; }
    public String getCategory()       { return category; }
}
