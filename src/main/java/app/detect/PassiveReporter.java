/*
 * A BaseReporter that reports itself unsupported and does nothing on start. It keeps only the
 * context, the sink's enabled flag (read once at construction) and an initially empty set of
 * excluded packages.
 */
package app.detect;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class PassiveReporter extends BaseReporter {

    public static final String PREFIX = StringDecoder.decode("D5503C8AFBDD05");
    public static final String ALT_KEY = StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB483D8AF8D5183284F2F138DBC5C2555F099B036A490A83A97402FB2307B9BAED6F17BCD8EB"));
    public final Context context;
    public final boolean enabled;
    public Set<String> excludedPackages = new HashSet<>();

    public PassiveReporter(EventReporter sink, Context context) {
        super(sink);
        this.context = context;
        this.enabled = sink.isEnabled();
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void start(Context context) {

    }
}
