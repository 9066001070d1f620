/*
 * Shortens a stack trace toward at most limit elements. A trace already within the limit is
 * returned as it is. Otherwise filters run on the raw trace in turn, and if the last result is
 * still too long it goes to the trimmer.
 */
package stacktrace;

public class StackTraceChain implements StackTraceFilter {

    private final StackTraceFilter filters[];
    private final StackTraceTrimmer trimmer;
    private final int limit;

    public StackTraceChain(int limit, StackTraceFilter... filters) {
        this.limit = limit;
        this.filters = filters;
        trimmer = new StackTraceTrimmer(limit);
    }

    @Override
    public StackTraceElement[] filter(final StackTraceElement[] raw) {
        if (raw.length <= limit) {
            return raw;
        }

        // each filter is tried on the original trace until one gets it within the limit
        StackTraceElement[] filtered = raw;
        for (StackTraceFilter filter : filters) {
            if (filtered.length <= limit) {
                break;
            }
            // Results do not build on each other. With limit 10 and a 30-element trace, a filter
            // giving 15 is replaced by the next filter's 8, and the loop then stops.
            filtered = filter.filter(raw);
        }

        if (filtered.length > limit) {
            filtered = trimmer.trim(filtered);
        }

        return filtered;
    }
}
