/*
 * Time source backed by the system wall clock, exposed as a single instance that getInstance
 * creates on first call and returns after that.
 */
package time;

public class SystemClock implements TimeSource {

    private static SystemClock instance;

    private SystemClock() {
        // Exists only to defeat instantiation.
    }

    public static SystemClock getInstance() {
        if (instance == null) instance = new SystemClock();
        return instance;
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

}
